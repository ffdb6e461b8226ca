/*
 * Wraps at most one MediaRecorder at a time: start builds and starts it, stop stops and releases
 * it, and each outcome goes to the handler as an empty message when a handler is set. A start
 * while recording, or a stop with nothing recording, does nothing.
 */
package com.ralrano.utils;

import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Records the microphone into a file. The handler is told: 0 recording started, 1 stopped and the
 * file is ready, 2 the recorder could not start or stop.
 */
public class RecMicToMp3 {

	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR = 2;

	private final String mFilePath;
	private final int mSampleRate;
	private MediaRecorder mRecorder;
	private Handler mHandler;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		if (mRecorder != null) {
			return;
		}
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setAudioSamplingRate(mSampleRate);
			mRecorder.setOutputFile(mFilePath);
			mRecorder.prepare();
			mRecorder.start();
			send(MSG_REC_STARTED);
		} catch (Exception e) {
			// A failure anywhere in setup releases the half-built recorder and clears the field,
			// so a later start can try again.
			if (mRecorder != null) {
				mRecorder.release();
			}
			mRecorder = null;
			send(MSG_ERROR);
		}
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
			send(MSG_REC_STOPPED);
		} catch (Exception e) {
			send(MSG_ERROR);
		} finally {
			// Released even when stop throws, so the next start always begins with a fresh
			// recorder.
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void send(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
