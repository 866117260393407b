/*
 * Holds a MediaPlayer in a retained fragment, paired with a looping thread gated by flags.
 * Lifecycle callbacks set mReady and mQuiting while holding mThread's monitor and then notify; the
 * loop parks in wait() while not ready and exits only when it is not ready and quitting, which
 * onDestroy sets after releasing the player.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class MediaPlayerFragment extends Fragment {

    private static final String TAG = "MediaPlayerFragment";

    private MediaPlayer mPlayer;

    boolean mReady = false;
    boolean mQuiting = false;
    boolean mIsPlaying = false;

    final Thread mThread = new Thread(new MediaPlayerRunnable());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the player across activity recreation, so onCreate runs
        // only once per retained instance.
        setRetainInstance(true);
        mPlayer = new MediaPlayer();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        synchronized (mThread) {
            mReady = true;
            mThread.notify();
        }
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onDestroy() {
        synchronized(mThread) {
            // Force shuting down the MediaPlayer
            destroyMediaPlayer();
            mReady = false;
            mQuiting = true;
            mThread.notify();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        synchronized(mThread) {
            mReady = false;
            // Detaching clears mReady but not mQuiting, so the loop idles rather than exits.
            mThread.notify();
        }
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    private void destroyMediaPlayer() {
        if(mPlayer != null) {
            mPlayer.release();
            // Nulling the field makes a second call a no-op instead of a second release.
            mPlayer = null;
        }
        Log.d(TAG, "MediaPlayer destroyed");
    }

    private class MediaPlayerRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                if (!mReady) {
                    if (mQuiting) {
                        break;
                    }

                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "interupted exception!");
                        }
                    }
                }

                Log.d(TAG, "looping....");
            }
        }
    }
}
