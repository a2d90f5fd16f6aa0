package com.selneria.util;

import android.content.Context;
import android.media.MediaRecorder;

import com.selneria.activity.MainApplication;

import java.io.File;

/**
 * 语音留言录音:录到 <sd卡>/<包名>/<ep>/sounds/<文件名>(m4a),录完由聊天页上传
 */
public class VoiceRecorder {
	private MediaRecorder recorder = null;

	public void start(Context context, String name) {
		// A start while already recording is ignored; the running recording keeps its file.
		if (recorder != null) {
			return;
		}
		MainApplication app = (MainApplication) context.getApplicationContext();
		File file = new File(AppUtils.getSdCardPath() + "/" + context.getPackageName() + "/"
				+ app.getSettings().getEp() + "/sounds/" + name);
		File dir = file.getParentFile();
		// The mkdirs result is unchecked. If the folder cannot be made, prepare fails below and
		// the recorder is dropped.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, format, encoder, output file, prepare,
			// start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// Released and nulled so a later start can try again, and stop and getAmplitude do
			// nothing meanwhile.
			recorder.release();
			recorder = null;
		}
	}

	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				// 录音过短时 stop 会抛出异常
			}
			// Released even when stop threw, so the microphone is freed.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 自上次调用以来的最大振幅,换算为 0~12 左右的音量级别
	 */
	public double getAmplitude() {
		if (recorder != null) {
			try {
				// getMaxAmplitude ranges from 0 to 32767. 32767 / 2700 ≈ 12.1, the top level.
				return recorder.getMaxAmplitude() / 2700.0;
			} catch (Exception e) {
			}
		}
		return 0;
	}
}
