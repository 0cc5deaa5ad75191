// Plain stand-in for the buihha audiorecorder library's Mp3Recorder (served by no registry): with no microphone it records silence as MP3.
package com.buihha.audiorecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class Mp3Recorder {
	/** MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono: 417 bytes and 1152 samples a frame. */
	private static final byte[] FRAME = new byte[144 * 128000 / 44100];
	private static final double FRAME_MS = 1152 * 1000.0 / 44100;
	private static final long VOLUME_PERIOD_MS = 100;

	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC0;
		// Side info and main data stay zero: every granule decodes to silence.
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private VolumeListener volumeListener;
	private FileOutputStream out;
	private long startTime;
	private long framesWritten;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			synchronized (Mp3Recorder.this) {
				if (out == null) {
					return;
				}
				try {
					writeFramesUntilNow();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (volumeListener != null) {
					// The level of silence: mean amplitude 0.
					volumeListener.getVolume(0);
				}
			}
			handler.postDelayed(this, VOLUME_PERIOD_MS);
		}
	};

	public void setVolumeListener(VolumeListener listener) {
		this.volumeListener = listener;
	}

	public synchronized void startRecording(String path) throws IOException {
		if (out != null) {
			return;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		out = new FileOutputStream(file);
		startTime = SystemClock.uptimeMillis();
		framesWritten = 0;
		writeFramesUntilNow();
		handler.postDelayed(tick, VOLUME_PERIOD_MS);
	}

	public synchronized void stopRecording() throws IOException {
		if (out == null) {
			return;
		}
		handler.removeCallbacks(tick);
		try {
			writeFramesUntilNow();
		} finally {
			out.close();
			out = null;
		}
	}

	/** Writes the frames that the time since start covers, at least one. */
	private void writeFramesUntilNow() throws IOException {
		long due = Math.max(1, (long) ((SystemClock.uptimeMillis() - startTime) / FRAME_MS));
		for (; framesWritten < due; framesWritten++) {
			out.write(FRAME);
		}
		out.flush();
	}
}
