package com.gmail.at.stolea.ringtonesroulette;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's activities: each layout holds a Toolbar, which the activity installs itself
 * as its support action bar.
 */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar getActionBarToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

}
