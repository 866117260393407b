/*
 * Runs each time the repeating alarm from SetUpRingtoneChangeService fires and decides, separately
 * for the ringtone and the SMS tone, whether enough time has passed to change it. Each check
 * converts the configured mode and interval into milliseconds and compares that with the time
 * since the stored last-change timestamp. When the interval is reached, the check starts
 * ChangeRingtoneService with what_to_change 0 or 1 and stores the current time. Both checks run on
 * every fire, which is how one hourly or daily alarm can serve both types.
 */
package com.gmail.at.stolea.ringtonesroulette.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class TimePassedService extends IntentService {

    private static final String TAG = "TimePassedService";

    /**
     * The user's modes and intervals, stored as strings.
     */
    private SharedPreferences prefsSettings;
    /**
     * The last-change timestamps, also written by SetUpRingtoneChangeService.
     */
    private SharedPreferences otherPrefs;

    public TimePassedService() {
        super("TimePassedService");
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefsSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        otherPrefs = getSharedPreferences("ringtones_prefs", MODE_PRIVATE);

        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // check ringtone
        checkRingtones();

        // check sms
        checkSms();

        Log.d(TAG, "onHandleIntent");
    }

    private void checkRingtones() {
        int change_mode = Integer.parseInt(prefsSettings.getString("key_change_ringtone_mode",
                "-1"));
        int change_interval = Integer.parseInt(prefsSettings.getString("key_change_ringtone_interval",
                "-1"));
        // A missing timestamp reads as 0, so the elapsed time is the whole clock value and the
        // first check changes at once.
        long last_rt_change = otherPrefs.getLong("last_rt_change_timestamp", 0);
        long changeIntervalMilis = 0;

        // Mode 0 counts the interval in hours and mode 1 in days. Any other mode leaves 0, so
        // every run changes. Example: interval 3 in mode 0 is 3 * 3,600,000 = 10,800,000 ms.
        if (change_mode == 0) {
            changeIntervalMilis = change_interval * 60L * 60 * 1000;
        } else if (change_mode == 1) {
            changeIntervalMilis = change_interval * 24L * 60 * 60 * 1000;
        }

        // check elapsed time
        long curentTimeMilis = System.currentTimeMillis();

        // With the default interval -1 in mode 0, the threshold is -3,600,000 ms, so this test
        // passes on every run.
        if ((curentTimeMilis - last_rt_change) >= changeIntervalMilis) {
            // changing ringtone
            Intent changeRingtone = new Intent(this, ChangeRingtoneService.class);
            changeRingtone.putExtra("what_to_change", 0);
            startService(changeRingtone);

            // reset interval
            SharedPreferences.Editor editor = otherPrefs.edit();
            // Storing this run's time restarts the wait; an hourly alarm with a 3-hour interval
            // changes on about every third run.
            editor.putLong("last_rt_change_timestamp", curentTimeMilis);
            editor.apply();

            Log.d(TAG, "changin ringtone");
        } else {
            Log.d(TAG, "No need for change " + (curentTimeMilis - last_rt_change) + "/"
                    + changeIntervalMilis);
        }

    }

    private void checkSms() {
        int change_mode = Integer.parseInt(prefsSettings.getString("key_change_sms_mode", "-1"));
        int change_interval = Integer.parseInt(prefsSettings.getString("key_change_sms_interval", "-1"));
        long last_sms_change = otherPrefs.getLong("last_sms_change_timestamp", 0);
        long changeIntervalMilis = 0;

        // This is the same conversion as for the ringtone, using the SMS settings: interval 2 in
        // mode 1 is 172,800,000 ms.
        if (change_mode == 0) {
            changeIntervalMilis = change_interval * 60L * 60 * 1000;
        } else if (change_mode == 1) {
            changeIntervalMilis = change_interval * 24L * 60 * 60 * 1000;
        }

        // check elapsed time
        long curentTimeMilis = System.currentTimeMillis();

        if ((curentTimeMilis - last_sms_change) >= changeIntervalMilis) {
            // changing SMS tone
            Intent changeRingtone = new Intent(this, ChangeRingtoneService.class);
            changeRingtone.putExtra("what_to_change", 1);
            startService(changeRingtone);

            // reset interval
            SharedPreferences.Editor editor = otherPrefs.edit();
            // Kept apart from the ringtone timestamp so each type keeps its own interval even when
            // both share one alarm.
            editor.putLong("last_sms_change_timestamp", curentTimeMilis);
            editor.apply();

            Log.d(TAG, "changin SMS tone");
        } else {
            Log.d(TAG, "No need for change " + (curentTimeMilis - last_sms_change) + "/"
                    + changeIntervalMilis);
        }

    }

}
