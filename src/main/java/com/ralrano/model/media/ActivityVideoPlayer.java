/*
 * Plays a video from the extras with the platform VideoView and a media controller, showing an
 * optional cover image and a loading view until the stream is prepared. When update_ratio_able is
 * set, finishing playback reports progress through MediaRatio, using the part of user_task_id
 * after the first semicolon. A play_type of "local" selects a file path; anything else is parsed
 * as a URI.
 */
package com.ralrano.model.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

/**
 * @description: 视频播放：本地文件（play_type=local）或网络地址
 */
public class ActivityVideoPlayer extends BaseActivity {

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("video_url");
		final ImageView cover = (ImageView) findViewById(R.id.video_cover);
		final View loading = findViewById(R.id.video_loading);
		// The cover loads only when a URL is given; otherwise the view keeps its layout default.
		if (!TextUtils.isEmpty(extras.getString("big_cover"))) {
			MPSApplication.getImageLoader().displayImage(extras.getString("big_cover"), cover);
		}
		findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Cover and loading hide only once prepared, so they stay over the view while
				// buffering.
				cover.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
				mVideoView.start();
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Bundle extras = getIntent().getExtras();
				// user_task_id为"课程id;章节usertask_id"
				String userTask = extras.getString("user_task_id", "");
				if (extras.getBoolean("update_ratio_able")) {
					// Takes the text after the first ';', e.g. "c12;u34" gives "u34"; with no ';',
					// indexOf returns -1 and the whole string is used.
					MediaRatio.finished(userTask.substring(userTask.indexOf(';') + 1), extras.getInt("current_ratio"));
				}
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				loading.setVisibility(View.GONE);
				GeneralTools.showToast(ActivityVideoPlayer.this, R.string.video_play_failed);
				// Returning true keeps VideoView from showing its own error dialog, since the
				// toast already reports the failure.
				return true;
			}
		});
		if ("local".equals(extras.getString("play_type"))) {
			mVideoView.setVideoPath(url);
		} else {
			mVideoView.setVideoURI(Uri.parse(url));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing when the activity leaves the foreground stops playback behind other screens.
		mVideoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the underlying player when the screen is destroyed.
		mVideoView.stopPlayback();
	}
}
