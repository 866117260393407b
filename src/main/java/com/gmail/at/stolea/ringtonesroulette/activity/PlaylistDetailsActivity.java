/*
 * Shows the playlist details screen under the shared toolbar and forwards the add-ringtone button
 * to the details fragment in its layout.
 */
package com.gmail.at.stolea.ringtonesroulette.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.gmail.at.stolea.ringtonesroulette.BaseActivity;
import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.frag.PlaylistDetailsFragment;

public class PlaylistDetailsActivity extends BaseActivity {

    private static final String TAG = "PlaylistDetailsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        Toolbar actionbarToolbar = getActionBarToolbar();
        setSupportActionBar(actionbarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Click handler wired from the layout through its View parameter; it finds the fragment at
     * R.id.fragment1 and asks it to open the add-ringtone dialog.
     */
    public void addRingtone(View v) {
        PlaylistDetailsFragment frag =
                (PlaylistDetailsFragment) getSupportFragmentManager().
                        findFragmentById(R.id.fragment1);
        // If the layout holds no fragment under that id, the click only logs.
        if (frag != null) {
            frag.addRingtoneDialog();
        }
        Log.d(TAG, "onClick");
    }

}
