/*
 * Exercises the song-cutting flow: the music page lists only music rows and filters by the toolbar
 * search, tapping a row opens EditRingtoneActivity with start and end bars, playback opens the
 * song at the start bar's byte offset, and saving writes the frames between the bars as a ringtone
 * file registered in MediaStore and added to a playlist. Robolectric's MediaPlayer, dialog and
 * toast shadows expose the results, and Host.waitFor polls until asynchronous loads finish.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.EditRingtoneActivity;
import com.gmail.at.stolea.ringtonesroulette.activity.MainActivity;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Browse the music, open a song to cut, play the part, save it. */
@RunWith(RobolectricTestRunner.class)
public class CutToneTest {

    private MainActivity main;
    private ListView music;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Uri songs = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Two music rows and one ringtone row; the music page is expected to list only the two
        // IS_MUSIC rows, so the wait below checks for 2.
        Host.addAudio(songs, "Hard rock.mp3", 40, MediaStore.Audio.AudioColumns.IS_MUSIC);
        Host.addAudio(songs, "Jazz.mp3", 10, MediaStore.Audio.AudioColumns.IS_MUSIC);
        Host.addAudio(songs, "Beep.mp3", 10, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        main = Robolectric.setupActivity(MainActivity.class);
        music = Host.page(main, 0);
        Host.waitFor(() -> music.getCount() == 2);
    }

    /**
     * Builds the row view for a position through the adapter and reads one TextView's text, so
     * list contents can be checked without a layout pass.
     */
    private String row(int position, int id) {
        return ((TextView) music.getAdapter().getView(position, null, music).findViewById(id))
                .getText().toString();
    }

    @Test
    public void listsMusicWithSizeAndDurationAndFiltersByName() {
        assertEquals("Hard rock.mp3", row(0, R.id.txtDisplayName));
        // The 40-frame song's row pins the size and duration formats; the two static calls check
        // them on fixed numbers, e.g. 75000 ms is 75 s, shown as 01:15.
        assertEquals("16.2 kB", row(0, R.id.txtSize));
        assertEquals("00:01", row(0, R.id.txtDuration));
        assertEquals("2.8 MB", MusicFragment.formatSize(3000000));
        assertEquals("01:15", MusicFragment.formatDuration(75000));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Setting the query without submitting is enough to narrow the list to the one matching
        // name.
        search.setQuery("rock", false);
        Host.waitFor(() -> music.getCount() == 1);
        assertEquals("Hard rock.mp3", row(0, R.id.txtDisplayName));
    }

    /** Opens the tapped song in the edit screen and waits until it is loaded. */
    private ActivityController<EditRingtoneActivity> openFirstSong() {
        // Robolectric records started activities instead of launching them, so the edit screen is
        // built from the recorded intent.
        shadowOf(music).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<EditRingtoneActivity> edit =
                Robolectric.buildActivity(EditRingtoneActivity.class, intent).setup();
        // The end bar's maximum reaching 40, the frame count passed to addAudio, marks the song as
        // loaded.
        Host.waitFor(() -> ((SeekBar) edit.get().findViewById(R.id.seekEndTime)).getMax() == 40);
        return edit;
    }

