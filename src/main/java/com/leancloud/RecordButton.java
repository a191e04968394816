package com.leancloud;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/** 按住录音，松开结束并回调 onFinishedRecord */
public class RecordButton extends TextView {
	private String savePath;
	private RecordEventListener recordEventListener;
	private MediaRecorder recorder;
	private long startTime;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setRecordEventListener(RecordEventListener listener) {
		this.recordEventListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopRecord();
			break;
		}
		return true;
	}

	private void startRecord() {
		if (recordEventListener != null) {
			recordEventListener.onStartRecord();
		}
		startTime = System.currentTimeMillis();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(savePath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecord() {
		if (recorder == null) {
			return;
		}
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音太短，文件无效
			ok = false;
		}
		recorder.release();
		recorder = null;
		if (ok && recordEventListener != null) {
			int secs = (int) ((System.currentTimeMillis() - startTime) / 1000);
			recordEventListener.onFinishedRecord(savePath, secs);
		}
	}

	public interface RecordEventListener {
		void onStartRecord();

		void onFinishedRecord(String audioPath, int secs);
	}
}
