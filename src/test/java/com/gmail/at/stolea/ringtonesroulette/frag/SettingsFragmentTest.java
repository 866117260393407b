/*
 * Checks that the settings screen shows each playlist inserted through RingtonesProvider in the
 * ringtone list or the SMS list, according to its type. Each list starts with "None", whose value
 * is "-1". The test then changes each mode and playlist preference and expects one start of
 * SetUpRingtoneChangeService per change, carrying the matching extra, while each summary follows
 * the chosen entry. The playlists are inserted before the activity is set up.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.ListPreference;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.SettingsActivity;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;
import com.gmail.at.stolea.ringtonesroulette.service.SetUpRingtoneChangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Settings screen lists playlists by type and re-applies the schedule on a change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Inserts a playlist row with no ringtones; the type decides which of the two lists it belongs
     * to.
     */
    private static void playlist(String name, int type) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        values.put("ringtones_count", 0);
        values.put("playlist_type", type);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(RingtonesProvider.CONTENT_URI_PLAYLISTS, values);
    }

    /**
     * Takes the next queued service start from the activity's shadow, so each call consumes one
     * start and the next call sees the following one. If no service was started, the intent is
     * null and getComponent throws, which fails the test.
     */
    private static Intent nextSetUp(SettingsActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(SetUpRingtoneChangeService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsPlaylistsByTypeAndReappliesTheScheduleOnChange() {
        playlist("Calls", PlaylistsFragment.TYPE_RINGTONE);
        playlist("Texts", PlaylistsFragment.TYPE_SMS);
        playlist("Party", PlaylistsFragment.TYPE_RINGTONE);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.settings_container);
        ListPreference ringtones = (ListPreference) settings.findPreference("pref_ringtone_playlist_id");
        ListPreference sms = (ListPreference) settings.findPreference("pref_sms_playlist_id");
        ListPreference ringtoneMode = (ListPreference) settings.findPreference("key_change_ringtone_mode");
        ListPreference smsMode = (ListPreference) settings.findPreference("key_change_sms_mode");
        assertArrayEquals(new CharSequence[]{"None", "Calls", "Party"}, ringtones.getEntries());
        // The values are the row ids as strings: Calls got 1, Texts 2 and Party 3, in insertion
        // order.
        assertArrayEquals(new CharSequence[]{"-1", "1", "3"}, ringtones.getEntryValues());
        assertArrayEquals(new CharSequence[]{"None", "Texts"}, sms.getEntries());
        assertEquals("None", ringtones.getSummary().toString());

        ringtoneMode.setValue("1");
        // The default -5 is none of the asserted values, so a missing extra fails the assertion.
        assertEquals(1, nextSetUp(activity).getIntExtra("mode", -5));
        assertEquals("Every N days", ringtoneMode.getSummary().toString());
        smsMode.setValue("2");
        assertEquals(2, nextSetUp(activity).getIntExtra("sms_mode", -5));
        assertEquals("Every N messages", smsMode.getSummary().toString());

        sms.setValue("2");
        // A playlist change starts the service without the mode extra.
        assertFalse(nextSetUp(activity).hasExtra("sms_mode"));
        assertEquals("Texts", sms.getSummary().toString());
        ringtones.setValue("3");
        assertEquals("Party", ringtones.getSummary().toString());
        assertFalse(nextSetUp(activity).hasExtra("mode"));
        ringtones.setValue("-1");
        // Choosing "None" sends the mode extra as -1.
        assertEquals(-1, nextSetUp(activity).getIntExtra("mode", -5));
    }
}