    @Test
    public void tappedSongLoadsWithBarsAtAQuarterAndHalfAndPlaysThePartBetween() {
        List<DataSource> played = new ArrayList<>();
        // Each file descriptor data source is recorded as song@ plus its offset, so the assertion
        // below can read which byte offset playback opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "song@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every prepared source reports a 2000 ms duration with no preparation delay, which
            // the playback bar's maximum must then match.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ActivityController<EditRingtoneActivity> edit = openFirstSong();
        EditRingtoneActivity activity = edit.get();
        assertEquals("Hard rock.mp3", activity.getTitle().toString());
        // With 40 frames the start bar begins at 10, a quarter, and the end bar at 20, half.
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.seekStartTime)).getProgress());
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekEndTime)).getProgress());

        ToggleButton toggle = activity.findViewById(R.id.togPlay);
        toggle.performClick();
        Host.waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        // Exactly one source is opened, starting at the start bar's 10 frames times
        // Host.FRAME_BYTES.
        assertEquals(Arrays.asList(DataSource.toDataSource("song@" + 10 * Host.FRAME_BYTES)), played);
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekPlayback)).getMax());
        edit.pause().stop().destroy();
    }

    @Test
    public void aPartThatFailsToOpenLeavesTheNextPartPlayable() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "song@" + offset);
        // Opening the part at the initial start bar, 10 frames in, fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("song@" + 10 * Host.FRAME_BYTES),
                new java.io.IOException("unreadable"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<EditRingtoneActivity> edit = openFirstSong();
        WorkerFragment worker = (WorkerFragment) edit.get().getSupportFragmentManager()
                .findFragmentByTag("worker_fragment");
        ToggleButton toggle = edit.get().findViewById(R.id.togPlay);
        toggle.performClick();
        // The worker's flag clearing shows the failed start has finished before the bar is moved.
        Host.waitFor(() -> !worker.mStartingPlayback);

        ((SeekBar) edit.get().findViewById(R.id.seekStartTime)).setProgress(5);
        // Start bar 5 gives an offset with no registered exception; the wait then requires the
        // first player created to reach STARTED, so the failure must not leave it unusable.
        toggle.performClick();
        toggle.performClick();
        Host.waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        edit.pause().stop().destroy();
    }

    @Test
    public void savesTheFramesBetweenTheBarsAsRingtoneIntoThePlaylist() throws Exception {
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_name", "Calls");
        playlist.put("ringtones_count", 0);
        playlist.put("playlist_type", PlaylistsFragment.TYPE_RINGTONE);
        // The playlist is inserted straight through the provider so the save dialog's spinner has
        // exactly one entry to offer.
        Uri playlistUri = main.getContentResolver().insert(RingtonesProvider.CONTENT_URI_PLAYLISTS, playlist);

        ActivityController<EditRingtoneActivity> edit = openFirstSong();
        assertTrue(shadowOf(edit.get()).clickMenuItem(R.id.item_save_ringtone));
        shadowOf(main.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editFileName)).setText("My tone");
        dialog.findViewById(R.id.chkAddToPlaylist).performClick();
        Spinner playlists = dialog.findViewById(R.id.spinPlaylistId);
        // The spinner's playlists arrive asynchronously after the box is checked, hence the wait
        // for one entry.
        Host.waitFor(() -> playlists.getCount() == 1);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Success, File saved".equals(ShadowToast.getTextOfLatestToast()));

        File saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "My tone.mp3");
        byte[] song = Host.mp3(40);
        // The file must hold exactly bytes 10 × FRAME_BYTES up to 20 × FRAME_BYTES of the source
        // song, the frames between the two bars.
        assertArrayEquals(Arrays.copyOfRange(song, 10 * Host.FRAME_BYTES, 20 * Host.FRAME_BYTES),
                Files.readAllBytes(saved.toPath()));
        Cursor media = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ? AND is_ringtone = 1", new String[]{saved.getPath()}, null);
        assertTrue(media.moveToFirst());
        Uri mediaUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.getString(0));
        Cursor songs = main.getContentResolver().query(RingtonesProvider.CONTENT_URI_PL_CONTENT,
                new String[]{"ringtone_uri", "ringtone_name", "order_in_playlist"},
                "playlist_id = " + playlistUri.getLastPathSegment(), null, null);
        assertTrue(songs.moveToFirst());
        assertEquals(1, songs.getCount());
        assertEquals(mediaUri.toString(), songs.getString(0));
        assertEquals("My tone", songs.getString(1));
        assertEquals(1, songs.getInt(2));
        Cursor count = main.getContentResolver().query(RingtonesProvider.CONTENT_URI_PLAYLISTS,
                new String[]{"ringtones_count"}, "_id = " + playlistUri.getLastPathSegment(), null, null);
        assertTrue(count.moveToFirst());
        // Adding the song also raises the playlist's stored count from 0 to 1.
        assertEquals(1, count.getInt(0));
        edit.pause().stop().destroy();
    }
}
