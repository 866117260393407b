/*
 * Drives SetUpRingtoneChangeService with a "mode" extra for the ringtone or an "sms_mode" extra
 * for the SMS tone, then checks the alarm it leaves and which receivers are enabled. It also
 * checks that an alarm, a call or a message then moves the default tone along the playlist.
 * Settings live in the default preferences, and the current tones, last change times and counters
 * live in "ringtones_prefs". Every started service is run right away through
 * Host.runStartedServices. Judging by the asserts, mode 0 uses a shared hourly alarm, SMS mode 1 a
 * daily one, mode 2 counts calls or messages, and -1 turns the schedule off.
 */
package com.gmail.at.stolea.ringtonesroulette.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;
import com.gmail.at.stolea.ringtonesroulette.receiver.CallStateChangedReceiver;
import com.gmail.at.stolea.ringtonesroulette.receiver.SmsReceiver;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Apply a schedule, then change the tones on time, on calls and on messages. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * One hour in milliseconds, used to age the last change times.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private SharedPreferences settings;
    private SharedPreferences state;
    private ShadowAlarmManager alarms;
    /**
     * Three internal ringtones, filled in setUp.
     */
    private final Uri[] songs = new Uri[3];

    @Before
    public void setUp() throws Exception {
        // Must come first, because addAudio inserts through the "media" authority that install
        // registers.
        Host.install();
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        state = app.getSharedPreferences("ringtones_prefs", 0);
        alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        for (int i = 0; i < songs.length; i++) {
            // Each song has two frames and is flagged as a ringtone on the internal volume.
            songs[i] = Host.addAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Tone " + i, 2,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE);
        }
    }

    /** A playlist of the songs, in order, its first song current. */
    private void usePlaylist(String type, String mode, String interval, Uri... playlistSongs) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", type);
        values.put("ringtones_count", playlistSongs.length);
        // The type column is 0 for "ringtone" and 1 for "sms".
        values.put("playlist_type", type.equals("ringtone") ? 0 : 1);
        // The new playlist's id is the last segment of the uri the provider returns.
        String id = app.getContentResolver().insert(RingtonesProvider.CONTENT_URI_PLAYLISTS, values)
                .getLastPathSegment();
        for (int i = 0; i < playlistSongs.length; i++) {
            values = new ContentValues();
            values.put("playlist_id", id);
            values.put("ringtone_uri", playlistSongs[i].toString());
            values.put("ringtone_name", "song " + i);
            // Songs are ordered from 1.
            values.put("order_in_playlist", i + 1);
            app.getContentResolver().insert(RingtonesProvider.CONTENT_URI_PL_CONTENT, values);
        }
        // The keys are built from the type, for example "pref_sms_playlist_id" and
        // "key_change_sms_mode".
        settings.edit().putString("pref_" + type + "_playlist_id", id)
                .putString("key_change_" + type + "_mode", mode)
                .putString("key_change_" + type + "_interval", interval).commit();
        state.edit().putString("curent_" + type + "_uri", playlistSongs[0].toString()).commit();
    }

    private void applySchedule(String extra, int mode) throws Exception {
        app.startService(new Intent(app, SetUpRingtoneChangeService.class).putExtra(extra, mode));
        // Runs the service synchronously, so its effects are visible on return.
        Host.runStartedServices();
    }

    private int enabled(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    private Uri current(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void appliesOneSharedAlarmOrTheCallReceiverAndUndoesOnlyItsOwn() throws Exception {
        applySchedule("mode", 0);
        applySchedule("sms_mode", 0);
        // Both tones on mode 0 share a single hourly alarm that starts TimePassedService.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(TimePassedService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Turning off the ringtone keeps the alarm, because the SMS schedule still uses it.
        applySchedule("mode", -1);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A stale call count of 4 must be reset to 0 when the call mode is applied.
        state.edit().putInt("interval_value", 4).commit();
        applySchedule("mode", 2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(CallStateChangedReceiver.class));
        assertEquals(0, state.getInt("interval_value", -1));

        applySchedule("sms_mode", -1);
        // The ringtone now counts calls, so turning off the SMS schedule leaves no alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
        applySchedule("mode", -1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(CallStateChangedReceiver.class));
        applySchedule("sms_mode", 1);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval);
    }

    @Test
    public void alarmChangesEachToneToItsNextSongOnlyOnceItsIntervalHasPassed() throws Exception {
        usePlaylist("ringtone", "0", "3", songs[0], songs[1]);
        usePlaylist("sms", "1", "2", songs[2], songs[0], songs[1]);
        // The current ringtone is the playlist's last song, so the next change wraps to songs[0].
        state.edit().putString("curent_ringtone_uri", songs[1].toString()).commit();
        applySchedule("mode", 0);
        long now = System.currentTimeMillis();

        // 2 h is under the 3 h ringtone interval and 47 h is under 2 days, so nothing changes and
        // both defaults stay null.
        state.edit().putLong("last_rt_change_timestamp", now - 2 * HOUR)
                .putLong("last_sms_change_timestamp", now - 47 * HOUR).commit();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Host.runStartedServices();
        assertEquals(null, current(RingtoneManager.TYPE_RINGTONE));
        assertEquals(null, current(RingtoneManager.TYPE_NOTIFICATION));

        // 4 h passes 3 h and 49 h passes 48 h, so both tones change.
        state.edit().putLong("last_rt_change_timestamp", now - 4 * HOUR)
                .putLong("last_sms_change_timestamp", now - 49 * HOUR).commit();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Host.runStartedServices();
        assertEquals(songs[0], current(RingtoneManager.TYPE_RINGTONE));
        assertEquals(songs[0].toString(), state.getString("curent_ringtone_uri", null));
        // The SMS tone moves from songs[2] to the next entry in its playlist, songs[0].
        assertEquals(songs[0], current(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(songs[0].toString(), state.getString("curent_sms_uri", null));
    }

    @Test
    public void everySecondCallChangesTheRingtoneAndRestartsTheCount() throws Exception {
        usePlaylist("ringtone", "2", "2", songs[0], songs[1], songs[2]);
        applySchedule("mode", 2);
        // Both calls run with the default unchanged; the second one reaches the interval of 2.
        for (int call = 1; call <= 2; call++) {
            assertEquals(null, current(RingtoneManager.TYPE_RINGTONE));
            call();
        }
        // The ringtone moves from the current songs[0] to songs[1], and the count restarts.
        assertEquals(songs[1], current(RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, state.getInt("interval_value", -1));

        // A count already past a lowered interval changes on the next call.
        state.edit().putInt("interval_value", 5).commit();
        call();
        assertEquals(songs[2], current(RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, state.getInt("interval_value", -1));
    }

    private void call() throws Exception {
        // One call is a RINGING broadcast followed by an IDLE one.
        for (String phoneState : new String[]{TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_IDLE}) {
            deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, phoneState));
        }
    }

    /** Sends the broadcast, then runs the services that its receiver starts. */
    private void deliver(Intent broadcast) throws Exception {
        app.sendBroadcast(broadcast);
        // Lets the receiver run on the main looper before the services it started are run.
        shadowOf(app.getMainLooper()).idle();
        Host.runStartedServices();
    }

    @Test
    public void everySecondMessageChangesTheSmsTone() throws Exception {
        usePlaylist("sms", "2", "2", songs[2], songs[1]);
        // With shuffle on, the next tone may be either song, so the assertion accepts both.
        settings.edit().putBoolean("pref_shuffle_sms", true).commit();
        applySchedule("sms_mode", 2);
        // The message-counting mode enables SmsReceiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(SmsReceiver.class));
        for (int message = 1; message <= 2; message++) {
            assertEquals(null, current(RingtoneManager.TYPE_NOTIFICATION));
            deliver(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        }
        Uri tone = current(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(true, tone.equals(songs[1]) || tone.equals(songs[2]));
        assertEquals(0, state.getInt("sms_interval_value", -1));

        // A count already past a lowered interval changes on the next message.
        state.edit().putInt("sms_interval_value", 5).commit();
        deliver(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // The count of 5 exceeds the interval of 2, so a single message resets it; the tone itself
        // is not checked because of shuffle.
        assertEquals(0, state.getInt("sms_interval_value", -1));
    }
}
