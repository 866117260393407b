/*
 * Playlist list limited to SMS playlists. Clicking a row opens PlaylistDetailsActivity in SMS mode
 * for that playlist. The menu actions create a new SMS playlist or open SetPlaylistDialog for the
 * inherited selectedPlaylistId. The loader query, menu handling and dialog choice override
 * PlaylistsFragment's versions and pass any unhandled item to it.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.PlaylistDetailsActivity;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

public class SmsPlaylistFragment extends PlaylistsFragment {
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader selects only rows whose playlist_type is TYPE_SMS, using the inherited
		// PROJECTION.
		return new CursorLoader(getActivity(), RingtonesProvider.CONTENT_URI_PLAYLISTS, PROJECTION,
		        "playlist_type = " + TYPE_SMS, null, null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent intent = new Intent(getActivity(), PlaylistDetailsActivity.class);
		// The list's row id is passed as the playlist id, and details_type tells the activity to
		// treat the playlist as SMS.
		intent.putExtra("extra_playlist_id", id);
		intent.putExtra("details_type", TYPE_SMS);
		startActivity(intent);
		
		Log.d(TAG, "OnListItemCLick " + id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		case R.id.item_new_playlist:
			createNewPlaylist();
			handled = true;
			break;
		default:
			// Items other than new-playlist are left to PlaylistsFragment, whose result is
			// returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		
		if (item.getItemId() == R.id.item_use_as_playlist) {
			// Uses the selectedPlaylistId inherited from PlaylistsFragment.
			setAsSmsPlaylist(new long[] { selectedPlaylistId });
		} else {
			handled = super.onMenuItemClick(item);
		}
		
		return handled;
	}
	
	@Override
	public void createNewPlaylist() {
		NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(PlaylistsFragment.TYPE_SMS);
		dialog.show(getFragmentManager(), "new_playlist");
	}
	
	/**
	 * The dialog opens only when exactly one id is given; any other array length does nothing.
	 */
	private void setAsSmsPlaylist(long[] id) {
		if (id.length == 1) {
			SetPlaylistDialog dialog = SetPlaylistDialog.newRingtoneDialog(SetPlaylistDialog.TYPE_SMS, id[0]);
			dialog.show(getFragmentManager(), "set_playlist");
		}
	}
}
