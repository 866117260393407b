/*
 * Drives a ringtone playlist's details screen: songs are added one at a time through the system
 * ringtone picker and in bulk through a select-all dialog, then removed and moved with the list's
 * multi-choice action mode. After every step the shown songs' order_in_playlist values must run 1,
 * 2, 3 without gaps, and the playlist's stored ringtones_count must equal the number of songs.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.MainActivity;
import com.gmail.at.stolea.ringtonesroulette.activity.PlaylistDetailsActivity;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Add, remove and reorder the songs of a playlist from its details screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailsTest {

    private PlaylistDetailsActivity details;
    private long playlistId;
    private ListView list;

    /** "name:order" of each song the screen shows, and the playlist's stored count. */
    private List<String> songs() {
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            songs.add(c.getString(c.getColumnIndex("ringtone_name")) + ":"
                    + c.getInt(c.getColumnIndex("order_in_playlist")));
        }
        // The count is read from the provider, not the list, so it checks the stored
        // ringtones_count column.
        Cursor c = details.getContentResolver().query(RingtonesProvider.CONTENT_URI_PLAYLISTS,
                new String[]{"ringtones_count"}, "_id = " + playlistId, null, null);
        c.moveToFirst();
        songs.add("count " + c.getInt(0));
        c.close();
        return songs;
    }

    private void waitForSongs(String... expected) {
        List<String> songs = new ArrayList<>(List.of(expected));
        // The expected count is the number of expected songs, so any step that leaves
        // ringtones_count stale makes the wait time out.
        songs.add("count " + expected.length);
        Host.waitFor(() -> songs().equals(songs));
    }

    private void act(int itemId, int... rows) {
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        // The list keeps its action mode and multi-choice callback in private fields, read here by
        // reflection so menu items can be clicked directly.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // The menu's second item must be visible only when exactly one row is checked.
        assertEquals(rows.length == 1, mode.getMenu().getItem(1).isVisible());
        AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        actions.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        // Finishing the mode and clearing choices resets the selection so the next call starts
        // with nothing checked.
        mode.finish();
        list.clearChoices();
    }

    @Test
    public void addsThroughPickerAndDialogThenRemovesAndReordersKeepingOrders() throws Exception {
        Host.install();
        Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        // Three ringtones and one notification sound; the bulk dialog is expected to offer only
        // the three ringtones.
        Host.addAudio(internal, "Ring A", 2, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        Host.addAudio(internal, "Ring B", 2, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        Uri ringC = Host.addAudio(internal, "Ring C", 2, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        Host.addAudio(internal, "Bell", 2, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ContentValues values = new ContentValues();
        values.put("playlist_name", "Calls");
        values.put("ringtones_count", 0);
        values.put("playlist_type", PlaylistsFragment.TYPE_RINGTONE);
        main.getContentResolver().insert(RingtonesProvider.CONTENT_URI_PLAYLISTS, values);
        ListView playlists = Host.page(main, 1);
        Host.waitFor(() -> playlists.getCount() == 1);
        // The playlists list's row id is the playlist's _id, used later to read its stored count.
        playlistId = playlists.getItemIdAtPosition(0);
        shadowOf(playlists).performItemClick(0);
        details = Robolectric.buildActivity(PlaylistDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertTrue(shadowOf(details).clickMenuItem(R.id.item_add_ringtone));
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER,
                shadowOf(details).getNextStartedActivityForResult().intent.getAction());
        details.findViewById(R.id.btnAddRingtone).performClick();
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // Feeding the picker result back adds Ring C as the first song.
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringC));
        list = ((PlaylistDetailsFragment) details.getSupportFragmentManager()
                .findFragmentById(R.id.fragment1)).getListView();
        waitForSongs("Ring C:1");

        assertTrue(shadowOf(details).clickMenuItem(R.id.item_add_ringtones));
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvRingtones)).getCount() == 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.chkSelectAll)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Select-all appends all three after the existing song, so Ring C appears twice, with
        // orders 1 and 4.
        waitForSongs("Ring C:1", "Ring A:2", "Ring B:3", "Ring C:4");

        act(R.id.item_remove_ringtone, 0);
        // Removing row 0 renumbers the rest from 1.
        waitForSongs("Ring A:1", "Ring B:2", "Ring C:3");
        act(R.id.item_move_up, 2);
        // Moving row 2 up swaps Ring C and Ring B along with their orders.
        waitForSongs("Ring A:1", "Ring C:2", "Ring B:3");
        act(R.id.item_move_down, 0);
        // Moving row 0 down swaps Ring A with Ring C.
        waitForSongs("Ring C:1", "Ring A:2", "Ring B:3");
        act(R.id.item_remove_ringtone, 0, 2);
        // Removing rows 0 and 2 together leaves Ring A, renumbered to 1.
        waitForSongs("Ring A:1");
    }
}
