package com.gmail.at.stolea.ringtonesroulette.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.service.SmsReceivedService;

/**
 * Enabled by SetUpRingtoneChangeService for "every N messages": each received SMS is counted by
 * SmsReceivedService.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SmsReceivedService.class));
        Log.d(TAG, "onReceive");
    }
}
