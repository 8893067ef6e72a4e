/*
 * Wraps a single MediaPlayer behind a lazily created shared instance and keeps attached views in
 * step with it. init replaces the player and drops every view and listener from the previous
 * track, so views and listeners must be attached after each init call. play starts a
 * self-rescheduling tick on a main-thread Handler that refreshes the seek bar and run-time text
 * each second while audio plays; pause, completion and init stop it. The play and pause views are
 * swapped by visibility, so only one of them shows.
 */
package com.bribera.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * One shared audio player: play/pause views, a seek bar and "mm:ss" time views follow it.
 */
public class AudioWife {
	private static final int UPDATE_INTERVAL = 1000;
	private static AudioWife mAudioWife;

	/**
	 * Bound to the main looper, so every progress tick and view change runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<MediaPlayer.OnCompletionListener> mCompletionListeners = new ArrayList<MediaPlayer.OnCompletionListener>();
	private final List<View.OnClickListener> mPlayListeners = new ArrayList<View.OnClickListener>();
	private final List<View.OnClickListener> mPauseListeners = new ArrayList<View.OnClickListener>();
	private MediaPlayer mMediaPlayer;
	/**
	 * True only after prepare() succeeded; while it is false, play() does nothing and duration and
	 * position read as 0.
	 */
	private boolean mPrepared;
	private View mPlayView;
	private View mPauseView;
	private SeekBar mSeekBar;
	private TextView mRunTime;

	private final Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			// Reposts only while playing, so the loop ends by itself after a pause or the end of
			// the track.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mHandler.postDelayed(this, UPDATE_INTERVAL);
			}
		}
	};

	public static AudioWife getInstance() {
		if (mAudioWife == null) {
			mAudioWife = new AudioWife();
		}
		return mAudioWife;
	}

	public AudioWife init(Context ctx, Uri uri) {
		mHandler.removeCallbacks(mUpdateProgress);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mCompletionListeners.clear();
		mPlayListeners.clear();
		mPauseListeners.clear();
		mPlayView = mPauseView = null;
		mSeekBar = null;
		mRunTime = null;
		mPrepared = false;
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(ctx, uri);
			// prepare() is synchronous and blocks the calling thread until the source is ready; on
			// IOException the trace is printed and mPrepared stays false.
			mMediaPlayer.prepare();
			mPrepared = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mUpdateProgress);
				// One last refresh so the seek bar and time text show the final position before
				// the views flip back to play.
				updateProgress();
				updateViews();
				for (MediaPlayer.OnCompletionListener l : mCompletionListeners) {
					l.onCompletion(mp);
				}
			}
		});
		return this;
	}

	public AudioWife setPlayView(View play) {
		mPlayView = play;
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player starts before the extra listeners run; those listeners are still
				// called when play() returned early for an unprepared track.
				play();
				for (View.OnClickListener l : mPlayListeners) {
					l.onClick(v);
				}
			}
		});
		updateViews();
		return this;
	}

	public AudioWife setPauseView(View pause) {
		mPauseView = pause;
		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
				for (View.OnClickListener l : mPauseListeners) {
					l.onClick(v);
				}
			}
		});
		updateViews();
		return this;
	}

	public AudioWife setSeekBar(SeekBar seekBar) {
		mSeekBar = seekBar;
		// Seek bar units are milliseconds: a 185000 ms track gives max 185000, and dragging to
		// 60000 seeks to one minute.
		seekBar.setMax(getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser filters out the setProgress calls made by each tick, so those calls
				// never trigger a seek.
				if (fromUser && mMediaPlayer != null) {
					mMediaPlayer.seekTo(progress);
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		updateProgress();
		return this;
	}

	public AudioWife setRuntimeView(TextView runTime) {
		mRunTime = runTime;
		updateProgress();
		return this;
	}

	public AudioWife setTotalTimeView(TextView totalTime) {
		// Written once and never refreshed; for an unprepared track the duration is 0 and the text
		// reads 00:00.
		totalTime.setText(format(getDuration()));
		return this;
	}

	public AudioWife addOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListeners.add(listener);
		return this;
	}

	public AudioWife addOnPlayClickListener(View.OnClickListener listener) {
		mPlayListeners.add(listener);
		return this;
	}

	public AudioWife addOnPauseClickListener(View.OnClickListener listener) {
		mPauseListeners.add(listener);
		return this;
	}

	/**
	 * Calls made directly on the returned player bypass the view and tick updates that play() and
	 * pause() do.
	 */
	public MediaPlayer getmMediaPlayer() {
		return mMediaPlayer;
	}

	public void play() {
		if (mMediaPlayer == null || !mPrepared) {
			return;
		}
		mMediaPlayer.start();
		updateViews();
		// Removing before posting keeps a single tick loop even when play is pressed repeatedly.
		mHandler.removeCallbacks(mUpdateProgress);
		mHandler.post(mUpdateProgress);
	}

	public void pause() {
		if (mMediaPlayer == null) {
			return;
		}
		// Guarded, so pausing an idle or finished track only stops the ticks and refreshes the
		// views.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mHandler.removeCallbacks(mUpdateProgress);
		updateViews();
	}

	private int getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : 0;
	}

	private void updateViews() {
		boolean playing = mMediaPlayer != null && mMediaPlayer.isPlaying();
		if (mPlayView != null) {
			// GONE rather than INVISIBLE, so the hidden control gives up its layout space.
			mPlayView.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (mPauseView != null) {
			mPauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateProgress() {
		if (mMediaPlayer == null) {
			return;
		}
		int position = mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
		if (mSeekBar != null) {
			mSeekBar.setProgress(position);
		}
		if (mRunTime != null) {
			mRunTime.setText(format(position));
		}
	}

	private static String format(int millis) {
		// Integer division drops the leftover milliseconds, and minutes are not capped at 59:
		// 185999 ms gives 03:05 and 3725000 ms gives 62:05.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
