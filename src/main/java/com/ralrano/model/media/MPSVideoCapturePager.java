/*
 * Records a video from the device camera and microphone into one fixed MP4 file on external
 * storage, with a single button that toggles recording. Each click checks whether a recorder
 * exists: if none exists it starts one, and otherwise it stops the current one. A successful stop
 * returns the file path to the caller under "video-path" and finishes the activity. Leaving the
 * screen while recording stops it the same way.
 */
package com.ralrano.model.media;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

import java.io.File;

/**
 * 拍摄视频：录制按钮开始，再按停止，返回视频路径（video-path）
 */
public class MPSVideoCapturePager extends BaseActivity implements View.OnClickListener {

	private SurfaceView mPreview;
	private TextView mRecordBtn;
	/**
	 * The recorder is non-null only while a recording is running, and onClick and onPause use that
	 * as the state flag.
	 */
	private MediaRecorder mRecorder;
	private String mVideoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_capture_pager);
		mPreview = (SurfaceView) findViewById(R.id.video_capture_preview);
		mRecordBtn = (TextView) findViewById(R.id.video_capture_btn);
		mRecordBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mRecorder == null) {
			startRecord();
		} else {
			stopRecord();
		}
	}

	private void startRecord() {
		// Every recording uses this same path in the external storage root.
		mVideoPath = new File(Environment.getExternalStorageDirectory(), "gikoo_exam_video.mp4").getAbsolutePath();
		try {
			mRecorder = new MediaRecorder();
			// MediaRecorder needs the sources set before the output format, and the format set
			// before the encoders and output file; out of order, these calls throw.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(mVideoPath);
			SurfaceHolder holder = mPreview.getHolder();
			// For camera recording, the preview surface must be set before prepare().
			mRecorder.setPreviewDisplay(holder.getSurface());
			mRecorder.prepare();
			mRecorder.start();
			mRecordBtn.setText(R.string.exam_video_stop);
		} catch (Exception e) {
			// A failed setup leaves the field null, so the next click tries to start again instead
			// of stopping.
			if (mRecorder != null) {
				mRecorder.release();
			}
			mRecorder = null;
			GeneralTools.showToast(this, R.string.record_failed);
		}
	}

	private void stopRecord() {
		try {
			mRecorder.stop();
			// The path is returned only when stop() succeeds; if stop throws, for example when no
			// valid data was recorded, the caller gets no result.
			setResult(RESULT_OK, new Intent().putExtra("video-path", mVideoPath));
		} catch (Exception e) {
			GeneralTools.showToast(this, R.string.record_failed);
		} finally {
			// The recorder is released whether stop succeeded or not, and the field is cleared so
			// onPause cannot stop it a second time.
			mRecorder.release();
			mRecorder = null;
		}
		// The screen closes after every stop, including a failed one.
		finish();
	}

	@Override
	protected void onPause() {
		// stopRecord finishes the activity, so pausing mid-recording ends the capture and closes
		// the screen.
		if (mRecorder != null) {
			stopRecord();
		}
		super.onPause();
	}
}
