/*
 * Lets the user rename one playlist. newInstance stores the playlist id in the fragment arguments,
 * and onCreate reads it into selectedId before onCreateDialog runs. onCreateDialog then looks up
 * the current name to prefill a text field. The Rename button writes the edited text back to that
 * playlist row through the content resolver.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.EditText;

import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

/**
 * Fragment to rename a playlist
 */
public class RenamePlaylistDialog extends DialogFragment {
    private static final String TAG = "DeleteConfirmationDialog";
    /**
     * Set in onCreate, which runs before onCreateDialog, so the query and the update both see the
     * id.
     */
    private long selectedId;

    /**
     * The id goes in the arguments bundle because the framework keeps that bundle when it
     * recreates the fragment.
     */
    public static RenamePlaylistDialog newInstance(long id) {
    	RenamePlaylistDialog frag = new RenamePlaylistDialog();
        Bundle args = new Bundle();
        args.putLong("selected_id", id);
        
        frag.setArguments(args);
    	return frag;        
    } 

    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	final EditText editText = new EditText(getActivity());
    	
    	// Get the current name
    	Cursor c = getActivity().getContentResolver().query(RingtonesProvider.CONTENT_URI_PLAYLISTS, 
    							new String[]{ "playlist_name" }, 
    							"_id = " + selectedId, 
    							null, 
    							null);
    	
    	// If no playlist row matches selectedId, the field starts empty and keeps no old name.
    	if (c.moveToFirst()) {
    		editText.setText(c.getString(c.getColumnIndex("playlist_name")));
    		// Selecting the whole prefilled name means typing replaces it instead of appending.
    		editText.selectAll();
    		editText.requestFocus();    		
    	}
    	c.close();
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Rename Playlist");
        
        builder.setView(editText);
        
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
     	    public void onClick(DialogInterface dialog, int which) {
     	    		// Update the database record
     	    		ContentValues values = new ContentValues();
     	    		// The text is stored as typed, with no trimming and no check for an empty
     	    		// name.
     	    		values.put("playlist_name", 
     	    				editText.getText().toString());
     	    		
     	    		getActivity().getContentResolver().update(RingtonesProvider.CONTENT_URI_PLAYLISTS,
     	    													values, 
     	    													"_id = " + selectedId, 
     	    													null);
     	    	
     	    }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Log.d(TAG, "NegativeClick");
            }
        });

        return builder.create();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the argument is missing.
        selectedId = getArguments().getLong("selected_id", -1);
        
    }

}
