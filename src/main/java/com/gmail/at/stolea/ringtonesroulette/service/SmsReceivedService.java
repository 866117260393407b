package com.gmail.at.stolea.ringtonesroulette.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Counts received SMS and asks ChangeRingtoneService to change the SMS tone (what_to_change 1)
 * every Nth message, with N taken from key_change_sms_interval.
 */
public class SmsReceivedService extends IntentService {

    private static final String TAG = "NewSMSService";
    private SharedPreferences prefsSettings;
    private SharedPreferences otherPrefs;

    public SmsReceivedService() {
        super("NewSMSService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefsSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        otherPrefs = getSharedPreferences("ringtones_prefs", MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    /* this is called every time a SMS is received */

        int interval = otherPrefs.getInt("sms_interval_value", 0);

        interval++;

        int change_interval = Integer.parseInt(prefsSettings.getString("key_change_sms_interval", "-1"));

        // With N = 3 the stored count goes 1, 2, 3, triggers, then resets to 0; a count already past
        // a lowered N triggers on the next message. With -1 it never triggers and keeps counting.
        if (change_interval != -1 && interval >= change_interval) {
            Intent changeRT = new Intent(this, ChangeRingtoneService.class);
            changeRT.putExtra("what_to_change", 1);
            startService(changeRT);

            Log.d(TAG, "Changing SMS " + interval + "/" + change_interval);

            interval = 0;
        } else {
            Log.d(TAG, "No SMS change necesary " + interval + "/" + change_interval);
        }

        SharedPreferences.Editor otherEditor = otherPrefs.edit();
        otherEditor.putInt("sms_interval_value", interval);
        otherEditor.apply();

        Log.d(TAG, "onHandleIntent");
    }
}
