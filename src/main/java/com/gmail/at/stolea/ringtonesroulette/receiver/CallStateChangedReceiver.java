/*
 * Reacts to phone-state broadcasts: when the phone starts ringing it registers a fresh
 * EndCallReceiver, which then waits for the call to end.
 */
package com.gmail.at.stolea.ringtonesroulette.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateChangedReceiver extends BroadcastReceiver{

    private static final String TAG = "CallStateChangedReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent) {
        String phoneState = intent.getStringExtra("state");
        if (phoneState.compareTo(TelephonyManager.EXTRA_STATE_RINGING) == 0){
            EndCallReceiver currentReceiver = new EndCallReceiver();
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // Registered on the application context so the listener outlives this onReceive call;
            // every ringing broadcast adds another registration.
            context.getApplicationContext().registerReceiver(currentReceiver, filter);
        }
        Log.d(TAG, "onReceive " + phoneState);
	}
	
}
