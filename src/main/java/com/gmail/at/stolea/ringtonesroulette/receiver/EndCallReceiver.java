/*
 * Waits, once registered, for the phone to return to idle, then starts NewCallService to count the
 * finished call and removes itself.
 */
package com.gmail.at.stolea.ringtonesroulette.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.service.NewCallService;

public class EndCallReceiver extends BroadcastReceiver {

    private static final String TAG = "EndCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String phoneState = intent.getStringExtra("state");
        if (phoneState.compareTo(TelephonyManager.EXTRA_STATE_IDLE) == 0) {
            Intent currentIntent = new Intent(context, NewCallService.class);
            context.startService(currentIntent);
            // Unregistering here makes each instance fire only once; non-idle states such as
            // off-hook leave it registered.
            context.getApplicationContext().unregisterReceiver(this);
        }
        Log.d(TAG, "onHandle intent " + phoneState);
    }
}
