/*
 * Loads one audio track from the media store, plays a chosen frame range of it for the target
 * EditRingtoneFragment, and saves that range as a ringtone or notification file. The saved file is
 * registered with the media store and can be added to a playlist. onCreate starts a ReadMediaFile
 * task, which parses the track into csFile, and a worker thread running PlayMediaRunnable.
 * startPlaying turns frames into byte offsets and wakes the worker, which prepares the MediaPlayer
 * on that byte range and then writes the position to the seek bar about once a second. mThread is
 * both the lock and the wait/notify monitor for the shared flags and for the views bound in
 * onActivityCreated and cleared in onDetach.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;
import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Passes itself as the progress listener to CheapSoundFile.create while the track is parsed.
 */
public class WorkerFragment extends Fragment
    implements CheapSoundFile.ProgressListener {

  private static final String TAG = "MusicPlayerFragment";

  private MediaPlayer mPlayer;
  /**
   * Only ever set to STATE_IDLE in onCreate and STATE_END in destroyMediaPlayer; no other state is
   * assigned in this class.
   */
  private MediaState mMediaPlayerState;

  /**
   * Track length from the media store DURATION column, used as the playback bar's range once
   * loading succeeds; mSegmentDuration replaces that range when a segment is prepared.
   */
  int mSongDuration;
  int mSegmentDuration = 0;
  String mSongDisplayName;
  private TextView mTxtStartTime;
  private TextView mTxtEndTime;
  SeekBar mProgressBar;
  ToggleButton mButtonPlayPause;
  SeekBar mProgresStartTime;
  SeekBar mProgresEndTime;
  File mFile;
  /**
   * Frame count reported by CheapSoundFile; after loading, the start and end bars are placed at
   * 25% and 50% of it.
   */
  int mNumFrames;
  /**
   * True only between onActivityCreated and onDetach/onDestroy, which are exactly the periods when
   * the view fields below are non-null.
   */
  boolean mReady = false;
  /**
   * Set once in onDestroy; together with mReady being false it makes the worker loop exit.
   */
  boolean mQuiting = false;
  /**
   * Handshake flag: startPlaying sets it and the worker clears it after calling startPlayback.
   */
  boolean mStartingPlayback = false;
  boolean mIsPlaying = false;
  /**
   * Set by stopPlayback and cleared by startPlaying; the worker only reads it to log.
   */
  boolean mStopPlayback = false;
  private ReadMediaFile mReadMediaFile;
  private CheapSoundFile csFile;

  /**
   * Its stream and byte fields are written by startPlaying on the caller's thread, then read by
   * the worker after the notify.
   */
  private PlayMediaRunnable mPlayMediaRunnable = new PlayMediaRunnable();
  final Thread mThread = new Thread(mPlayMediaRunnable);


  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps onCreate to a single run across configuration changes, so
    // mThread is started only once; starting a Thread twice throws IllegalThreadStateException.
    setRetainInstance(true);
    mPlayer = new MediaPlayer();
    mMediaPlayerState = MediaState.STATE_IDLE;
    mReadMediaFile = new ReadMediaFile(getActivity().getContentResolver());
    // The target fragment must be an EditRingtoneFragment, or this cast throws; its song id picks
    // the track to load.
    long songId = ((EditRingtoneFragment) (getTargetFragment())).getSongId();
    mReadMediaFile.execute(songId);
    mThread.start();
    Log.d(TAG, "onCreate");
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // All views come from the target fragment's layout, so its view must already exist when this
    // runs.
    mProgressBar =
        (SeekBar) getTargetFragment().getView().findViewById(R.id.seekPlayback);
    mButtonPlayPause =
        (ToggleButton) getTargetFragment().getView().findViewById(R.id.togPlay);
    mProgresStartTime =
        (SeekBar) getTargetFragment().getView().findViewById(R.id.seekStartTime);
    mProgresEndTime =
        (SeekBar) getTargetFragment().getView().findViewById(R.id.seekEndTime);
    mTxtEndTime = (TextView) getTargetFragment().getView().findViewById(R.id.txtEndTime);
    mTxtStartTime = (TextView) getTargetFragment().getView().findViewById(R.id.txtStartTime);
    // Waking the worker lets it resume progress updates, and mReady lets a pending
    // ReadMediaFile.onPostExecute fill the views.
    synchronized (mThread) {
      mReady = true;
      mThread.notify();
    }
    Log.d(TAG, "onActivityCreated");
  }

  @Override public void onDestroy() {
    synchronized (mThread) {
      // Releasing under the lock keeps the worker from calling getCurrentPosition on a player that
      // is being nulled; after the notify, mReady false with mQuiting true makes the worker break
      // out of its loop.
      destroyMediaPlayer();
      mReady = false;
      mQuiting = true;
      mThread.notify();
    }
    super.onDestroy();
  }


  @Override public void onDetach() {
    synchronized (mThread) {
      // With mReady false, the worker's next pass skips the views and waits on mThread until
      // onActivityCreated binds new ones and notifies.
      mProgressBar = null;
      mButtonPlayPause = null;
      mProgresStartTime = null;
      mProgresEndTime = null;
      mTxtEndTime = null;
      mTxtStartTime = null;
      mReady = false;
      mThread.notify();
    }

    super.onDetach();
    Log.d(TAG, "onDetach");
  }

  public void restart() {

  }


  enum MediaState {
    /**
     * These are the states for the MediaPlayer
     */
    STATE_IDLE,
    STATE_INITIALIZED,
    STATE_PREPARING,
    STATE_PREPARED,
    STATE_STARTED,
    STATE_PAUSED,
    STATE_STOPED,
    STATE_PLAYBACK_COMPLETED,
    STATE_ERROR,
    STATE_END;
  }

  public void destroyMediaPlayer() {
    mPlayer.release();
    mMediaPlayerState = MediaState.STATE_END;
    mPlayer = null;
  }

  public MediaState getPlayerState() {
    return mMediaPlayerState;
  }

  /**
   * Acts only while mIsPlaying is set. stop followed by reset returns the player to idle, so
   * startPlayback can reuse it with a new data source. The notify ends the worker's one-second
   * wait so it moves to an untimed wait. Also reached from the completion listener.
   */
  public void stopPlayback() {
    if (mIsPlaying) {
      synchronized (mThread) {
        mIsPlaying = false;
        mStopPlayback = true;
        mPlayer.stop();
        mPlayer.reset();
        mThread.notify();
        mButtonPlayPause.setChecked(false);
      }
    }
  }


  /**
   * function for starting the MediaPlayer
   *
   * @param startFrame first frame of the segment to play
   * @param endFrame frame at which the segment ends
   */
  public void startPlaying(int startFrame, int endFrame) {
    if (!mIsPlaying) {
      // Frame numbers become byte offsets in the source file; for offsets 4000 and 16000 the
      // player is later given 12000 bytes starting at byte 4000.
      int startByte = csFile.getSeekableFrameOffset(startFrame);
      int endByte = csFile.getSeekableFrameOffset(endFrame);
      try {
        // The stream is opened here and closed in startPlayback after setDataSource; if the file
        // is missing, the worker is never woken.
        mPlayMediaRunnable.subsetInputStream = new FileInputStream(mFile);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return;
      }
      mPlayMediaRunnable.startByte = startByte;
      mPlayMediaRunnable.endByte = endByte;
      // The runnable's fields are set before this block, so the worker sees them when the notify
      // wakes it.
      synchronized (mThread) {
        mStartingPlayback = true;
        mStopPlayback = false;
        mThread.notify();
      }
      Log.d(TAG, "Starting playback");
    } else {
      Log.d(TAG, "Already Playing...");
    }
  }


  /**
   * Runs on the worker thread while it holds the mThread lock. On any exception it returns before
   * mIsPlaying is set, so the worker then goes back to waiting.
   */
  protected void startPlayback(FileInputStream subsetInputStream, int startByte, int endByte) {
    mPlayer.reset();
    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      mPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
      // The player holds its own copy of the descriptor once setDataSource returns.
      subsetInputStream.close();
      mPlayer.prepare();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      return;
    } catch (IllegalStateException e) {
      e.printStackTrace();
      return;
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    // The listener is set again on every start; when the segment ends, stopPlayback resets the
    // player and unchecks the toggle.
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        Log.d(TAG, "playbackCompleted");
      }
    });
    // The bar's range becomes the prepared segment's duration in milliseconds, the same scale the
    // worker uses when it writes getCurrentPosition to the bar.
    mSegmentDuration = mPlayer.getDuration();
    mProgressBar.setMax(mSegmentDuration);
    // Set before start so the worker's next pass under the lock begins writing progress.
    mIsPlaying = true;
    mPlayer.start();
  }


  /**
   * Progress is a position in milliseconds within the prepared segment; the call is ignored when
   * nothing is playing.
   */
  public void seekTo(int progress) {
    if (mIsPlaying) {
      mPlayer.seekTo(progress);
      Log.d(TAG, "Seek to 20k " + progress);
    }

  }

  /**
   * An AsyncTask instance can execute only once, so a new task is made unless the current one is
   * still pending.
   */
  public void readMediaFile(long songId) {
    // A PENDING task exists only right after it is constructed; the task started in onCreate has
    // already run, so any later call builds a new one.
    if (mReadMediaFile == null || mReadMediaFile.getStatus() != AsyncTask.Status.PENDING) {
      mReadMediaFile = new ReadMediaFile(getActivity().getContentResolver());
    }
    mReadMediaFile.execute(songId);
  }


  public void saveFile(String pFilePath, int pStartFrame, int pEndFrame,
                       String pName, long pType, long pPlaylistId, boolean pAddToPlaylist) {

    // Checked here so the user gets a message right away; doInBackground checks again before it
    // writes.
    if (canReadAndWrite()) {
      new SaveRingtoneTask(getActivity().getContentResolver(),
          pFilePath, pStartFrame, pEndFrame, pName, pType, pPlaylistId,
          pAddToPlaylist).execute();
    } else {
      Toast.makeText(getActivity(), "Can't read and/or write to External Storage",
          Toast.LENGTH_SHORT).show();
    }

  }


  /**
   * Returns true only for MEDIA_MOUNTED; a read-only mount and every other state give false.
   */
  private boolean canReadAndWrite() {
    /* Checks if external storage is available for reading and writing */
    String state = Environment.getExternalStorageState();
    boolean mExternalStorageWriteable = false;
    boolean mExternalStorageAvailable = false;

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else {
      if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        mExternalStorageAvailable = true;
        mExternalStorageWriteable = false;
      } else {
        mExternalStorageAvailable = mExternalStorageWriteable = false;
      }
    }

    return mExternalStorageAvailable && mExternalStorageWriteable;
  }

  /**
   * Save ringTone to database
   */
  private class SaveRingtoneTask extends AsyncTask<Void, Void, String>
      implements CheapSoundFile.ProgressListener {

    /**
     * Holds copies of the save parameters. The cut is written from the outer csFile, so a track
     * must already be loaded (see isFileLoaded).
     */
    int mStartFrame;
    int mEndFrame;
    ContentResolver cr;
    String mFileName;
    String mName;
    long mType;
    boolean mAddToPlaylist;
    long mPlaylistId;

    public SaveRingtoneTask(ContentResolver cr, String pFileName,
                            int pStartFrame, int pEndFrame, String pName, long pType,
                            long pPlaylistId, boolean pAddToPlaylist) {
      this.cr = cr;
      mFileName = pFileName;
      mStartFrame = pStartFrame;
      mEndFrame = pEndFrame;
      mName = pName;
      mType = pType;
      mPlaylistId = pPlaylistId;
      mAddToPlaylist = pAddToPlaylist;
      Log.d(TAG, "Filename " + mFileName
      );
      Log.d(TAG, "StartFrame " + mStartFrame
      );
      Log.d(TAG, "End frame " + mEndFrame
      );
      Log.d(TAG, "Name " + mName + "\n"
      );
      Log.d(TAG, "Type " + mType
      );
      Log.d(TAG, "PlaylistID " + mPlaylistId
      );
      Log.d(TAG, "Add to pl " + mAddToPlaylist
      );
    }


    @Override protected String doInBackground(Void... params) {
      String message = null;
      Cursor c;

      String insertResultUri;
      if (canReadAndWrite()) {
        File outFile = getOutputFile(mFileName, mType, mName, mStartFrame, mEndFrame);
        if (outFile != null) {
          Log.d(TAG, "outFile " + outFile.getAbsolutePath());


          try {
            // Writes mEndFrame - mStartFrame frames starting at mStartFrame; for example, frames
            // 250 to 500 write 250 frames.
            csFile.WriteFile(outFile, mStartFrame,
                mEndFrame - mStartFrame);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
            // The media store date columns are in seconds, hence the division of the millisecond
            // clock by 1000.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.SIZE, outFile.length());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, mName);
            values.put(MediaStore.MediaColumns.TITLE, mName);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 0);

            // TYPE_RINGTONE marks a ringtone and any other value marks a notification. getOutputFile has
            // already returned null for types other than TYPE_RINGTONE and TYPE_SMS.
            if (mType == RingtonesPlaylistFragment.TYPE_RINGTONE) {
              values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            } else {
              values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
            }

            Uri result = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (result != null) {
              Log.d(TAG, "Inserted to MEdiaProvider " + result.toString());
            } else {
              Log.d(TAG, "Error! inserting to media provider");
            }

            // Playlist rows are added only when the media store insert returned a Uri, since that
            // Uri string is what the playlist row stores.
            if (mAddToPlaylist && result != null) {
              // Computed before the insert, so a playlist that already has 3 items gives the new
              // row order 4.
              int oredInPlaylist = getOrder(cr, mPlaylistId);
              insertResultUri = result.toString();
              values = new ContentValues();
              values.put("playlist_id", mPlaylistId);
              values.put("ringtone_uri", insertResultUri);
              values.put("ringtone_name", mName);
              values.put("order_in_playlist", oredInPlaylist);
              result = cr
                  .insert(RingtonesProvider.CONTENT_URI_PL_CONTENT, values);
              Log.d(TAG, "Inserted to playlist " + result.toString());

              int count = 0;
              // Recounts the playlist's rows after the insert and stores the total on the playlist
              // row; if the cursor is empty, the count stays 0.
              c = cr.query(RingtonesProvider.CONTENT_URI_PL_CONTENT,
                  new String[] { "_id" }, "playlist_id = " + mPlaylistId, null, null);
              if (c.moveToFirst()) {
                count = c.getCount();
              }

              c.close();
              values = new ContentValues();
              values.put("ringtones_count", count);
              cr.update(RingtonesProvider.CONTENT_URI_PLAYLISTS, values, "_id = " + mPlaylistId,
                  null);
            }
            // The message string is handed to onPostExecute, which shows it as a toast on the UI
            // thread.
            message = "Success, File saved";


          } catch (IOException e) {
            message = "IO Error";
            e.printStackTrace();
          }
        } else {
          message = "Can't create output file";
        }
      } else {
        message = "Error! Can't Read or Write External Storage";
      }
      return message;
    }

    @Override protected void onPostExecute(String result) {
      super.onPostExecute(result);
      Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
    }


    /**
     *
     * @param cr content resolver used for the query
     * @param pPlaylistId id of a playlist whose next item number is needed
     * @return the order in which to insert next item
     */
    private int getOrder(ContentResolver cr, long pPlaylistId) {
      // COUNT(_id) gives a single row with the playlist's current item count; if no row comes
      // back, the order stays 1.
      Cursor c;
      c = cr
          .query(RingtonesProvider.CONTENT_URI_PL_CONTENT, new String[] { "COUNT(_id)" },
              "playlist_id = " + pPlaylistId, null, null);
      int order = 1;
      if (c.moveToFirst()) {
        order = c.getInt(0) + 1;
      }
      c.close();
      return order;
    }

    /**
     * Returns null for types other than TYPE_RINGTONE and TYPE_SMS, which go to the public
     * Ringtones and Notifications folders. A given name gets ".mp3" appended if it lacks it.
     * Otherwise the name is built from pFileName without its last four characters plus the frame
     * range, so pFileName needs at least four characters.
     */
    private File getOutputFile(String pFileName, long pType, String pName, int pStartFrame,
                               int pEndFrame) {

      String basePath;

      File outFile = null;
      String name;
      if (pType == RingtonesPlaylistFragment.TYPE_RINGTONE) {
        basePath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_RINGTONES).getAbsolutePath();
      } else if (pType == RingtonesPlaylistFragment.TYPE_SMS) {
        basePath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();

      } else {
        return outFile;
      }

      if (basePath != null) {
        if (pName != null) {
          name = pName;
          if (!name.endsWith(".mp3")) {
            name = name + ".mp3";
          }
        } else {
          // For example, "song.mp3" with frames 250 and 500 gives "song250_500.mp3".
          name = pFileName.substring(0, pFileName.length() - 4);
          name += pStartFrame;
          name += "_";
          name += pEndFrame;
          name += ".mp3";

        }
        Log.d(TAG, "Base path " + basePath
        );
        Log.d(TAG, "Name " + name
        );
        outFile = new File(basePath + "/" + name);
      }
      return outFile;
    }


    /**
     * Returns true while the fraction is below 1.0 and false from 1.0 upward.
     */
    @Override public boolean reportProgress(double fractionComplete) {

      if (fractionComplete < 1.0) {
        return true;
      } else {
        return false;
      }
    }
  }


  @Override public boolean reportProgress(double fractionComplete) {

    if (fractionComplete < 1.0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * doInBackground reports its outcome as a status code: 0 for success or no matching row, 1 for
   * an IO error, 2 for a missing file and 3 for unwritable storage. onPostExecute turns codes 1 to
   * 3 into toast messages.
   */
  public class ReadMediaFile extends AsyncTask<Long, Void, Integer> {

    private ContentResolver cr;

    public ReadMediaFile(ContentResolver cr) {
      this.cr = cr;
    }

    /**
     * Disables the editor UI while loading; the UI is enabled again only when a successful load
     * reaches updateUi(true).
     */
    @Override protected void onPreExecute() {
      super.onPreExecute();
      ((EditRingtoneFragment) (getTargetFragment())).updateUi(false);

    }

    @Override protected Integer doInBackground(Long... params) {
      Cursor c;
      Integer status = 0;
      // Storage is checked first so that an unmounted or read-only volume reports code 3 without
      // querying.
      if (!canReadAndWrite()) {
        status = 3;
        return status;
      }
      // Selects the single row whose _ID is the given song id; if there is no row, status stays 0
      // and csFile keeps its previous value.
      c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          new String[] {
              MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
              MediaStore.Audio.Media.SIZE,
              MediaStore.Audio.Media.DURATION
          }, MediaStore.Audio.Media._ID
          + " = " + params[0], null, null);
      if (c.moveToFirst()) {
        String name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
        mSongDuration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
        mSongDisplayName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
        mFile = new File(name);

        try {
          // create may return null, so mNumFrames is set only when a file object is returned; with
          // null, onPostExecute skips all view updates.
          csFile = CheapSoundFile.create(mFile.getAbsolutePath(), WorkerFragment.this);
          if (csFile != null) {
            Log.d(TAG, "Duration " + csFile.getNumFrames());
            mNumFrames = csFile.getNumFrames();
          }
        } catch (FileNotFoundException e) {
          Log.d(TAG, "File Not Found");
          e.printStackTrace();
          c.close();
          return 2;
        } catch (IOException e) {
          Log.d(TAG, "IO Exception");
          e.printStackTrace();
          c.close();
          return 1;
        }
        Log.d(TAG, "Moved to first " + name);
      }

      if (c != null) {
        c.close();
      }

      return status;
    }

    @Override protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      // A result of 0 with no parsed file updates nothing and shows no message.
      if (result == 0) {
        if (csFile != null) {
          // If the views are not yet bound, a quitting fragment returns without touching the UI,
          // and otherwise this waits up to 500 ms and returns if they are still unbound; the
          // EditRingtoneFragment of the next activity then sets up the loaded file.
          if (mReady == false) {
            if (mQuiting) {
              return;
            } else {
              synchronized (this) {
                try {
                  wait(500);
                } catch (InterruptedException e) {
                }
              }
              if (!mReady) {
                return;
              }
            }
          }
          getActivity().setTitle(mSongDisplayName);
          mTxtStartTime.setText("00:00");
          // The end label shows the frame count rather than a time.
          int maxFrames = csFile.getNumFrames();
          ((EditRingtoneFragment) (getTargetFragment())).setNumFrames(csFile.getNumFrames());
          mTxtEndTime.setText("" + maxFrames);
          mProgresStartTime.setMax(maxFrames);
          mProgresEndTime.setMax(maxFrames);

          mProgressBar.setMax(mSongDuration);

          // For 1000 frames, the start bar goes to 250 and the end bar to 500.
          mProgresStartTime.setProgress((int) (mNumFrames * 0.25f));
          mProgresEndTime.setProgress((int) (mNumFrames * .5f));

          ((EditRingtoneFragment) (getTargetFragment())).updateUi(true);

        }
      } else {
        // A code outside 1 to 3 leaves errorId at -1, and no toast is shown.
        int errorId = -1;
        if (result == 1) {
          errorId = R.string.error_io;
        } else if (result == 2) {
          errorId = R.string.error_file_not_found;
        } else if (result == 3) {
          errorId = R.string.error_media_storage_not_writable;
        }
        if (errorId != -1) {
          Toast.makeText(getActivity(), errorId, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Each pass of the loop first starts any requested playback, then exits if quitting, then either
   * updates progress and waits up to one second or waits untimed until notified.
   */
  private class PlayMediaRunnable implements Runnable {

    FileInputStream subsetInputStream;
    int startByte;
    int endByte;

    @Override public void run() {
      while (true) {


        // Read without the lock; the worker only sees it after startPlaying's notify wakes it, or
        // on its next pass.
        if (mStartingPlayback) {
          // Under the mThread lock, onDetach cannot null mProgressBar while the part is prepared.
          synchronized (mThread) {
            startPlayback(subsetInputStream, startByte, endByte);
            mStartingPlayback = false;
          }
          Log.d(TAG, "startingPlayback!");
        }

        // The loop ends only here, once onDestroy has cleared mReady and set mQuiting.
        if (!mReady) {
          if (mQuiting) {
            break;
          } else {
            synchronized (this) {
            }
          }

        }
        // The mThread lock keeps onDetach and onDestroy from nulling the views or the player
        // between the mReady check and their use; waiting releases it, and each of their notify
        // calls ends the wait.
        synchronized (mThread) {
          if (mIsPlaying && mReady) {
            mProgressBar.setProgress(mPlayer.getCurrentPosition());
            Log.d(TAG, "progress " + mPlayer.getCurrentPosition());
            try {
              // The timed wait spaces the progress updates about one second apart, and any notify,
              // such as from stopPlayback, ends the wait sooner.
              mThread.wait(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

          } else if (!mStartingPlayback && !mQuiting) {
            if (mStopPlayback) {
              Log.d(TAG, "Pausing the thread");
            }
            try {
              mThread.wait();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }

        }
      }

    }
  }

  /**
   * True once ReadMediaFile has parsed a track; startPlaying and the save task both read csFile.
   */
  public boolean isFileLoaded() {
    return csFile != null;
  }
}
