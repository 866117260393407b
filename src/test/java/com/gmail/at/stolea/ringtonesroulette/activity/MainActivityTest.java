/*
 * Starts MainActivity under Robolectric and checks that the toolbar is the action bar with the app
 * title, that the three pages hold the music, ringtone playlist and SMS playlist fragments under
 * their titles, and that the settings menu item launches SettingsActivity, which then hosts
 * SettingsFragment.
 */
package com.gmail.at.stolea.ringtonesroulette.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.frag.MusicFragment;
import com.gmail.at.stolea.ringtonesroulette.frag.RingtonesPlaylistFragment;
import com.gmail.at.stolea.ringtonesroulette.frag.SettingsFragment;
import com.gmail.at.stolea.ringtonesroulette.frag.SmsPlaylistFragment;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsToolbarThreeListsAndReachesSettings() {
        Host.install();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Ringtones Roulette", toolbar.getTitle().toString());

        ViewPager pager = activity.findViewById(R.id.pager);
        Class<?>[] pages = {MusicFragment.class, RingtonesPlaylistFragment.class, SmsPlaylistFragment.class};
        String[] titles = {"Music", "Ringtones", "SMS"};
        for (int i = 0; i < pages.length; i++) {
            // Selecting each page without animation and idling the main looper lets the pager
            // create that page's fragment before it is looked up.
            pager.setCurrentItem(i, false);
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            // The tag follows FragmentPagerAdapter's naming scheme, android:switcher: plus pager
            // id and position, which is how the adapter itself finds existing pages.
            assertTrue(pages[i].isInstance(activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i)));
        }

        assertTrue(toolbar.getMenu().findItem(R.id.item_settings).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_settings));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The recorded intent is replayed into a real SettingsActivity; its fragment sits in the
        // framework fragment manager, not the support one, because SettingsFragment is a framework
        // PreferenceFragment.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertNotNull(settings.getFragmentManager().findFragmentById(R.id.settings_container));
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.settings_container)
                instanceof SettingsFragment);
    }
}
