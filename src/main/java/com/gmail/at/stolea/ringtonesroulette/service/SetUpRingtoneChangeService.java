/*
 * Schedules or tears down automatic ringtone and SMS-tone changes, each by its own mode: -1 off, 0
 * hourly, 1 daily, 2 on each incoming call or SMS. onHandleIntent takes the modes to apply from
 * the intent extras, or from the settings when neither extra is present. Each setup first cancels
 * whatever the stored mode says is active. It then enables a manifest receiver or schedules a
 * repeating AlarmManager alarm that starts TimePassedService. The active modes and last-change
 * timestamps are kept in the "ringtones_prefs" file, and cancelAlarmSmart decides what to tear
 * down from those stored modes. When both types want the same hourly or daily rate, only one alarm
 * is scheduled and it serves both.
 */
package com.gmail.at.stolea.ringtonesroulette.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.receiver.CallStateChangedReceiver;
import com.gmail.at.stolea.ringtonesroulette.receiver.SmsReceiver;

public class SetUpRingtoneChangeService extends IntentService {

    private static final String TAG = "SetUpRingtoneChangeService";
    /**
     * Separate request codes give the hourly and daily alarms distinct PendingIntents, so both can
     * be scheduled at once and each cancelled alone; the create methods must keep using the same
     * code for a cancel to match.
     */
    private static final int REQUEST_CODE_DAILY = 13;
    private static final int REQUEST_CODE_HOURLY = 15;
    /**
     * TYPE_RINGTONE and TYPE_SMS pick which stored mode and timestamp the shared helpers touch;
     * they are not the -1 to 2 modes.
     */
    private static final int TYPE_RINGTONE = 0;
    private static final int TYPE_SMS = 1;

    /**
     * Runtime state: the active modes under type_alarm_set and type_sms_alarm_set and the
     * last-change timestamps.
     */
    private SharedPreferences otherPrefs;
    /**
     * The user's settings, read only when the intent carries no mode extra.
     */
    SharedPreferences sharedPreferences;

