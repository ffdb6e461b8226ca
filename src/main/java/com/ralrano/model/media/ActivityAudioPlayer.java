/*
 * Plays one audio URL, passed as video_url, with a play/pause button, a seek bar and elapsed/total
 * time. The player is prepared asynchronously, and mPrepared gates the controls until onPrepared
 * sets the bar's range to the duration and starts playback. A handler runnable refreshes the bar
 * and the time every 500 ms and stops rescheduling itself once playback is no longer running, so
 * each play call restarts it. The player is released in onDestroy.
 */
package com.ralrano.model.media;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

/**
 * @description: 音频播放：播放/暂停、进度条拖动
 */
public class ActivityAudioPlayer extends BaseActivity implements View.OnClickListener {

	private final MediaPlayer mPlayer = new MediaPlayer();
	private final Handler mHandler = new Handler();
	private Button mPlayBtn;
	private SeekBar mSeekBar;
	private TextView mTimeText;
	private boolean mPrepared;

	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			int position = mPlayer.getCurrentPosition();
			mSeekBar.setProgress(position);
			// Positions are in milliseconds; dividing by 1000 gives whole seconds, e.g. 83500 ms
			// is formatted as 83 seconds.
			mTimeText.setText(GeneralTools.formatTimerCount(position / 1000) + "/"
					+ GeneralTools.formatTimerCount(mPlayer.getDuration() / 1000));
			// Re-posts only while playing, so pausing or completion ends the loop without any
			// explicit removal.
			if (mPlayer.isPlaying()) {
				mHandler.postDelayed(this, 500);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		String url = getIntent().getStringExtra("video_url");
		((TextView) findViewById(R.id.audio_title)).setText(url.substring(url.lastIndexOf('/') + 1));
		mPlayBtn = (Button) findViewById(R.id.audio_play);
		mSeekBar = (SeekBar) findViewById(R.id.audio_seek);
		mTimeText = (TextView) findViewById(R.id.audio_time);
		mPlayBtn.setOnClickListener(this);
		findViewById(R.id.audio_back).setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, so the runnable's own setProgress calls don't feed back;
				// seeking is skipped before preparation because the player has no media yet.
				if (fromUser && mPrepared) {
					mPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				// Bar max equals the duration in ms, so progress values map straight to seekTo
				// positions.
				mSeekBar.setMax(mp.getDuration());
				play();
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayBtn.setText(R.string.audio_play);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				GeneralTools.showToast(ActivityAudioPlayer.this, R.string.video_play_failed);
				// Returning true marks the error as handled, which keeps MediaPlayer from also
				// calling the completion listener.
				return true;
			}
		});
		try {
			mPlayer.setDataSource(url);
			// Asynchronous prepare keeps the UI thread free; playback starts from onPrepared.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			GeneralTools.showToast(this, R.string.video_play_failed);
		}
	}

	private void play() {
		mPlayer.start();
		mPlayBtn.setText(R.string.audio_pause);
		mHandler.post(mProgress);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.audio_back) {
			finish();
		} else if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPlayBtn.setText(R.string.audio_play);
		} else if (mPrepared) {
			play();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Callbacks are removed before release, so the runnable never queries a released player.
		mHandler.removeCallbacks(mProgress);
		mPlayer.release();
	}
}
