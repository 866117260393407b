package com.gmail.at.stolea.ringtonesroulette.frag;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

/**
 * A fragment representing a list of playlists.
 */
public abstract class PlaylistsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
	/**
	 * Playlist list that loads its rows by loader and offers rename, delete and duplicate on each
	 * row. Subclasses supply the loader through onCreateLoader and the create action through
	 * createNewPlaylist.
	 */
	public static final String TAG = "PlaylistsFragment";

	/**
	 * FROM and TO are parallel: column FROM[i] is bound to view TO[i]. "_id" goes to the options
	 * button, where VIEW_BINDER attaches a listener instead of showing a value.
	 */
	private static final String[] FROM = new String[] { 					
					"playlist_name",
					"ringtones_count",
					"_id", };

	private static final int[] TO = new int[] { 
		R.id.txtPlaylistName, 
		R.id.txtSongsNumber, 
		R.id.imgBtnOption 
	};

	/**
	 * Must contain "_id", which the cursor adapter requires, and every column named in FROM.
	 */
	protected static final String[] PROJECTION = {
					/*
					 * Playlist Id	 */
					"_id",
					/* Playlist Name */
					"playlist_name",
					/* Ringtones count */
					"ringtones_count", };

	private static final int LOADER_ID = 22;

	/**
	 * These values are stored in the playlist_type column and used in the loader selections.
	 */
	public static int TYPE_RINGTONE = 0,
			TYPE_SMS = 1;

	/**
	 * Adapter to bind data in the DB to the ListView
	 */
	private SimpleCursorAdapter mAdapter;
	
	/**
	 * Id of the row whose popup menu is open, or -1 when none is. The menu item handlers read it.
	 */
	protected long selectedPlaylistId = -1;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PlaylistsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Give the action bar access to the menu items
		setHasOptionsMenu(true);
		// Set up the adapter
		mAdapter = new SimpleCursorAdapter(
						getActivity(), 
						R.layout.row_playlists,
						null, 
						FROM, 
						TO, 
						0);
		// Set the custom view binder
		mAdapter.setViewBinder(VIEW_BINDER);
		// Bind the data to the list
		setListAdapter(mAdapter);
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initialize the loader
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_playlist, container, false);
		
		// The fragment_playlist layout must contain a view with android.R.id.empty, or this
		// throws. Tapping the empty-list view starts a new playlist.
		v.findViewById(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createNewPlaylist();
				
			}
		});
		
		return v;
	}
	
	/**
	 * Does nothing here. Subclasses override it to show their own create dialog.
	 */
	protected void createNewPlaylist() {
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pl_menu, menu);
	}


	// ------------------ Loader methods ---------------------
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns no loader. Subclasses override this with the query for their playlist type.
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		mAdapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference to the cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}

	/**
	 * Custom View binder to set the click listeners for the playlist options
	 * inside the current view item
	 */
	private final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean isBound = false;
			
			switch (view.getId()) {
			case R.id.imgBtnOption:
				view.setOnClickListener(new OptionsButtonListener(cursor.getLong(columnIndex)));
				isBound = true;
				break;
			}

			return isBound;
		}
	};

	// ----------- Menu Click Listeners -------------------------
	/**
	 * Handle the selection of the options menu item
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns false for ids not handled here, so the caller can handle them.
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.item_rename_playlist:

			// The id is wrapped in a one-element array, and only element 0 is used.
			renamePlaylist(new long[]{ selectedPlaylistId });

			break;

		case R.id.item_delete_playlist:

			deletePlaylist(new long[]{ selectedPlaylistId });

			break;

		case R.id.item_duplicate_playlist:
			duplicatePlaylist(new long[]{ selectedPlaylistId });
			break;
		default:
			// item not handled here, unknown at this level
			result = false;
			break;
		}
		
		return result;
	}

	/**
	 * The dialog shows the confirmation and carries out the delete.
	 */
	private void deletePlaylist(long[] ids) {
		DeleteConfirmationDialog dcd = DeleteConfirmationDialog.newInstance(ids);
		dcd.show(getFragmentManager(), "delete_dialog");
		
	}

	private void renamePlaylist(long[] ids) {
		RenamePlaylistDialog dialog = RenamePlaylistDialog.newInstance(ids[0]);
		dialog.show(getFragmentManager(), "rename_dialog");
	}

	/**
	 * Copies playlist ids[0], then each of its content rows, under the new playlist id with the
	 * name "Copy of <name>". If no row matches, nothing is inserted.
	 */
	private void duplicatePlaylist(long[] ids) {
		ContentResolver cr = this.getActivity().getContentResolver();
		
			// Get the playlist name to copy
			Cursor c = cr.query(	RingtonesProvider.CONTENT_URI_PLAYLISTS, 
									new String[]{ 
											"playlist_name", 
											"ringtones_count", 
											"playlist_type"  }, 
									"_id = " + ids[0], 
									null, 
									null);

			// if the playlist to copy is found
			if (c.moveToFirst()) {
				String playlistName = c.getString(c
						.getColumnIndex("playlist_name"));
				int ringtonesCount = c.getInt(c
						.getColumnIndex("ringtones_count"));
				int playlistType = c.getInt(c
						.getColumnIndex("playlist_type"));

				// Insert the play-list
				ContentValues values = new ContentValues();				
				values.put("playlist_name", 
						"Copy of " + playlistName);
				values.put("ringtones_count", 
						ringtonesCount);
				values.put("playlist_type", 
						playlistType);
				
				Uri result = cr.insert(RingtonesProvider.CONTENT_URI_PLAYLISTS, values);
				
				// get all the ringtones from the playlist and copy them to the new one
				Cursor c1 = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT, 
										null, 
										"playlist_id = " + ids[0], 
										null, 
										null);
				
				// Takes the new playlist id from the inserted row's URI. For example, a URI ending
				// in /42 gives 42.
				long playlistId = Long.parseLong(result.getLastPathSegment());
				
				while (c1.moveToNext()) {
					// Build content values for the new entry
					String ringtoneUri = c1.getString(c1.getColumnIndex("ringtone_uri"));
					String ringtoneName = c1.getString(c1.getColumnIndex("ringtone_name"));
					// order_in_playlist is copied unchanged, so the copy keeps the same ringtone
					// order.
					int orderInPlaylist = c1.getInt(c1.getColumnIndex("order_in_playlist"));
					
					// The map still holds the playlist columns, so it is cleared before being
					// reused for a content row.
					values.clear();
					values.put("playlist_id", playlistId);
					values.put("ringtone_uri", ringtoneUri);
					values.put("ringtone_name", ringtoneName);
					values.put("order_in_playlist", orderInPlaylist);
					
					// Insert the new record
					cr.insert(RingtonesProvider.CONTENT_URI_PL_CONTENT, values);					
				}				
				c1.close();
				Log.d(TAG, "New Playlist uri: " + result.getLastPathSegment());
			}
			c.close();

	}

	@Override
	public void onDismiss(PopupMenu menu) {
		// Deselect the view now the menu is hidden
		selectedPlaylistId = -1;
	}
	
	/**
	 * One listener per bound row. It holds the row id captured when the row was bound.
	 */
	public class OptionsButtonListener implements View.OnClickListener {
		private long itemId;
		
		public OptionsButtonListener(long itemId) {
			this.itemId = itemId;
		}

		@Override
		public void onClick(View optionsButton) {
			// Set before the menu is shown so the item handlers act on this row. onDismiss puts it
			// back to -1.
			selectedPlaylistId = itemId;
			// Create a popup menu for modifying the playlist
			PopupMenu popup = new PopupMenu(getActivity(), optionsButton);
			MenuInflater inflater = popup.getMenuInflater();			
			inflater.inflate(R.menu.pl_context_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(PlaylistsFragment.this);
			popup.setOnDismissListener(PlaylistsFragment.this);
			popup.show();

			Log.d(TAG, "onClick " + itemId);
		}
	}

	
}
