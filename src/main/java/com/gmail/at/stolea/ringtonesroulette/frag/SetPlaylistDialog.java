/*
 * Shows a dialog that makes a stored playlist the active ringtone or SMS playlist, with a shuffle
 * flag, a change mode and an interval. newRingtoneDialog packs the type and playlist id into the
 * fragment arguments, onCreate reads them back, and onCreateDialog builds the view and buttons. On
 * confirm, the listener reads the playlist's entries in order and takes the first entry's URI. It
 * writes the choices to the default shared preferences and the URI plus a timestamp to the private
 * "ringtones_prefs" file. It then starts SetUpRingtoneChangeService with the chosen mode.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;
import com.gmail.at.stolea.ringtonesroulette.service.SetUpRingtoneChangeService;

public class SetPlaylistDialog extends DialogFragment {
    protected static final String TAG = "SetPlaylistDialog";

    /**
     * The positive button writes ringtone keys only when dialogType equals TYPE_RINGTONE and
     * writes SMS keys for every other value. The spinner entries are swapped only for TYPE_SMS.
     */
    public static final int TYPE_RINGTONE = 0;
    public static final int TYPE_SMS = 1;

    private int dialogType;
    private long playlistId;

    private CheckBox chkShuffle;
    private Spinner spinMode;
    private NumberPicker numInterval;

    /**
     * Values go through the arguments Bundle rather than fields because the framework keeps
     * fragment arguments when it recreates the fragment.
     */
    public static SetPlaylistDialog newRingtoneDialog(int dialogType, long playlistId) {
        SetPlaylistDialog frag = new SetPlaylistDialog();

        Bundle args = new Bundle();
        args.putInt("dialog_type", dialogType);
        args.putLong("playlist_id", playlistId);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing type falls back to ringtone, and a missing id falls back to -1, which the
        // positive button treats as an error and only logs.
        dialogType = getArguments().getInt("dialog_type", TYPE_RINGTONE);
        playlistId = getArguments().getLong("playlist_id", -1);
        Log.d(TAG, "onCreate " + dialogType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is passed because the AlertDialog supplies the parent when the view is set
        // on the builder.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_ringtone, null);
        chkShuffle = (CheckBox) v.findViewById(R.id.chkShufflePlaylist);
        spinMode = (Spinner) v.findViewById(R.id.spinChangeMode);
        numInterval = (NumberPicker) v.findViewById(R.id.npChangeValue);

        // For SMS the spinner gets the change_sms array as its entries; otherwise it is left as
        // inflated.
        if (dialogType == TYPE_SMS) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.change_sms, android.R.layout.simple_spinner_dropdown_item);
            spinMode.setAdapter(adapter);
        }
        // This must run after numInterval is looked up above, or the picker calls hit a null
        // reference.
        setUpNumberPicker();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);

        builder = builder.setPositiveButton("Set!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (playlistId == -1) {
                    Log.d(TAG, "error in playlist id " + playlistId);
                } else {
                    int playlistSongsCount = 0;
                    // Sorting by order_in_playlist makes the first row the first song in playlist
                    // order, which becomes the current ringtone.
                    Cursor cursor = getActivity().getContentResolver().query(RingtonesProvider.CONTENT_URI_PL_CONTENT, null,
                            "playlist_id = " + playlistId, null,
                            "order_in_playlist ASC");
                    // moveToFirst also positions the cursor for the getString below; for an empty
                    // result it returns false and the count stays 0.
                    if (cursor.moveToFirst()) {
                        playlistSongsCount = cursor.getCount();
                    }

                    if (playlistSongsCount == 0) {
                        cursor.close();
                        Log.d(TAG, "no songs in playlist");
                    } else {
                        // For example, a playlist with 3 rows gives a count of 3, and the URI of
                        // the row with the lowest order_in_playlist is stored as the current one.
                        String curentSongUri = cursor.getString(cursor.getColumnIndex("ringtone_uri"));
                        cursor.close();

                        boolean shuffle = chkShuffle.isChecked();
                        // The mode is the spinner position, for example 2 for the third item. It
                        // is stored below as the string "2", and SettingsFragment parses it back
                        // with Integer.parseInt.
                        int mode = spinMode.getSelectedItemPosition();
                        int interval = numInterval.getValue();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        Editor editor = prefs.edit();

                        SharedPreferences myPrefs = getActivity().getSharedPreferences("ringtones_prefs", Context.MODE_PRIVATE);
                        Editor myEditor = myPrefs.edit();

                        Intent setUp = new Intent(getActivity(), SetUpRingtoneChangeService.class);

                        if (dialogType == TYPE_RINGTONE) {
                            // These keys are the same ones SettingsFragment's ListPreferences
                            // read, so ids, modes and intervals are stored as strings to match.
                            editor.putString("pref_ringtone_playlist_id", String.valueOf(playlistId));
                            editor.putBoolean("pref_shuffle_ringtone", shuffle);
                            editor.putString("key_change_ringtone_mode", String.valueOf(mode));
                            editor.putString("key_change_ringtone_interval", String.valueOf(interval));

                            myEditor.putString("curent_ringtone_uri", curentSongUri);
                            // The timestamp records when the current ringtone was picked, next to
                            // its URI in the private file.
                            myEditor.putLong("last_rt_change_timestamp", System.currentTimeMillis());

                            setUp.putExtra("mode", mode);
                        } else { // TYPE_SMS
                            editor.putString("pref_sms_playlist_id", String.valueOf(playlistId));
                            editor.putBoolean("pref_shuffle_sms", shuffle);
                            editor.putString("key_change_sms_mode", String.valueOf(mode));
                            editor.putString("key_change_sms_interval", String.valueOf(interval));

                            myEditor.putString("curent_sms_uri", curentSongUri);
                            myEditor.putLong("last_sms_change_timestamp", System.currentTimeMillis());

                            setUp.putExtra("sms_mode", mode);
                        }
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the service started next can read the new values in the same
                        // process.
                        editor.apply();
                        myEditor.apply();

                        getActivity().startService(setUp);
                        Log.d(TAG, "positive click\n" + shuffle + " mode " + mode + " interval " + interval);
                    }
                }
            }
        });
        builder = builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "negative click");
            }
        });

        if (dialogType == TYPE_RINGTONE) {
            builder = builder.setTitle("Set as ringtones playlist");
        } else if (dialogType == TYPE_SMS) {
            builder = builder.setTitle("Set as SMS playlist");
        }
        return builder.create();
    }

    /**
     * The interval can range from 1 to 101 and starts at 5.
     */
    private void setUpNumberPicker() {
        numInterval.setMinValue(1);
        numInterval.setMaxValue(101);
        numInterval.setValue(5);
    }
}
