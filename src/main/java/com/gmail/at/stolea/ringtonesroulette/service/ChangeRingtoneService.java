/*
 * Picks the next tone from a stored playlist and makes it the system default ringtone or
 * notification sound. Each intent names its target with the what_to_change extra; the handler
 * reads the chosen playlist and shuffle flag from default preferences, finds the current tone's
 * position by looking up its saved URI, reads the playlist's stored count, then computes a new
 * 1-based position either sequentially or at random. The setter methods look up the URI at that
 * position, apply it through RingtoneManager and record it with a timestamp in the private
 * preferences file, which is what the next run reads back.
 */
package com.gmail.at.stolea.ringtonesroulette.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.misc.DbHelper;
import com.gmail.at.stolea.ringtonesroulette.misc.PreferenceKeys;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

public class ChangeRingtoneService extends IntentService {

    private static final String TAG = "ChangeRingtoneService";

    /**
     * Private file holding the current tone URIs and change timestamps; read to locate the current
     * position and written after each change.
     */
    private SharedPreferences otherPrefs;
    /**
     * Default preferences, source of the selected playlist ids and shuffle flags.
     */
    private SharedPreferences prefsSettings;

    public ChangeRingtoneService() {
        super("ChangeRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefsSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        otherPrefs = getSharedPreferences(PreferenceKeys.KEY_FILENAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 0 selects the ringtone path, 1 the notification path; a missing extra defaults to
        // ringtone and any other value does nothing but log.
        int whatToChange = intent.getIntExtra("what_to_change", 0);

        if (whatToChange == 0) {
            String selectedPlaylist = getSelectedPlaylistFromPrefs();
            boolean shuffleRingtones = getShuffleRingtonesFromPrefs();
            // -1 is the default when no playlist is chosen, in which case nothing changes; a
            // non-numeric id would make parseLong throw.
            if (selectedPlaylist.compareTo("-1") != 0) {
                Long playlistId = Long.parseLong(selectedPlaylist);
                String curentRingtoneUriString = otherPrefs.getString(PreferenceKeys.KEY_CURENT_RINGTONE_URI, "");
                // The URI is passed as a bound argument while the id, already parsed as a number,
                // is concatenated; when the saved URI matches no entry, curentIndex stays 0.
                Cursor c = getContentResolver().query(
                        RingtonesProvider.CONTENT_URI_PL_CONTENT,
                        null,
                        DbHelper.C_PL_ID + " = " + playlistId
                                + " AND " + DbHelper.C_RINGTONE_URI + " = ?",
                        new String[]{curentRingtoneUriString},
                        null);

                // Staying 0 when the saved URI is not in the playlist makes sequential mode start
                // from position 1.
                int curentIndex = 0;
                if (c.moveToFirst()) {
                    curentIndex = c.getInt(c.getColumnIndex(DbHelper.C_ORDER_IN_PLAYLIST));
                    Log.d(TAG, "Curent ringtone index " + curentIndex);
                } else
                    Log.d(TAG, "No ringtones in service!");

                // The count is read from the playlist row rather than by counting entries, so
                // positions are assumed to run from 1 to this count.
                Cursor c1 = getContentResolver().query(RingtonesProvider.CONTENT_URI_PLAYLISTS,
                        new String[]{DbHelper.C_RINGTONES_COUNT},
                        DbHelper.C_PLAYLIST_ID + " = " + playlistId, null, null);
                int numberOfRingtones = 0;
                if (c1.moveToFirst())
                    numberOfRingtones = c1.getInt(c1.getColumnIndex(DbHelper.C_RINGTONES_COUNT));
                c1.close();
                // An empty or missing playlist row ends the request without changing anything.
                if (numberOfRingtones == 0) {
                    Log.d(TAG, "0 ringtones, are you fucking kidding me?");
                    c.close();
                    return;
                }

                // Shuffle may pick the current tone again, since the random position ignores
                // curentIndex.
                if (shuffleRingtones) {
                    setRandomRingtone(numberOfRingtones, playlistId);
                } else {
                    setNextRingtone(curentIndex, numberOfRingtones, playlistId);
                }
                // The first cursor stays open through the change and is closed here or on the
                // empty-count return.
                c.close();
                Log.d(TAG, "selected playlist " + selectedPlaylist);
            } else {
                Log.d(TAG, "selected playlist " + selectedPlaylist);
            }

        } else if (whatToChange == 1) {
            // Same steps as the ringtone branch, but using the SMS keys and TYPE_NOTIFICATION.
            String selectedPlaylist = getSelectedSmsPlaylistFromPrefs();
            boolean shuffleRingtones = getShuffleSmsFromPrefs();
            if (selectedPlaylist.compareTo("-1") != 0) {
                Long playlistId = Long.parseLong(selectedPlaylist);
                String curentRingtoneUriString = otherPrefs.getString(PreferenceKeys.KEY_CURENT_SMS_URI, "");
                Log.d(TAG, "curentRingtoneUriString " + curentRingtoneUriString);

                Cursor c = getContentResolver().query(
                        RingtonesProvider.CONTENT_URI_PL_CONTENT,
                        null,
                        DbHelper.C_PL_ID + " = " + playlistId
                                + " AND " + DbHelper.C_RINGTONE_URI + " = ?",
                        new String[]{curentRingtoneUriString},
                        null);
                int curentIndex = 0;
                if (c.moveToFirst()) {
                    curentIndex = c.getInt(c.getColumnIndex(DbHelper.C_ORDER_IN_PLAYLIST));
                } else
                    Log.d(TAG, "No ringtones in service!");
                Log.d(TAG, "curentIndex " + curentIndex);

                Cursor c1 = getContentResolver().query(RingtonesProvider.CONTENT_URI_PLAYLISTS,
                        new String[]{DbHelper.C_RINGTONES_COUNT},
                        DbHelper.C_PLAYLIST_ID + " = " + playlistId, null, null);
                int numberSmsTones = 0;
                if (c1.moveToFirst())
                    numberSmsTones = c1.getInt(c1.getColumnIndex(DbHelper.C_RINGTONES_COUNT));
                c1.close();
                if (numberSmsTones == 0) {
                    Log.d(TAG, "0 sms, are you fucking kidding me?");
                    c.close();
                    return;
                }

                // Shuffle and sequential choice are both handled inside setNextSmsTone here,
                // unlike the ringtone branch.
                setNextSmsTone(curentIndex, numberSmsTones, playlistId, shuffleRingtones);


                c.close();
                Log.d(TAG, "selected playlist " + selectedPlaylist);
            } else {
                Log.d(TAG, "selected playlist " + selectedPlaylist);
            }
        }
        Log.d(TAG, "onHandleIntent " + whatToChange);
    }

    private void setRandomRingtone(int numberOfRingtones, long playlistId) {
        // Yields 1 to numberOfRingtones: with 4 tones and a random value of 0.9, floor(3.6) is 3,
        // plus 1 gives 4.
        int nextIndex = (int) Math.floor(Math.random() * numberOfRingtones) + 1;
        setRingtone(nextIndex, playlistId);
        Log.d(TAG, "setRandomRingtone " + nextIndex + "/" + numberOfRingtones);
    }

    private void setNextRingtone(int curentIndex, int numberOfRingtones, long playlistId) {
        int nextIndex = curentIndex + 1;
        // Wraps past the end: at position 5 of 5 the next is 6, which resets to 1.
        if (nextIndex > numberOfRingtones) {
            nextIndex = 1;
        }
        setRingtone(nextIndex, playlistId);
        Log.d(TAG, "setNextRingtone " + nextIndex + "/" + numberOfRingtones);
    }

    /**
     * Looks up the URI at the given position; if no entry has that position only a log line
     * results and the saved state is kept.
     */
    private void setRingtone(int index, long playlistId) {
        Cursor c = getContentResolver().query(RingtonesProvider.CONTENT_URI_PL_CONTENT,
                new String[]{DbHelper.C_RINGTONE_URI},
                DbHelper.C_PL_ID + " = " + playlistId + " AND " + DbHelper.C_ORDER_IN_PLAYLIST + " = " + index,
                null, null);
        if (c.moveToFirst()) {
            String ringtoneUri = c.getString(c.getColumnIndex(DbHelper.C_RINGTONE_URI));
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, Uri.parse(ringtoneUri));
            // Saving the URI lets the next run find this position again; the timestamp records
            // when the change happened.
            SharedPreferences.Editor editor = otherPrefs.edit();
            editor.putString(PreferenceKeys.KEY_CURENT_RINGTONE_URI, ringtoneUri);
            editor.putLong(PreferenceKeys.KEY_LAST_RINGTONE_CHANGE, System.currentTimeMillis());
            editor.apply();
            Log.d(TAG, "Ringtone changed! ringtone uri " + ringtoneUri + " \nnext index " + index);
        } else {
            Log.d(TAG, "index not valid");
        }
        c.close();
    }

