/*
 * Shows the ringtones of one playlist from RingtonesProvider, sorted by order_in_playlist.
 * Ringtones are added one at a time through the system ringtone picker or several at once through
 * AddRingtonesDialog. Checked rows are removed or moved up and down in a multi-choice action mode.
 * playlistId and type come from the host activity's intent. numOfRingtones is refreshed on each
 * load, and insertRingtone and moveDown rely on it. After an insert or delete, UpdatePlaylistCount
 * recounts the rows on a background thread, writes the playlist's ringtones_count, and then starts
 * UpdatePlaylistOrder to renumber the orders 1..n.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

import java.util.ArrayList;

public class PlaylistDetailsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String TAG = "PlaylistDetailsFragment";
	
	private static final int LOADER_ID = 0x19;
	/**
	 * REQUEST_ID marks results from the ringtone picker. REQUEST_CODE is the target request code
	 * given to MediaPlayerFragment.
	 */
	private static final int REQUEST_ID = 0x45;
	private static final int REQUEST_CODE = 0x49;
	
	/**
	 * _id backs the adapter's row ids, and getListView().getCheckedItemIds() returns those ids for
	 * remove, moveUp and moveDown.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id",
			"ringtone_name",
			"order_in_playlist",
			"playlist_id",
			"ringtone_uri"};
	
	private static final String[] FROM = new String[] {
		"order_in_playlist",
		"ringtone_name"};
	
	private static final int[] TO = new int[] {
		R.id.txtOrder,
		R.id.txtRingtoneName};

	private SimpleCursorAdapter adapter;
	private MediaPlayerFragment mMediaPlayerFragment;
	/**
	 * The player fragment is found again by this tag after the activity is recreated, so only one
	 * instance is added.
	 */
	private static final String TAG_MEDIA_PLAYER_FRAGMENT = "media_payer_frag_2";
	/**
	 * Is -1 when the intent has no playlist id. Every query and insert filters or writes with this
	 * value.
	 */
	private long playlistId;
	/**
	 * Compared with PlaylistsFragment.TYPE_RINGTONE and TYPE_SMS to pick the picker's ringtone
	 * type. Default 0.
	 */
	private int type;
	/**
	 * Row count from the latest load. With orders numbered from 1, it also equals the last order
	 * value.
	 */
	private int numOfRingtones = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// The values come from the activity's intent, not from fragment arguments.
		Intent intent = getActivity().getIntent();
		playlistId = intent.getLongExtra("extra_playlist_id", -1);
		type = intent.getIntExtra("details_type", 0);
		
		// The adapter is created before initLoader, so it exists whenever onLoadFinished runs.
		adapter = new SimpleCursorAdapter(getActivity(),
		        R.layout.row_ringtone, 
		        null,
		        FROM,
		        TO,
		        0);
		setListAdapter(adapter);
		getLoaderManager().initLoader(LOADER_ID, null, this);
		Log.d(TAG, "onCreate");
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// find the retained fragment on activity restarts
		FragmentManager fm = getFragmentManager();
		mMediaPlayerFragment = (MediaPlayerFragment)fm.findFragmentByTag(TAG_MEDIA_PLAYER_FRAGMENT);
		// create the fragment the first time
		if (mMediaPlayerFragment == null) {
			// add the fragment
			mMediaPlayerFragment = new MediaPlayerFragment();
			// Registers this fragment as the player's target, with REQUEST_CODE.
			mMediaPlayerFragment.setTargetFragment(this, REQUEST_CODE);
			// Added without a container, so the player fragment has no view.
			fm.beginTransaction().add(mMediaPlayerFragment, TAG_MEDIA_PLAYER_FRAGMENT).commit();
		}
	}
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_playlists_details, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A long press starts an action mode, and RingtonesMultiChoiseListener handles its menu
		// and selection.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new RingtonesMultiChoiseListener());

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	
		inflater.inflate(R.menu.rt_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.item_add_ringtone:
				addRingtoneDialog();
				break;
			case R.id.item_add_ringtones:
				// Removes any dialog already shown under the same tag and pushes the transaction
				// on the child back stack. Then show() commits a fresh dialog, so two copies are
				// not stacked.
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			    Fragment prev = getChildFragmentManager().findFragmentByTag("add_ringtones_dialog");
			    if (prev != null) {
			        ft.remove(prev);
			    }
			    ft.addToBackStack(null);
			    ft.commit();
			    
				AddRingtonesDialog.newInstance(type).show(getChildFragmentManager(), "add_ringtones_dialog");
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_ID){
			// A null URI skips the insert.
			Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if(ringtoneUri != null){
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
				String ringtoneTitle = ringtone.getTitle(getActivity());	
				
				// Offset 1 appends after the current last order. For example, with 3 ringtones the
				// new row gets order 4.
				Uri result = insertRingtone(ringtoneUri.toString(), ringtoneTitle, 1);
				// The insert above has already finished on this thread, so the background recount
				// includes the new row.
				updatePlaylistCount();
				Log.d(TAG, "onActivityResult "+ringtoneUri.toString());
				Log.d(TAG, "onActivityResult "+result.toString());
			}
		}
	}

	/**
	 * Inserts one ringtone at position numOfRingtones + offset: offset 1 appends it after the last
	 * one. numOfRingtones comes from the latest load, so orders stay 1..n.
	 */
	Uri insertRingtone(String ringtoneUri, String ringtoneName, int offset) {
		ContentValues values = new ContentValues();
		values.put("playlist_id", playlistId);
		values.put("ringtone_uri", ringtoneUri);
		values.put("ringtone_name", ringtoneName);
		values.put("order_in_playlist", numOfRingtones+offset);

		return getActivity().getContentResolver().insert(RingtonesProvider.CONTENT_URI_PL_CONTENT, values);
	}

	/**
	 * Runs the count update on a new thread, which in turn starts the renumbering of orders.
	 */
	void updatePlaylistCount() {
		new Thread(new UpdatePlaylistCount(getActivity().getApplicationContext(), playlistId)).start();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
    	
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection is built by concatenating the numeric playlistId, and rows come back
		// sorted by order.
		CursorLoader loader = new CursorLoader(getActivity(),
				RingtonesProvider.CONTENT_URI_PL_CONTENT,
												PROJECTION, "playlist_id = "+playlistId, null,
												"order_in_playlist");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> load, Cursor c) {
		// Stored before the swap, so later inserts and moveDown use the count of the cursor now
		// displayed.
		numOfRingtones = c.getCount();
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> load) {
		 adapter.swapCursor(null);
	}
	
	
	/**
	 * Both branches launch the same picker and differ only in ringtone type: TYPE_RINGTONE for
	 * ringtone playlists, TYPE_NOTIFICATION for SMS. Any other type opens nothing.
	 */
	public void addRingtoneDialog(){
		if(type == PlaylistsFragment.TYPE_RINGTONE) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			startActivityForResult(intent, REQUEST_ID);
		}
		
		else if(type == PlaylistsFragment.TYPE_SMS) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			startActivityForResult(intent, REQUEST_ID);
		}
	}
	
	/**
	 * Deletes each checked id separately and sums the deleted rows. The recount that follows
	 * renumbers the gaps away. For example, deleting order 2 of 1,2,3 leaves 1,3, which becomes
	 * 1,2.
	 */
	public void removeRingtone(long[] checkedItemIds){
		if(checkedItemIds.length >= 1){
		
			ContentResolver cr = getActivity().getContentResolver();
			int result = 0;
			for (long id : checkedItemIds) {
				result += cr.delete(RingtonesProvider.CONTENT_URI_PL_CONTENT, "_id = "+id, null);
			}
			
			new Thread(new UpdatePlaylistCount(getActivity().getApplicationContext(), playlistId)).start();
			
			Log.d(TAG, "Deleted "+result);
		}
	}
	
	/**
	 * Acts only when exactly one row is checked. It swaps that row's order with the row at order+1
	 * in the same playlist. For example, moving order 2 of 4 gives the row order 3 and gives the
	 * former order-3 row order 2.
	 */
	public void moveDown(long[] checkedItemIds){
		if(checkedItemIds.length == 1){
			ContentResolver cr = getActivity().getContentResolver();
			Cursor c;
			int possition;
			
			c = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, 
					new String[]{"order_in_playlist"}, 
					"_id = "+checkedItemIds[0],
					null, 
					null);
			
			if(c.moveToFirst()){
				possition = c.getInt( c.getColumnIndex("order_in_playlist") );
				// orders start at 1, so the last one equals the ringtone count
				if(possition == numOfRingtones){
					Log.d(TAG, "Possition = last, can't move dow");
				}else{
					// If no row holds the next order, c1 is empty and nothing is updated.
					Cursor c1 = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, 
							new String[]{"_id"}, 
							"playlist_id = "+playlistId+" AND order_in_playlist = "+(possition+1),
							null, 
							null);
					if(c1.moveToFirst()){
						long curentItemId = checkedItemIds[0];
						long nextItemId = c1.getLong( c1.getColumnIndex("_id") );
						ContentValues values = new ContentValues();
						int result = 0;
						values.put("order_in_playlist", possition+1);
						// The neighbour's id was read before this update, so the second update
						// still finds it even though both rows briefly share possition+1.
						result += cr.update(RingtonesProvider.CONTENT_URI_PL_CONTENT, values, "_id = "+curentItemId, null);
						values.clear();
						values.put("order_in_playlist", possition);
						result += cr.update(RingtonesProvider.CONTENT_URI_PL_CONTENT, values, "_id = "+nextItemId, null);
						Log.d(TAG, "Updated rows: "+result);
					}
					c1.close();
				}
			}
			c.close();
		}
	}
	
	/**
	 * Mirrors moveDown using order-1. Orders start at 1, so for the top row the guard below does
	 * not match. The lookup for order 0 then finds no row, and nothing changes.
	 */
	public void moveUp(long[] checkedItemIds){
		if(checkedItemIds.length == 1){
			ContentResolver cr = getActivity().getContentResolver();
			Cursor c;
			int possition;
			
			c = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, 
					new String[]{"order_in_playlist"}, 
					"_id = "+checkedItemIds[0],
					null, 
					null);
			
			if(c.moveToFirst()){
				possition = c.getInt( c.getColumnIndex("order_in_playlist") );
				if(possition == 0){
					Log.d(TAG, "Possition = 0, can't move up");
				}else{
					Cursor c1 = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, 
							new String[]{"_id"}, 
							"playlist_id = "+playlistId+" AND order_in_playlist = "+(possition-1),
							null, 
							null);
					if(c1.moveToFirst()){
						long curentItemId = checkedItemIds[0];
						long previousItemId = c1.getLong( c1.getColumnIndex("_id") );
						ContentValues values = new ContentValues();
						int result = 0;
						values.put("order_in_playlist", possition-1);
						result += cr.update(RingtonesProvider.CONTENT_URI_PL_CONTENT, values, "_id = "+curentItemId, null);
						values.clear();
						values.put("order_in_playlist", possition);
						result += cr.update(RingtonesProvider.CONTENT_URI_PL_CONTENT, values, "_id = "+previousItemId, null);
						Log.d(TAG, "Updated rows: "+result);
					}
					c1.close();
				}
			}
			c.close();
		}
	}
	
	
	/**
	 * Uses the application context and its own copy of the playlist id, so it reads no fragment
	 * state while running.
	 */
	public class UpdatePlaylistCount implements Runnable{

		Context appContext;
		long playlistId;
		
		public UpdatePlaylistCount(Context context, long playlistId) {
			appContext = context;
			this.playlistId = playlistId;
		}
		
		@Override
		public void run() {
			ContentResolver cr = appContext.getContentResolver();
			int count = 0;
			
			Cursor c = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, 
								new String[]{"_id"}, 
								"playlist_id = "+playlistId,
								null, 
								null);
			// An empty playlist makes moveToFirst return false, so count stays 0 and
			// ringtones_count is written as 0.
			if (c.moveToFirst()) {
				count = c.getCount();
			}
			c.close();
			
			ContentValues values = new ContentValues();
			values.put("ringtones_count", count);
			int result = cr.update(RingtonesProvider.CONTENT_URI_PLAYLISTS, values, "_id = "+playlistId, null);
			
			// Renumbering starts only after the count update, on a further thread.
			new Thread(new UpdatePlaylistOrder(appContext, playlistId)).start();
			
			Log.d(TAG, "updated rows: "+result);
		}
	}
	
	/**
	 * Reads the playlist's ids in ascending order and rewrites their orders as 1, 2, 3, and so on
	 * in that sequence. For example, orders 1,3,4 become 1,2,3. Rows that share an order keep
	 * whatever sequence the query returned.
	 */
	private class UpdatePlaylistOrder implements Runnable{

		private Context mContext;
		private long mPlaylistId;
		
		public UpdatePlaylistOrder(Context context, long playlistId) {
			mContext = context;
			mPlaylistId = playlistId;
		}
		
		@Override
		public void run() {
			ContentResolver cr = mContext.getContentResolver();
			Cursor c = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, new String[]{"_id", "order_in_playlist"}, "playlist_id = "+mPlaylistId, null, "order_in_playlist ASC");

			ArrayList<Long> orderedRingtones = new ArrayList<Long>();
			while (c.moveToNext()) {
				orderedRingtones.add(c.getLong( c.getColumnIndex("_id") ));
			}
			
			int index = 1;
			ContentValues values = new ContentValues();
			int result = 0;
			for (long curentId : orderedRingtones) {
				values.clear();
				values.put("order_in_playlist", index);
				result += cr.update(RingtonesProvider.CONTENT_URI_PL_CONTENT, values, "_id = "+curentId, null);
				index++;
				Log.d(TAG, curentId+" "+index);
			}
			
			c.close();
			Log.d(TAG, "Corrected orders: "+result);
		}
	}
	
	private class RingtonesMultiChoiseListener implements AbsListView.MultiChoiceModeListener{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			// Move up and move down finish the action mode after acting. Remove leaves it open.
			switch (item.getItemId()) {
			case R.id.item_remove_ringtone:
				removeRingtone(getListView().getCheckedItemIds());
				break;
			case R.id.item_move_up:
				moveUp(getListView().getCheckedItemIds());
				mode.finish();
				break;
				
			case R.id.item_move_down:
				moveDown(getListView().getCheckedItemIds());
				mode.finish();
				break;

			default:
				handled = false;
				break;
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.rt_context_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed here.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// moveUp and moveDown act only when exactly one id is checked. The menu items at index
			// 1 and 2 are hidden while more than one row is checked and shown again otherwise.
			mode.setTitle("Selected "+getListView().getCheckedItemCount());
			if(getListView().getCheckedItemCount() > 1){
				mode.getMenu().getItem(1).setVisible(false);
				mode.getMenu().getItem(2).setVisible(false);
			}else{
				mode.getMenu().getItem(1).setVisible(true);
				mode.getMenu().getItem(2).setVisible(true);
			}
		}
	}

}
