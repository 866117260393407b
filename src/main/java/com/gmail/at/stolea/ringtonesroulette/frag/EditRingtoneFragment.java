/*
 * Trims a song into a ringtone. Loading, playback and saving live in a WorkerFragment kept under a
 * fixed tag; this fragment finds or adds it in onActivityCreated, makes itself its target, and
 * reads its frame count, duration, file and name. A spinner shows until the worker reports the
 * file loaded; then two frame-based seek bars pick the start and end and a third scrubs playback.
 * The save menu item opens SaveFileDialog aimed at this fragment, and saveRingtoneToFile forwards
 * the dialog's choices to the worker.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gmail.at.stolea.ringtonesroulette.R;
import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;

public class EditRingtoneFragment extends Fragment implements CheapSoundFile.ProgressListener {

    public static final String EXTRA_SONG_ID = "com.example.ringtonecutter.fragment.EXTRA_SONG_ID";

    private static final String TAG_WORKER_FRAGMENT = "worker_fragment";

	private static final String TAG = "EditRingtoneFragment";

	private static final int REQUEST_CODE = 0;

	private long songId;

	private TextView txtStartTime, txtEndTime, txtDuration;

	private SeekBar seekStartTime, seekEndTime, seekProgress;

	private ToggleButton toglePlayPause;

	private ProgressBar progresLoadFile;

	private CheapSoundFile csFile;

	private int mNumFrames;

    private File mFile;

    private WorkerFragment mWorkerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// -1 marks a launch intent that carries no song id.
		songId = getActivity().getIntent().getLongExtra(EXTRA_SONG_ID, -1);

		Log.d(TAG, "onCreate songId: " + songId);

	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getFragmentManager();

        // Looking the worker up by tag first lets a recreated fragment reuse the existing worker
        // instead of adding a second one.
        mWorkerFragment = (WorkerFragment) fm.findFragmentByTag(TAG_WORKER_FRAGMENT);
        if (mWorkerFragment == null) {
            mWorkerFragment = new WorkerFragment();
            // Setting this fragment as target lets the worker call back into it.
            mWorkerFragment.setTargetFragment(this, REQUEST_CODE);
            fm.beginTransaction().add(mWorkerFragment, TAG_WORKER_FRAGMENT)
                    .commit();
        }
        // This runs after onCreateView, so the views that updateUi touches already exist.
        updateUi(mWorkerFragment.isFileLoaded());
        if(mWorkerFragment.isFileLoaded()) {
            setUpProgress();
        }
    }

    private void setUpProgress() {
        // The start and end bars range over frames, so their progress values are frame indices;
        // the playback bar ranges over mSegmentDuration.
        seekStartTime.setMax(mWorkerFragment.mNumFrames);
        seekEndTime.setMax(mWorkerFragment.mNumFrames);
        seekProgress.setMax(mWorkerFragment.mSegmentDuration);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_edit_ringtone, container,
				false);

		txtStartTime = (TextView) v.findViewById(R.id.txtStartTime);
		txtEndTime = (TextView) v.findViewById(R.id.txtEndTime);
        seekStartTime = (SeekBar) v.findViewById(R.id.seekStartTime);
		seekEndTime = (SeekBar) v.findViewById(R.id.seekEndTime);
		txtDuration = (TextView) v.findViewById(R.id.txtCurentTime);
		seekProgress = (SeekBar) v.findViewById(R.id.seekPlayback);
		toglePlayPause = (ToggleButton) v.findViewById(R.id.togPlay);
		progresLoadFile = (ProgressBar) v.findViewById(R.id.progressLoadSong);

		setSeekBarListeners();
		setButtonListener();

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_ringtone, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.item_save_ringtone:
			saveRingtone();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void saveRingtone() {
        // Saving is refused with a toast until the worker reports the file loaded.
        if(mWorkerFragment.isFileLoaded()) {
            int startFrame = seekStartTime.getProgress();
            int endFrame = seekEndTime.getProgress();
            SaveFileDialog saveFile = SaveFileDialog.newInstance(
                               mWorkerFragment.mFile.getAbsolutePath(),
                               startFrame, endFrame,
                               mWorkerFragment.mSongDisplayName);
            // The dialog gets this fragment as its target, which is how it can reach
            // saveRingtoneToFile.
            saveFile.setTargetFragment(this, 55);
            saveFile.show(getFragmentManager(), "save_file_dialog");
        } else {
            Toast.makeText(getActivity(), "Error opening ringtone!",
                    Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public boolean reportProgress(double fractionComplete) {
		boolean keepReporting;
		// Returns true while fractionComplete is below 1 and false once it reaches 1, logging only
		// that final value.
		if (fractionComplete < 1) {
			keepReporting = true;
		} else {
            Log.d(TAG, "fractionComplete " + fractionComplete);
			keepReporting = false;
		}
		return keepReporting;
	}

	private void setSeekBarListeners() {
		seekStartTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Converts a frame index to the song's time scale as duration * progress /
				// numFrames in float; with duration 30000, 1000 frames and progress 250, the label
				// gets 7500.
				txtStartTime.setText(MusicFragment
						.formatDuration((int) ((float) mWorkerFragment.mSongDuration
										* (float) progress / mWorkerFragment.mNumFrames)));

				// Only user drags push the other bar, so that bar's programmatic change arrives
				// with fromUser false and does not push back.
				if (fromUser) {
					if (seekBar.getProgress() > seekEndTime.getProgress()) {
						// Dragging start past end sets end to start plus 500 frames, e.g. start
						// 800 over end 700 sets end to 1300; SeekBar clamps the value to its max.
						seekEndTime.setProgress(seekBar.getProgress() + 500);
					}
				}
			}
		});

		seekEndTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				txtEndTime.setText(MusicFragment
						.formatDuration((int) ((float) mWorkerFragment.mSongDuration * progress
								/ mWorkerFragment.mNumFrames)));

				if (fromUser) {
					if (seekBar.getProgress() < seekStartTime.getProgress()) {
						// Mirrors the start bar: dragging end below start sets start to end minus
						// 500 frames, and SeekBar clamps that at 0.
						seekStartTime.setProgress(seekBar.getProgress() - 500);
					}
				}
			}
		});

		seekProgress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek waits until the user releases the bar, so the worker gets one
                        // seek per drag rather than one per progress step.
                        mWorkerFragment.seekTo(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						if (fromUser) {
							Log.d(TAG, "seek from user " + progress);
						}
						// The playback bar's progress goes to formatDuration unchanged, so it is
						// already in duration units, not frames.
						txtDuration
								.setText(MusicFragment.formatDuration(progress));
					}
				});

	}

	private void setButtonListener() {
		toglePlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already holds the new state after the click; checked plays the range
				// between the two bar positions, unchecked stops.
				if (toglePlayPause.isChecked()) {
                    mWorkerFragment.startPlaying(seekStartTime.getProgress(),
                            seekEndTime.getProgress());
					Log.d(TAG, "Checked");
				} else {
                    mWorkerFragment.stopPlayback();
					Log.d(TAG, "notChecked");
				}
			}
		});

	}

    public void saveRingtoneToFile(String pFileName, int pStartFrame, int pEndFrame,
                                   String pName, long pType, long pPlaylistId,
                                   boolean pAddToPlaylist) {
        mWorkerFragment.saveFile(pFileName, pStartFrame, pEndFrame, pName, pType,
                pPlaylistId, pAddToPlaylist);
    }

	protected void updateUi(boolean loadDone) {
		// The load spinner and the editing controls are shown exclusively: one set visible, the
		// other invisible.
		if (loadDone) {
			txtStartTime.setVisibility(View.VISIBLE);
			txtEndTime.setVisibility(View.VISIBLE);
			txtDuration.setVisibility(View.VISIBLE);
			seekStartTime.setVisibility(View.VISIBLE);
			seekEndTime.setVisibility(View.VISIBLE);
			seekProgress.setVisibility(View.VISIBLE);
			toglePlayPause.setVisibility(View.VISIBLE);
			progresLoadFile.setVisibility(View.INVISIBLE);
		} else {
			txtStartTime.setVisibility(View.INVISIBLE);
			txtEndTime.setVisibility(View.INVISIBLE);
			txtDuration.setVisibility(View.INVISIBLE);
			seekStartTime.setVisibility(View.INVISIBLE);
			seekEndTime.setVisibility(View.INVISIBLE);
			seekProgress.setVisibility(View.INVISIBLE);
			toglePlayPause.setVisibility(View.INVISIBLE);
			progresLoadFile.setVisibility(View.VISIBLE);
		}
	}

	public long getSongId() {
		return songId;
	}

	/**
	 * Stores the count in this fragment's own field; the seek bar math reads
	 * mWorkerFragment.mNumFrames.
	 */
	public void setNumFrames(int numFrames) {
		mNumFrames = numFrames;
	}

}