    private void setNextSmsTone(int curentIndex, int ringtonesInPlaylist, long playlistId, boolean random) {
        int nextIndex;
        Log.d(TAG, "curentIndex " + curentIndex + " ringtones in playlistt " + ringtonesInPlaylist);
        // Adding 1 before flooring gives the same 1 to ringtonesInPlaylist range as
        // setRandomRingtone: with 3 tones and 0.5, floor(2.5) is 2.
        if (random)
            nextIndex = (int) Math.floor((Math.random() * ringtonesInPlaylist + 1));
        else {
            nextIndex = curentIndex + 1;
            if (nextIndex > ringtonesInPlaylist)
                nextIndex = 1;
        }
        setSmsTone(nextIndex, playlistId);

        Log.d(TAG, "SMS tone changed " + nextIndex + "/" + ringtonesInPlaylist);
    }

    private void setSmsTone(int index, long playlistId) {
        Cursor c = getContentResolver().query(RingtonesProvider.CONTENT_URI_PL_CONTENT,
                new String[]{DbHelper.C_RINGTONE_URI},
                DbHelper.C_PL_ID + " = " + playlistId + " AND " + DbHelper.C_ORDER_IN_PLAYLIST + " = " + index,
                null, null);
        if (c.moveToFirst()) {
            String ringtoneUri = c.getString(c.getColumnIndex(DbHelper.C_RINGTONE_URI));
            // Sets the default notification sound, the counterpart of setRingtone, and stores the
            // result under the SMS keys.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(ringtoneUri));
            SharedPreferences.Editor editor = otherPrefs.edit();
            editor.putString(PreferenceKeys.KEY_CURENT_SMS_URI, ringtoneUri);
            editor.putLong(PreferenceKeys.KEY_LAST_SMS_CHANGE, System.currentTimeMillis());
            editor.apply();
            Log.d(TAG, "SMS tone changed! ringtone uri " + ringtoneUri + " \nnext index " + index);
        } else {
            Log.d(TAG, "No ringtone with selected index");
        }
        c.close();
    }

    /**
     * Shuffle is off unless the preference is set.
     */
    private boolean getShuffleRingtonesFromPrefs() {
        return prefsSettings.getBoolean(PreferenceKeys.KEY_PREF_RINGTONES_SHUFFLE, false);

    }

    /**
     * Playlist ids are stored as strings, with -1 meaning none selected.
     */
    private String getSelectedPlaylistFromPrefs() {
        return prefsSettings.getString(PreferenceKeys.KEY_PREF_RINGTONES_PLAYLIST, "-1");
    }

    /**
     * SMS counterparts of the ringtone preference reads, with the same defaults.
     */
    private boolean getShuffleSmsFromPrefs() {
        return prefsSettings.getBoolean(PreferenceKeys.KEY_PREF_SMS_SHUFFLE, false);
    }

    private String getSelectedSmsPlaylistFromPrefs() {
        return prefsSettings.getString(PreferenceKeys.KEY_PREF_SMS_PLAYLIST, "-1");
    }

}