    public SetUpRingtoneChangeService() {
        super("SetUpRingtoneChangeService");
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both stores are opened before any intent is handled, since onHandleIntent runs only
        // after onCreate.
        otherPrefs = getSharedPreferences("ringtones_prefs", MODE_PRIVATE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // -5 marks an absent extra and is kept distinct from -1, which is a real mode meaning off.
        int mode = intent.getIntExtra("mode", -5);
        int smsMode = intent.getIntExtra("sms_mode", -5);

        if (mode == -5 && smsMode == -5)
        {
            // no mode given: read both modes from the settings

            mode = Integer.parseInt(sharedPreferences.getString("key_change_ringtone_mode", "-1"));
            // Settings hold the modes as strings; a missing key becomes -1, so that type is only
            // cancelled.
            smsMode = Integer.parseInt(sharedPreferences.getString("key_change_sms_mode", "-1"));

            // Ringtone goes first, so runSmsSetUp compares against the ringtone mode just stored
            // and can share its alarm.
            runRtSetUp(mode);
            runSmsSetUp(smsMode);

            Log.d(TAG, "Default set up " + mode + " sms mode " + smsMode);

        } else if (mode == -5)
        {
            // set up only sms alarm
            runSmsSetUp(smsMode);

            Log.d(TAG, "SMS setup");

        } else if (smsMode == -5)
        {
            // set up only ringtone alarm
            runRtSetUp(mode);

            Log.d(TAG, "RT setup");

        } else
        {
            // both modes given
            Log.d(TAG, "WTF");

        }


        Log.d(TAG, "onHandleIntent mode: " + mode + " smsMode " + smsMode);
        Log.d(TAG, "onHandleIntent setMode: " + getAlarmMode() + " setSmsMode " + getSmsAlarmMode());

    }


    private void runRtSetUp(int mode) {
        // Clearing the current ringtone setup first means switching from hourly to on-call leaves
        // no stray alarm; an alarm the SMS side still uses is kept by cancelAlarmSmart.
        cancelAlarmSmart(TYPE_RINGTONE);

        if (mode != -1) {
            /** other modes than disabled */
        /* first, check if the user enabled 'On incoming call' */

            if (mode == 2) {
                /** handle the call receiver */
                setCallReceiver();

            } else {
                /* then it's the alarm manager */

                int curentSmsMode = getSmsAlarmMode();

                /* check if the user didn't already set the same alarm on SMS */
                if (mode != curentSmsMode) {
                    // A mode other than 0, 1 or 2 schedules nothing here.
                    if (mode == 0) {
                        setUpHourlyAlarm(TYPE_RINGTONE);
                    } else if (mode == 1) {
                        setUpDailyAlarm(TYPE_RINGTONE);
                    }
                } else {
                    // The SMS alarm serves both: the stored mode tells cancelAlarmSmart so.
                    updateAlarmMode(mode);
                }
            }
        }

    }

    private void runSmsSetUp(int smsMode) {

        cancelAlarmSmart(TYPE_SMS);

        /** SMS ringtone change */
        if (smsMode != -1) {

            // Mode 2 is handled before the sharing check because each type has its own receiver,
            // so receivers are never shared.
            if (smsMode == 2) {
                /** handle the sms receiver */
                setSmsReceiver();

            } else {
        /* We are now setting the SMS ringtone change */

                int curentMode = getAlarmMode();

                /* check if the user didn't already set the same alarm on the ringtone */
                if (smsMode != curentMode) {
                    if (smsMode == 0) {
                        setUpHourlyAlarm(TYPE_SMS);
                    } else if (smsMode == 1) {
                        setUpDailyAlarm(TYPE_SMS);
                    }

                    /* else nothig to do it's already set */
                } else {
                    // The ringtone alarm already fires at this rate and TimePassedService checks
                    // both types on each run, so only the mode is recorded; ringtone 1 and SMS 1
                    // leave one daily alarm.
                    updateSmsAlarmMode(smsMode);
                }
            }// end else
        }
    }



    /** Methods of creating the alarm manager */

    private PendingIntent createDailyAlarmIntent() {

        /** create intent to start TimePassedService daily **/
        Intent startDailyAlarmIntent = new Intent(getApplicationContext(), TimePassedService.class);
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms.
        startDailyAlarmIntent.putExtra("time_passed", 24 * 60 * 60L * 1000L);
        // FLAG_UPDATE_CURRENT with the fixed request code yields a PendingIntent equal to any
        // earlier one, which is what lets deactivateDailyAlarm cancel the alarm scheduled before.
        PendingIntent pendingDailyIntent = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_DAILY,
                startDailyAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingDailyIntent;

    }

    private PendingIntent createHourlyAlarmIntent() {

        /** create intent to start TimePassedService hourly **/
        Intent startHourlyAlarmIntent = new Intent(getApplicationContext(), TimePassedService.class);
        // One hour is 60 * 60 * 1000 = 3,600,000 ms.
        startHourlyAlarmIntent.putExtra("time_passed", 60 * 60L * 1000L);
        PendingIntent pendingHourlyIntent = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_HOURLY,
                startHourlyAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingHourlyIntent;
    }

    private void setUpHourlyAlarm(int type){
        PendingIntent pendingIntent = createHourlyAlarmIntent();

        // The mode is stored after scheduling, so a later cancelAlarmSmart finds 0 and cancels the
        // hourly PendingIntent.
        setUpAlarm(pendingIntent, AlarmManager.INTERVAL_HOUR, type);

        if (type == TYPE_RINGTONE) {
            updateAlarmMode(0);
        } else {
            updateSmsAlarmMode(0);
        }
    }

    private void setUpDailyAlarm(int type){
        PendingIntent pendingIntent = createDailyAlarmIntent();

        setUpAlarm(pendingIntent, AlarmManager.INTERVAL_DAY, type);

        if (type == TYPE_RINGTONE) {
            updateAlarmMode(1);
        } else {
            updateSmsAlarmMode(1);
        }
    }

    private void setCallReceiver() {
        // This is the same "ringtones_prefs" file as otherPrefs; interval_value is reset to 0
        // before the receiver is enabled.
        SharedPreferences prefs = getSharedPreferences("ringtones_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interval_value", 0);
        editor.apply();

        // Enabling the manifest component turns the receiver on without registering it at runtime;
        // DONT_KILL_APP keeps the process from being killed by the change.
        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), CallStateChangedReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    /* update type_alarm_set to on incoming call */
        editor.putInt("type_alarm_set", 2);
        // Storing mode 2 is what makes cancelAlarmSmart disable this receiver on the next change.
        editor.apply();

        Log.d(TAG, "CallReceiverRegistered");
    }

    private void setSmsReceiver() {
        SharedPreferences prefs = getSharedPreferences("ringtones_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This restarts the per-message count that SmsReceivedService increments and compares with
        // key_change_sms_interval.
        editor.putInt("sms_interval_value", 0);
        editor.apply();

        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), SmsReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        /* update type_sms_alarm_set to on incoming SMS */
        editor.putInt("type_sms_alarm_set", 2);
        editor.apply();

        Log.d(TAG, "SMSReceiverRegistered");

    }

    private void setUpAlarm(PendingIntent intent, long interval, int type){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first run comes one interval from now, then one every interval, and RTC_WAKEUP wakes
        // the device for it. Setting the same PendingIntent again replaces the earlier alarm
        // instead of adding a second one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, intent);

        // Stamping the current time makes TimePassedService measure elapsed time from this
        // scheduling moment rather than from an older change.
        updateLastChange(type);

        Log.d(TAG, "Alarm set " + alarmManager.toString());
    }

