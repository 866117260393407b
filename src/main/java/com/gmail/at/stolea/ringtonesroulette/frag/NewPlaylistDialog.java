/*
 * Asks for a playlist name in an alert dialog and, on Create, inserts a playlist row with that
 * name, zero songs and the type given to newInstance, through the provider's playlists uri. The
 * type is read from the arguments in onCreate, before the dialog is built, and the Create listener
 * uses that field.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.EditText;

import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

/**
 * Fragment to create an empty playlist of the given type
 */
public class NewPlaylistDialog extends DialogFragment {
    private static final String TAG = "NewPlaylistDialog";
    /**
     * Set in onCreate from the arguments; it is PlaylistsFragment.TYPE_RINGTONE when the key is
     * missing.
     */
    private int playlistType;

    /**
     * The type travels in the arguments so it survives the dialog being recreated.
     */
    public static NewPlaylistDialog newInstance(int type) {
        NewPlaylistDialog frag = new NewPlaylistDialog();
        Bundle args = new Bundle();
        args.putInt("playlist_type", type);

        frag.setArguments(args);
        return frag;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The EditText is the dialog's whole view; the Create listener reads it only when clicked,
        // so the row takes whatever text is there at that moment, an empty one included.
        final EditText editText = new EditText(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New Playlist");

        builder.setView(editText);

        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put("playlist_name", editText.getText().toString());
                values.put("ringtones_count", 0);
                values.put("playlist_type", playlistType);

                // The provider notifies the playlists uri after inserting, which is what makes the
                // playlist lists reload with the new row.
                getActivity().getContentResolver().insert(RingtonesProvider.CONTENT_URI_PLAYLISTS,
                        values);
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
        playlistType = getArguments().getInt("playlist_type", PlaylistsFragment.TYPE_RINGTONE);
    }

}
