/*
 * Counts finished calls and, once the configured interval is reached, asks ChangeRingtoneService
 * to switch the ringtone. The counter lives in the private preferences file while the interval
 * comes from the default preferences as a string, and the updated counter is written back on every
 * call.
 */
package com.gmail.at.stolea.ringtonesroulette.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.misc.PreferenceKeys;

public class NewCallService extends IntentService {


    private static final String TAG = "NewCallService";
    private SharedPreferences otherPrefs;
    private SharedPreferences prefsSettings;

    public NewCallService() {
        super("NewCallService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        prefsSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        otherPrefs = getSharedPreferences(PreferenceKeys.KEY_FILENAME, Context.MODE_PRIVATE);
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing counter starts at 0, so the first call makes it 1.
        int currentInterval = otherPrefs.getInt(PreferenceKeys.KEY_INTERVAL_VALUE, 0);
        currentInterval++;
        // A stored value of -1, also the default when nothing is set, turns changing off; a
        // non-numeric string would make parseInt throw.
        int changeInterval = Integer.parseInt(prefsSettings.getString(PreferenceKeys.KEY_CHANGE_RINGTONE_INTERVAL, "-1"));

        // Reaching the interval triggers a change and resets the counter to 0. For example, with an
        // interval of 3 the ringtone changes on every third call. A counter already past a lowered
        // interval triggers on the next call.
        if (changeInterval != -1 && currentInterval >= changeInterval) {
            // here change ringtone
            Intent serviceChangeIntent = new Intent(this, ChangeRingtoneService.class);
            // Extra value 0 selects the ringtone branch in ChangeRingtoneService; 1 would select
            // the SMS branch.
            serviceChangeIntent.putExtra("what_to_change", 0);
            startService(serviceChangeIntent);
            Log.d(TAG, "Changing ringtone " + currentInterval + "/" + changeInterval);
            currentInterval = 0;
        } else {
            Log.d(TAG, "No change necesary " + currentInterval + "/" + changeInterval);
        }

        Editor otherEditor = otherPrefs.edit();
        otherEditor.putInt(PreferenceKeys.KEY_INTERVAL_VALUE, currentInterval);
        otherEditor.apply();
        Log.d(TAG, "onHandleIntent");
    }

}