    private boolean deactivateCallReceiver() {
        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), CallStateChangedReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Log.d(TAG, "CallReceiver deactivated");
        return true;
    }

    private boolean deactivateSmsReceiver() {
        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), SmsReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        Log.d(TAG, "SMSReceiver deactivated");
        return true;

    }


    /**
     * Cancels what this type's stored mode says is active and stores -1. An hourly or daily alarm
     * is left running, with this type's stored mode unchanged, when the other type's stored mode
     * is the same, because that alarm serves both.
     */
    private void cancelAlarmSmart(int type){
        int curentRtAlarm = getAlarmMode();
        int curentSmsAlarm = getSmsAlarmMode();

        /** cancel Ringtone alarm CheckedState */
        if (type == TYPE_RINGTONE) {
                /** the Ringtone alarm are going to be canceled */

            if (curentRtAlarm != -1) {
                    /** if there is an active alarm to be canceled */

                if (curentRtAlarm == 2) {
                        /** remove `call receiver` */
                    deactivateCallReceiver();
                    updateAlarmMode(-1);


                } else {
                        /** there is an active HOURLY or a DAILY alarm to be canceled
                         * first, check if the SMS mode depends on this alarm
                         * */

                    if (curentRtAlarm != curentSmsAlarm){

                        if (curentRtAlarm == 0) {
                            deactivateHourlyAlarm(TYPE_RINGTONE);

                        } else {
                            // Any active mode other than 0 and 2 is treated as daily here.
                            deactivateDailyAlarm(TYPE_RINGTONE);
                        }
                    } else {
                        Log.d(TAG, "Rt alarm = SMS alarm");
                    }

                }
            }

        }
            /** cancel Sms alarm CheckedState */
        else if (type == TYPE_SMS ){

            if(curentSmsAlarm != -1) {
                /** check if there is an active alarm to be canceled */

                if(curentSmsAlarm == 2){
                    /** remove `sms receiver` */
                    deactivateSmsReceiver();
                    updateSmsAlarmMode(-1);


                } else {
                    if (curentRtAlarm != curentSmsAlarm){

                        if (curentSmsAlarm == 0) {
                            deactivateHourlyAlarm(TYPE_SMS);
                        } else {
                            deactivateDailyAlarm(TYPE_SMS);
                        }

                    } else {
                        Log.d(TAG, "Rt alarm = SMS alarm");
                    }
                }
            }
        }
    }


    /**
     * Methods for removing an alarm manager alarm
     * */

    private void deactivateDailyAlarm(int type){
        // Rebuilding the intent with the same request code gives a PendingIntent equal to the
        // scheduled one, which AlarmManager.cancel needs in order to match it.
        PendingIntent pendingIntent = createDailyAlarmIntent();
        deactivateAlarm(pendingIntent);

        if (type == TYPE_RINGTONE) {
            updateAlarmMode(-1);
        } else {
            updateSmsAlarmMode(-1);
        }

    }

    private void deactivateHourlyAlarm(int type){
        PendingIntent pendingIntent = createHourlyAlarmIntent();
        deactivateAlarm(pendingIntent);

        if (type == TYPE_RINGTONE) {
            updateAlarmMode(-1);
        } else {
            updateSmsAlarmMode(-1);
        }
    }

    private void deactivateAlarm(PendingIntent intent){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(intent);
        Log.d(TAG, "Alarm deactivated");
    }

    /**
     * apply updates the in-memory preferences at once, so getAlarmMode sees the new mode
     * immediately even though the disk write is asynchronous.
     */
    private void updateAlarmMode(int alarmMode){
        SharedPreferences.Editor editor = otherPrefs.edit();
        editor.putInt("type_alarm_set", alarmMode);
        editor.apply();

        Log.d(TAG, "newAlarmMode " + alarmMode);
    }

    private int getAlarmMode(){

        // -1, which is also the off mode, is returned when nothing has been stored yet.
        int alarmMode = otherPrefs.getInt(
                "type_alarm_set", -1);

        return alarmMode;
    }

    private void updateSmsAlarmMode(int alarmMode){
        SharedPreferences.Editor editor = otherPrefs.edit();
        editor.putInt("type_sms_alarm_set", alarmMode);
        editor.apply();

        Log.d(TAG, "newAlarmMode " + alarmMode);
    }

    private int getSmsAlarmMode(){

        int alarmMode = otherPrefs.getInt(
                "type_sms_alarm_set", -1);

        return alarmMode;
    }

    private void updateLastChange(int type){

        // get current time
        long lastChange = System.currentTimeMillis();

        // save it
        SharedPreferences.Editor editor = otherPrefs.edit();

        // A type other than TYPE_RINGTONE or TYPE_SMS stores no timestamp.
        if (type == TYPE_RINGTONE){
            editor.putLong("last_rt_change_timestamp", lastChange);
        } else if (type == TYPE_SMS) {
            editor.putLong("last_sms_change_timestamp", lastChange);
        }

        editor.apply();

        Log.d(TAG, "lst change: " + lastChange);

    }
}
