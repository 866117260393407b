/*
 * Shows the ringtone editing screen: it inflates the edit layout and installs the base activity's
 * toolbar as the action bar, with an up arrow.
 */
package com.gmail.at.stolea.ringtonesroulette.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.gmail.at.stolea.ringtonesroulette.BaseActivity;
import com.gmail.at.stolea.ringtonesroulette.R;

public class EditRingtoneActivity extends BaseActivity {

    private static final String TAG = "EditRingtoneActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ringtone);

        Toolbar actionbarToolbar = getActionBarToolbar();
        setSupportActionBar(actionbarToolbar);
        // getSupportActionBar returns this toolbar only because setSupportActionBar ran just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
