/*
 * Builds the launcher screen: the layout's toolbar becomes the action bar, a ViewPager shows one
 * page per entry of the pages string array, and the options menu opens SettingsActivity. The
 * adapter maps position 0 to MusicFragment, 1 to RingtonesPlaylistFragment and every later
 * position to SmsPlaylistFragment, while page count and titles come from the array.
 */
package com.gmail.at.stolea.ringtonesroulette.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.gmail.at.stolea.ringtonesroulette.BaseActivity;
import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.frag.MusicFragment;
import com.gmail.at.stolea.ringtonesroulette.frag.RingtonesPlaylistFragment;
import com.gmail.at.stolea.ringtonesroulette.frag.SmsPlaylistFragment;

/**
 * Launcher: the music list, the ringtone playlists and the SMS playlists as pages, and Settings
 * in the menu.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The layout must be set first, because getActionBarToolbar looks the toolbar up among the
        // content views.
        setSupportActionBar(getActionBarToolbar());

        final String[] titles = getResources().getStringArray(R.array.pages);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the page's fragment is not already in the
        // fragment manager, so each page's fragment is created once rather than on every swipe.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new MusicFragment();
                } else if (position == 1) {
                    return new RingtonesPlaylistFragment();
                }
                return new SmsPlaylistFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            // Returning true consumes the click; any other item falls through to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
