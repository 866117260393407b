/*
 * Preference screen that offers the ringtone and SMS playlists as choices, shows each current
 * selection as its summary and notifies SetUpRingtoneChangeService when a playlist or mode
 * preference changes. onCreate loads the preference XML, fills both playlist lists from
 * RingtonesProvider and then sets the summaries. The change listener is registered in onResume and
 * removed in onPause, so preference writes made while this screen is not resumed start no service
 * from here and leave the summaries as they were.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;
import com.gmail.at.stolea.ringtonesroulette.service.SetUpRingtoneChangeService;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";

    /**
     * Selectors passed to updateSummary to name which ListPreference's summary to refresh.
     */
    private static final int TYPE_PLAYLIST = 0;
    private static final int TYPE_SMS_PLAYLIST = 1;
    private static final int TYPE_RT_INTERVAL = 2;
    private static final int TYPE_SMS_INTERVAL = 3;
    private static final int TYPE_RT_MODE = 4;
    private static final int TYPE_SMS_MODE = 5;

    /**
     * The ListPreference fields stay null until updateSummary first looks each one up and caches
     * it.
     */
    private SharedPreferences prefs;
    private ListPreference ringtonesPlaylist;
    private ListPreference smsPlaylist;
    private ListPreference ringtonesMode;
    private ListPreference smsMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // These keys are the ones SetPlaylistDialog writes, so a playlist set from that dialog
        // appears selected here.
        ListPreference lpRingtonesPlaylist = (ListPreference) findPreference("pref_ringtone_playlist_id");
        ListPreference lpSmsPlaylist = (ListPreference) findPreference("pref_sms_playlist_id");

        // Each list is filled only if its preference exists in the loaded XML.
        if (lpRingtonesPlaylist != null) {
            createRingtonesSettings(lpRingtonesPlaylist);
        }
        if (lpSmsPlaylist != null) {
            createSmsPlaylistSettings(lpSmsPlaylist);
        }

        // The summaries are set after the entries are filled, because getEntry finds the label by
        // matching the stored value against the entry values.
        updateSummary(TYPE_PLAYLIST);
        updateSummary(TYPE_SMS_PLAYLIST);
        updateSummary(TYPE_RT_MODE);
        updateSummary(TYPE_SMS_MODE);
        
        Log.d(TAG, "onCreate");
    }

    /**
     * Builds parallel label and value arrays with "None"/"-1" first and then one slot per ringtone
     * playlist. For example, playlists with ids 4 and 9 give the values {"-1","4","9"}, so picking
     * a name stores that playlist's id as a string.
     */
    private void createRingtonesSettings(ListPreference listPreferenceCategory) {
        Cursor c = getActivity().getContentResolver().query(
                RingtonesProvider.CONTENT_URI_PLAYLISTS,
                new String[] { BaseColumns._ID, "playlist_name" },
                "playlist_type = " + PlaylistsFragment.TYPE_RINGTONE,
                null, null);

        // The +1 leaves index 0 for the "None" choice, so the loop starts filling at index 1.
        String[] names = new String[c.getCount() + 1];
        String[] values = new String[c.getCount() + 1];
        names[0] = "None";
        values[0] = "-1";

        int ii = 1;
        String name;
        long id;

        while (c.moveToNext()) {
            name = c.getString(c.getColumnIndex("playlist_name"));
            id = c.getLong(c.getColumnIndex(BaseColumns._ID));

            names[ii] = name;
            values[ii] = Long.toString(id);
            ii++;
        }

        listPreferenceCategory.setEntries(names);
        listPreferenceCategory.setEntryValues(values);
        listPreferenceCategory.setDefaultValue(-1);
        c.close();
    }

    /**
     * Same as createRingtonesSettings, but it selects playlists of TYPE_SMS for the SMS list.
     */
    private void createSmsPlaylistSettings(ListPreference listPreferenceCategory) {
        Cursor c = getActivity().getContentResolver().query(
                RingtonesProvider.CONTENT_URI_PLAYLISTS,
                new String[] { BaseColumns._ID, "playlist_name" },
                "playlist_type = " + PlaylistsFragment.TYPE_SMS,
                null, null);

        String[] names = new String[c.getCount() + 1];
        String[] values = new String[c.getCount() + 1];
        names[0] = "None";
        values[0] = "-1";

        int ii = 1;
        String name;
        long id;

        while (c.moveToNext()) {
            name = c.getString(c.getColumnIndex("playlist_name"));
            id = c.getLong(c.getColumnIndex(BaseColumns._ID));

            names[ii] = name;
            values[ii] = Long.toString(id);
            ii++;
        }

        listPreferenceCategory.setEntries(names);
        listPreferenceCategory.setEntryValues(values);
        listPreferenceCategory.setDefaultValue(-1);
        c.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is paired with the registration in onResume, so the listener is active only while
        // the fragment is resumed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intent intent;
        // Any stored id other than "-1" starts the service without a mode extra. Choosing "None"
        // ("-1") sends mode -1 instead.
        if (key.compareTo("pref_ringtone_playlist_id") == 0) {
            if (sharedPreferences.getString(key, "-1").compareTo("-1") != 0) {
                intent = new Intent(getActivity(), SetUpRingtoneChangeService.class);
                getActivity().startService(intent);
            } else {
                intent = new Intent(getActivity(), SetUpRingtoneChangeService.class);
                intent.putExtra("mode", -1);
                getActivity().startService(intent);
            }

            updateSummary(TYPE_PLAYLIST);
        }

        if (key.compareTo("key_change_ringtone_mode") == 0) {
            intent = new Intent(getActivity(), SetUpRingtoneChangeService.class);
            // The mode is stored as a string, for example "2", and is parsed into the int extra. A
            // non-numeric value would throw NumberFormatException here.
            intent.putExtra("mode", Integer.parseInt(sharedPreferences.getString(key, "-1")));
            getActivity().startService(intent);

            updateSummary(TYPE_RT_MODE);
        }

        // The SMS branch mirrors the ringtone one, using the "sms_mode" extra in place of "mode".
        if (key.compareTo("pref_sms_playlist_id") == 0) {
            if (sharedPreferences.getString(key, "-1").compareTo("-1") != 0) {
                Long.parseLong(sharedPreferences.getString(key, "-1"));
                intent = new Intent(getActivity(), SetUpRingtoneChangeService.class);

                getActivity().startService(intent);
            } else {
                intent = new Intent(getActivity(), SetUpRingtoneChangeService.class);
                intent.putExtra("sms_mode", -1);
                getActivity().startService(intent);
            }

            updateSummary(TYPE_SMS_PLAYLIST);
        }
        
        if (key.compareTo("key_change_sms_mode") == 0) {
            intent = new Intent(getActivity(), SetUpRingtoneChangeService.class);
            intent.putExtra("sms_mode", Integer.parseInt(sharedPreferences.getString(key, "-1")));
            getActivity().startService(intent);

            updateSummary(TYPE_SMS_MODE);
        }

        Log.d(TAG, "onPreferencesChanged key: " + key);
    }

    /**
     * Looks up the ListPreference on first use and caches it, then shows the label that matches
     * the stored value. If the value matches no entry, getEntry returns null and the summary is
     * cleared.
     */
    private void updateSummary(int type) {
        switch (type) {
        case TYPE_PLAYLIST:
            if (ringtonesPlaylist == null) {
                ringtonesPlaylist = (ListPreference) findPreference("pref_ringtone_playlist_id");
            }
            ringtonesPlaylist.setSummary(ringtonesPlaylist.getEntry());
            break;
        case TYPE_SMS_PLAYLIST:
            if (smsPlaylist == null) {
                smsPlaylist = (ListPreference) findPreference("pref_sms_playlist_id");
            }
            smsPlaylist.setSummary(smsPlaylist.getEntry());
            break;
        case TYPE_RT_MODE:
            if (ringtonesMode == null) {
                ringtonesMode = (ListPreference) findPreference("key_change_ringtone_mode");
            }
            ringtonesMode.setSummary(ringtonesMode.getEntry());
            break;
        case TYPE_SMS_MODE:
            if (smsMode == null) {
                smsMode = (ListPreference) findPreference("key_change_sms_mode");
            }
            smsMode.setSummary(smsMode.getEntry());
            break;
        default:
            Log.d(TAG, "nothing to update");
            break;
        }
    }
}
