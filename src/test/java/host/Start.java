/*
 * Launches the app inside Robolectric from a plain main method and prints what the launcher screen
 * shows. It first installs Host and adds one 400-frame music file to the external volume. It then
 * prints the toolbar title, the rows of each pager page (or the empty view's text when a list has
 * no items) and the toolbar's menu titles. The process exits with 0 when start() passes and 1
 * otherwise.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.activity.MainActivity;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: registers the stand-ins, launches the launcher
 * activity with the real manifest and resources, and prints what each page of its screen shows.
 * Not a test: the test command does not run it (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner build the Android environment that
        // start() needs.
        Result result = new JUnitCore().run(Start.class);
        // Each failure's stack trace goes to standard error before the exit.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void start() throws Exception {
        Host.install();
        Host.addAudio(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "Example song.mp3", 400, android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            ListView list = Host.page(activity, page);
            // Waits 200 ms and drains the main looper again, so that work posted meanwhile reaches
            // the list before its rows are printed.
            Thread.sleep(200);
            shadowOf(activity.getMainLooper()).idle();
            System.out.println("Page: " + pager.getAdapter().getPageTitle(page));
            // Only the child views the list currently holds are printed, not every adapter item.
            for (int row = 0; row < list.getChildCount(); row++) {
                System.out.println("  " + texts(list.getChildAt(row)));
            }
            android.view.View empty = ((android.view.View) list.getParent()).findViewById(android.R.id.empty);
            // The empty text is printed only when the adapter has no items and the list's parent
            // holds an empty view.
            if (list.getCount() == 0 && empty != null) {
                System.out.println("  " + ((TextView) empty).getText());
            }
        }
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            System.out.println("Menu: " + toolbar.getMenu().getItem(i).getTitle());
        }
    }

    /**
     * A TextView gives its own text, and a ViewGroup joins its children's non-empty texts with " |
     * ", so a row holding "A" and "B" prints "A | B". Any other view gives an empty string.
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    line.append(line.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
