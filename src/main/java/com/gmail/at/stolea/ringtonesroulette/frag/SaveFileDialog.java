package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

/**
 * To hold the logic of the positive button for saving the media file. 
 */
public class SaveFileDialog extends DialogFragment implements 
		LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	protected static final String TAG = "SaveFileDialog";

	private int mStartFrame;
	private String mFilePath;
	private int mEndFrame;
	private String mFileName;
	private CheckBox chkAddToList;
	private Spinner spinType;
	private Spinner spinPlaylistId;
	private EditText editName;
	private SimpleCursorAdapter playlistsAdapter;
	
	/**
	 * Follows the position chosen in spinType and filters the playlists offered in spinPlaylistId.
	 */
	private int mPlaylistType = PlaylistsFragment.TYPE_RINGTONE;
	
	private final static int LOADER_ID = 17;
	
	private static final String[] FROM = new String[] {
		"playlist_name"
	};

	private static final int[] TO = new int[] {
		android.R.id.text1
	};


	private static final String KEY_FILE_PATH = "file_path";
	private static final String KEY_START_FRAME = "start_frame";
	private static final String KEY_END_FRAME = "end_frame";	
	private static final String KEY_FILE_NAME = "file_name";
	
	/**
	 * "_id" is required by the adapter, and it is what spinPlaylistId.getSelectedItemId returns.
	 */
	private static final String[] PROJECTION = {
		"_id",
		/* Playlist Name */
		"playlist_name" 
	};
	
	/**
	 * Values go into the arguments so they survive recreation. The start and end frames are passed
	 * on to saveRingtoneToFile unchanged.
	 */
	public static SaveFileDialog newInstance(String filePath, int start, int end, String songDisplayName) {
		SaveFileDialog saveFile = new SaveFileDialog();
        Bundle args = new Bundle();
        args.putString(KEY_FILE_PATH, filePath);
        args.putInt(KEY_START_FRAME, start);
        args.putInt(KEY_END_FRAME, end);
        args.putString(KEY_FILE_NAME, songDisplayName);
        saveFile.setArguments(args);
        
        return saveFile;
	}
	
	/**
	 * onLoadFinished uses playlistsAdapter, so the adapter must exist before the first result is
	 * delivered.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the bundle arguments
		Bundle args = getArguments();
		mFilePath = args.getString(KEY_FILE_PATH);
		mStartFrame = args.getInt(KEY_START_FRAME);
		mEndFrame = args.getInt(KEY_END_FRAME);
		mFileName = args.getString(KEY_FILE_NAME);
		
		// initialize the loader
		getLoaderManager().initLoader(LOADER_ID, null, this);
		
		// Set up the adapter
		playlistsAdapter = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				null,
				FROM,
				TO,
				0);
	}
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	    	
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container.
        View view = inflater.inflate(R.layout.dialog_save_media, null, false);
        
        // Get the useful references to the view
		getViewReferences(view);
		
		// Set the listeners for the controls
		setListeners();
		
		// Set the controls' values
		editName.setText(mFileName);
		
		// Fill the spinners' data
		spinPlaylistId.setAdapter(playlistsAdapter);
		
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Save ringtone as");
        builder.setView(view);
        
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int id) {
        	    	
        	    	// Order parent fragment to trim the audio and save the file
            				((EditRingtoneFragment) getTargetFragment())
		            				.saveRingtoneToFile(
		            						mFilePath, 
		            						mStartFrame, 
		            						mEndFrame, 
		            						editName.getText().toString(), 
		            						spinType.getSelectedItemId(), 
		            						spinPlaylistId.getSelectedItemId(),
		            						chkAddToList.isChecked());
		        	
		            		Log.d(TAG, "PositiveClick");
        	    }
        });
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Log.d(TAG, "NegativeClick");
            }
        });

        return builder.create();
    }
    
    /**
     * Gets the references to the important controls in the view
     * @param view The view supporting the dialog
     */
	private void getViewReferences(View view) {
		// These ids must exist in dialog_save_media. The later steps in onCreateDialog rely on
		// these fields being set.
		spinType = (Spinner) view.findViewById(R.id.spinType);
		spinPlaylistId = (Spinner) view.findViewById(R.id.spinPlaylistId);
		editName = (EditText) view.findViewById(R.id.editFileName);
		chkAddToList = (CheckBox) view.findViewById(R.id.chkAddToPlaylist);
		
		// Enable the spinner only if the check box is checked
		spinPlaylistId.setEnabled(chkAddToList.isChecked());		
	}

	private void setListeners() {
		// Set listeners for the check box
		chkAddToList.setOnClickListener(this);
		// Set listener for the spinner
		spinType.setOnItemSelectedListener(this);
		
	}

	// Loader Callbacks.  
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		
		return new CursorLoader(getActivity(), 
				RingtonesProvider.CONTENT_URI_PLAYLISTS, 
				PROJECTION, 
				"playlist_type = " + mPlaylistType,
				null, 
				null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Swap the cursor
		playlistsAdapter.swapCursor(cursor);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swap the cursor from the adapter
		playlistsAdapter.swapCursor(null);
		
	}

	// Other on click listeners
	@Override
	public void onClick(View v) {
		
		// Enable/Disable the spinner depending on the state of the checkbox
		spinPlaylistId.setEnabled(((CheckBox) v).isChecked());
		
		// Restart the loader to get a new list of playlists (if available for the current type)
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
		// The position is also the playlist type
		mPlaylistType = position;
		
		// Reload the cursor to get data that matches the selected type only
		getLoaderManager().restartLoader(LOADER_ID, null, this);
		Log.d(TAG, "pos " + position + " id " + id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
}
