package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part, for the start class and the tests: a phone's media store and storage. */
public final class Host {

    /** Bytes of one MPEG-1 Layer III frame at 128 kbit/s and 44.1 kHz, without padding. */
    public static final int FRAME_BYTES = 417;

    private Host() {
    }

    /**
     * Registers the media store stand-in, mounts a storage with Ringtones/ and Notifications/, and
     * lets the host's MediaPlayer open any source (as one second of sound).
     */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).mkdirs();
    }

    /** An MP3 of the given number of frames; each frame's body bytes hold its index. */
    public static byte[] mp3(int frames) {
        byte[] data = new byte[frames * FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_BYTES;
            data[at] = (byte) 0xff;
            data[at + 1] = (byte) 0xfb;
            data[at + 2] = (byte) 0x90;
            java.util.Arrays.fill(data, at + 4, at + FRAME_BYTES, (byte) i);
        }
        return data;
    }

    /** Writes an MP3 of the given frames and adds it to the media store volume as given. */
    public static Uri addAudio(Uri volume, String name, int frames, String flag) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp3(frames));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.DURATION, frames * 26);
        values.put(flag, 1);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
    }

    /** Shows the launcher's page and returns the list of its fragment. */
    public static ListView page(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView()
                .findViewById(android.R.id.list);
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met: " + condition);
        }
    }

    /** Runs each started service, as the phone runs an IntentService: on its own, one intent. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        }
    }
}
