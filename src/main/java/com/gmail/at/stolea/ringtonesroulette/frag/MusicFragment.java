/*
 * Lists the MP3 tracks in the external MediaStore whose IS_MUSIC flag is not 0, shows their name,
 * size and duration, and filters them by display name as the user types. Typing in the menu's
 * SearchView calls doMySearch, which stores the text in baseSearch and restarts the loader.
 * onCreateLoader then builds the query from baseSearch, and onLoadFinished hands the resulting
 * cursor to the adapter built in onViewCreated. VIEW_BINDER formats the size and duration cells
 * through formatSize and formatDuration. Tapping a row opens EditRingtoneActivity with that row's
 * MediaStore id.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.EditRingtoneActivity;

public class MusicFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MusicFragment";
	/**
	 * Both initLoader and restartLoader use this one id, so each new search replaces the running
	 * query instead of adding a second one.
	 */
	private static final int LOADER_ID = 0x11;
	
	/**
	 * The _ID column is needed by SimpleCursorAdapter, and it supplies the id that onListItemClick
	 * receives.
	 */
	private static final String[] PROJECTION = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.MIME_TYPE,
			MediaStore.Audio.Media.DURATION};
	
	
	/**
	 * FROM and TO pair by position: display name goes to txtDisplayName, size to txtSize, duration
	 * to txtDuration.
	 */
	private static final String[] FROM = new String[] {
			MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.DURATION};
	
	private static final int[] TO = new int[]{
        R.id.txtDisplayName,
        R.id.txtSize,
        R.id.txtDuration
    };
	
	 /**
	  * Returning true means the binder set the text itself. Returning false, which happens for
	  * txtDisplayName, lets the adapter bind the raw column value as plain text.
	  */
	 private static final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
	        
	        @Override
	        public boolean setViewValue(View v, Cursor c, int pos) {
	            String value;
	            boolean result;
	            if (v.getId() == R.id.txtSize) {
	                // pos is the column index of the cell's value, so this reads the SIZE value
	                // for the row.
	                int size = c.getInt(pos);
	                value = formatSize(size);
	                ((TextView) v).setText(value);
	                result = true;
	            }else if (v.getId() == R.id.txtDuration) {
	                int duration = c.getInt(pos);
	                value = formatDuration(duration);
	                ((TextView) v).setText(value);
	                result = true;
	            }else result = false;
	            return result;
	        }
	    };
	
	private String baseSearch = "";
	private SimpleCursorAdapter adapter;
	
    public MusicFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.music_menu, menu);
		
		// The searchable configuration comes from the hosting activity's component.
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
				.getComponentName()));
		// Keeps the text field expanded instead of collapsed to an icon.
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the submit action to SearchView's default handling.
				// Filtering already happens on every text change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke triggers a new query, including clearing the text, which sets
				// baseSearch to "" and shows the unfiltered list again.
				doMySearch(newText);
				return true;
			}
		});
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);    
    	// initLoader here runs after onViewCreated, so the adapter already exists when
    	// onLoadFinished first uses it.
    	getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.fragment_music, container, false);
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter starts with no cursor and flag 0, so it watches nothing itself. Only the
		// loader supplies and replaces cursors.
		adapter = new SimpleCursorAdapter(getActivity(),
		        R.layout.row_music, 
		        null,
		        FROM,
		        TO,
		        0);
		adapter.setViewBinder(VIEW_BINDER);
		setListAdapter(adapter);
		Log.d(TAG, "onCreate");
	}
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	Intent cutRingtone = new Intent(getActivity(), EditRingtoneActivity.class);
		// The id is the row's MediaStore _ID, under the key that EditRingtoneFragment reads.
		cutRingtone.putExtra(EditRingtoneFragment.EXTRA_SONG_ID, id);
    	getActivity().startActivity(cutRingtone);
    	 Log.d(TAG, "onListItemClick "+id);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The base filter keeps only audio/mpeg rows whose IS_MUSIC value is not "0".
		String selection = MediaStore.Audio.Media.MIME_TYPE+"=? AND "+MediaStore.Audio.Media.IS_MUSIC + "<>?";
		String[] selectionArgs = new String[]{"audio/mpeg", "0"};
		
		// the search text is bound as an argument, not inlined into the SQL
		if(baseSearch.compareTo("")!=0) {
			// For example, baseSearch "rock" adds the argument "%rock%", which matches any display
			// name that contains "rock".
			selection += " AND "+ MediaStore.Audio.Media.DISPLAY_NAME+" LIKE ?";
			selectionArgs = new String[]{"audio/mpeg", "0", "%"+baseSearch+"%"};
		}
		
		CursorLoader loader = new CursorLoader(getActivity(),
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
												PROJECTION, selection, selectionArgs,
												null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> load, Cursor c) {
		// swapCursor does not close the previous cursor. The loader owns the cursors and closes
		// them.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> load) {
		 // Drops the adapter's reference before the loader closes the cursor it delivered.
		 adapter.swapCursor(null);
	}
	
	private void doMySearch(String query) {
		// This must be set before restartLoader, because onCreateLoader reads baseSearch when
		// building the new query.
		baseSearch = query;
		getLoaderManager().restartLoader(LOADER_ID, null, this);
		Log.d(TAG, "searching.... "+query);
	}
	
	 /**
	  * Converts bytes to kB, or to MB once the value reaches 1024 kB. It cuts the decimal string
	  * to one digit after the point instead of rounding. For example, 1536000 bytes gives 1500.0
	  * kB, then 1.4648438 MB, shown as "1.4 MB". 2048 bytes gives "2.0 kB".
	  */
	 protected static String formatSize(int size) {
	        float fSize = size / 1024f;
	        String result = "";
	        if (fSize < 1024) {
	            result += "" + fSize;
	            int index = result.indexOf(".");
	            if (index > 0) {
	                result = result.substring(0, Math.min(index + 2, result.length()));
	            }
	            result += " kB";
	        } else {
	            fSize /= 1024;
	            result += "" + fSize;
	            int index = result.indexOf(".");
	            if (index > 0) {
	                result = result.substring(0, Math.min(index + 2, result.length()));
	            }
	            result += " MB";
	        }
	        return result;
	    }

	    /**
	     * Format duration to readable text
	     */
	    public static String formatDuration(int duration) {
	        int iDuration = duration;
	        String res = "";
	        // Integer division drops the milliseconds. For example, 185432 ms becomes 185 s, which
	        // is 3 min 5 s, shown as "03:05". Minutes are not wrapped into hours: 3725000 ms gives
	        // "62:05".
	        iDuration /= 1000;
	        int min = iDuration / 60;
	        int sec = iDuration % 60;
	        if (min < 10) {
	            res += "0";
	        }
	        res += min;
	        res += ":";
	        if (sec < 10) {
	            res += "0";
	        }
	        res += sec;
	        
	        return res;
	    }

}
