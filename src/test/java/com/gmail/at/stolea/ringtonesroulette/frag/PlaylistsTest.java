/*
 * Checks the playlist pages of MainActivity: creating playlists on the ringtone and SMS pages,
 * renaming, duplicating with songs copied, deleting with songs removed, and the use-as-playlist
 * dialog that stores settings and the first song and starts SetUpRingtoneChangeService. Rows the
 * flow under test does not create are inserted straight through RingtonesProvider, helpers click
 * through dialogs and row popup menus, and Host.waitFor absorbs the asynchronous reloads after
 * each provider change.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.MainActivity;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;
import com.gmail.at.stolea.ringtonesroulette.service.SetUpRingtoneChangeService;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Manage the playlists of both tabs and use one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Host.install();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Page 1 is the ringtone playlists list and page 2 the SMS playlists list.
     */
    private ListView page(int page) {
        return Host.page(main, page);
    }

    private static List<String> column(ListView list, String column) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            // getColumnIndexOrThrow fails the test on a missing column instead of reading index
            // -1.
            values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    private AlertDialog dialog() {
        // The looper is idled first so a dialog whose showing is still queued is on screen before
        // it is fetched.
        shadowOf(main.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void name(String name) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void option(ListView list, int row, int itemId) {
        // The row's option button opens a popup menu; its click listener is then called directly
        // with the chosen item rather than tapping the popup.
        list.getChildAt(row).findViewById(R.id.imgBtnOption).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        popup.dismiss();
    }

    private long playlist(String name, int type, String... songs) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        // Set to match the songs inserted below, since this helper writes both tables itself.
        values.put("ringtones_count", songs.length);
        values.put("playlist_type", type);
        long id = Long.parseLong(main.getContentResolver()
                .insert(RingtonesProvider.CONTENT_URI_PLAYLISTS, values).getLastPathSegment());
        for (int i = 0; i < songs.length; i++) {
            values = new ContentValues();
            values.put("playlist_id", id);
            values.put("ringtone_uri", "content://media/internal/audio/media/" + songs[i]);
            values.put("ringtone_name", songs[i]);
            // Orders start at 1, matching how the app numbers songs.
            values.put("order_in_playlist", i + 1);
            main.getContentResolver().insert(RingtonesProvider.CONTENT_URI_PL_CONTENT, values);
        }
        return id;
    }

    private List<String> songs(long playlistId) {
        List<String> names = new ArrayList<>();
        Cursor c = main.getContentResolver().query(RingtonesProvider.CONTENT_URI_PL_CONTENT,
                new String[]{"ringtone_name"}, "playlist_id = " + playlistId, null, "order_in_playlist");
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void createsRenamesDuplicatesAndDeletesPlaylistsOfEachTab() {
        ListView ringtones = page(1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.item_new_playlist));
        name("Morning");
        // The list reloads asynchronously after the provider notifies, hence waiting for the
        // count.
        Host.waitFor(() -> ringtones.getCount() == 1);

        ListView sms = page(2);
        ((View) sms.getParent()).findViewById(android.R.id.empty).performClick();
        name("Texts");
        Host.waitFor(() -> sms.getCount() == 1);
        assertEquals(List.of("Texts"), column(sms, "playlist_name"));
        assertEquals(List.of("Morning"), column(page(1), "playlist_name"));
        assertEquals(List.of("0"), column(ringtones, "ringtones_count"));

        long evening = playlist("Evening", PlaylistsFragment.TYPE_RINGTONE, "b", "a");
        Host.waitFor(() -> ringtones.getCount() == 2);
        option(ringtones, 1, R.id.item_rename_playlist);
        name("Night");
        Host.waitFor(() -> column(ringtones, "playlist_name").contains("Night"));

        // Duplicating row 1 appends Copy of Night with the same songs in the same order and the
        // same count.
        option(ringtones, 1, R.id.item_duplicate_playlist);
        Host.waitFor(() -> ringtones.getCount() == 3);
        assertEquals(List.of("Morning", "Night", "Copy of Night"), column(ringtones, "playlist_name"));
        long copy = ringtones.getItemIdAtPosition(2);
        assertEquals(List.of("b", "a"), songs(copy));
        assertEquals("2", column(ringtones, "ringtones_count").get(2));

        option(ringtones, 1, R.id.item_delete_playlist);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> ringtones.getCount() == 2);
        assertEquals(List.of("Morning", "Copy of Night"), column(ringtones, "playlist_name"));
        // Deleting a playlist removes its songs too, while the copy's songs, stored as separate
        // rows, remain.
        assertEquals(List.of(), songs(evening));
        assertEquals(List.of("b", "a"), songs(copy));
    }

    private void usePlaylist(int page, int row, int mode) {
        ListView list = page(page);
        // The target row must be loaded before its option button can be clicked.
        Host.waitFor(() -> list.getCount() > row);
        option(list, row, R.id.item_use_as_playlist);
        AlertDialog dialog = dialog();
        ((CheckBox) dialog.findViewById(R.id.chkShufflePlaylist)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinChangeMode)).setSelection(mode);
        ((NumberPicker) dialog.findViewById(R.id.npChangeValue)).setValue(3);
        // The dialog has been set to shuffle, the given change mode and an interval of 3 before
        // confirming.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void useAsPlaylistSavesSettingsAndFirstSongAndAppliesTheSchedule() {
        playlist("Other", PlaylistsFragment.TYPE_RINGTONE, "x", "y");
        long ringtonePlaylist = playlist("Calls", PlaylistsFragment.TYPE_RINGTONE, "c1", "c2");
        long smsPlaylist = playlist("Texts", PlaylistsFragment.TYPE_SMS, "s1", "s2");
        playlist("Empty", PlaylistsFragment.TYPE_SMS);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main);
        SharedPreferences state = main.getSharedPreferences("ringtones_prefs", 0);

        // Row 1 of the ringtone page is Calls; mode 1 and interval 3 are stored as strings, and
        // the current song is c1, the first by order, even with shuffle on.
        usePlaylist(1, 1, 1);
        assertEquals(String.valueOf(ringtonePlaylist), settings.getString("pref_ringtone_playlist_id", null));
        assertTrue(settings.getBoolean("pref_shuffle_ringtone", false));
        assertEquals("1", settings.getString("key_change_ringtone_mode", null));
        assertEquals("3", settings.getString("key_change_ringtone_interval", null));
        assertEquals("content://media/internal/audio/media/c1", state.getString("curent_ringtone_uri", null));
        Intent setUp = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(SetUpRingtoneChangeService.class.getName(), setUp.getComponent().getClassName());
        // -5 as the default tells a missing extra apart from any mode value.
        assertEquals(1, setUp.getIntExtra("mode", -5));

        usePlaylist(2, 1, 2);
        // Row 1 of the SMS page is Empty, which has no songs: no SMS playlist id is saved and no
        // service is started.
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
        assertFalse(settings.contains("pref_sms_playlist_id"));


        usePlaylist(2, 0, 2);
        assertEquals(String.valueOf(smsPlaylist), settings.getString("pref_sms_playlist_id", null));
        assertEquals("2", settings.getString("key_change_sms_mode", null));
        assertEquals("content://media/internal/audio/media/s1", state.getString("curent_sms_uri", null));
        // The SMS choice passes its mode under sms_mode rather than mode.
        assertEquals(2, shadowOf(main.getApplication()).getNextStartedService().getIntExtra("sms_mode", -5));
    }
}
