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

/**
 * Shows only playlists whose playlist_type is TYPE_RINGTONE, and opens their details on tap.
 */
public class RingtonesPlaylistFragment extends PlaylistsFragment {
	

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public RingtonesPlaylistFragment() {
	}

	// ------------------ Loader methods ---------------------
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// PROJECTION supplies "_id", which the base adapter and the row options button both rely
		// on.
		return new CursorLoader(getActivity(), 
				RingtonesProvider.CONTENT_URI_PLAYLISTS, 
				PROJECTION, 
				"playlist_type = " + TYPE_RINGTONE,
				null, 
				null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// Launch the playlist details activity
		Intent detailsIntent = new Intent(getActivity(), PlaylistDetailsActivity.class);
		// For a cursor adapter, id is the row's "_id", here the playlist id.
		detailsIntent.putExtra("extra_playlist_id", id);
		detailsIntent.putExtra("details_type", PlaylistsFragment.TYPE_RINGTONE);
		startActivity(detailsIntent);

		Log.d(TAG, "OnListItemCLick " + id);
	}

	/**
	 * Handle the press to the options menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// Handle item selection
		switch (item.getItemId()) {
		// Only "new playlist" is handled here. Other action bar items go to the parent.
		case R.id.item_new_playlist:
			createNewPlaylist();
			break;
		default:
			// Handle actionBar item in the parent fragment
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Adds "use as playlist" to the popup. Rename, delete and duplicate fall through to the
		// base class.
		case R.id.item_use_as_playlist:
			setAsRingtonesPlaylist(new long[]{ selectedPlaylistId });
			break;
		default:
			result = super.onMenuItemClick(item);
		}
		return result;
	}

	/**
	 * Handles the action of adding a new playlist
	 */
	@Override
	public void createNewPlaylist() {
		// Create and show a new dialog to create a playlist
		NewPlaylistDialog npl = NewPlaylistDialog.newInstance(TYPE_RINGTONE);
		npl.show(getFragmentManager(), "new_playlist");
	}

	/**
	 * Sets the ringtones in the playlist as the default playlist for the
	 * incoming calls
	 * 
	 * @param selectedIds
	 *            the ids of the playlist to set as default
	 */
	private void setAsRingtonesPlaylist(long[] selectedIds) {
		// Acts only when exactly one playlist is selected.
		if (selectedIds.length == 1) {
			SetPlaylistDialog dialog = SetPlaylistDialog.newRingtoneDialog(SetPlaylistDialog.TYPE_RINGTONE, selectedIds[0]);
			dialog.show(getFragmentManager(), "set_playlist");
		}
	}
}
