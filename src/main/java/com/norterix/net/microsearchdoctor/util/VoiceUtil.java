/*
 * Records voice notes to MP3 files and plays them back, switching playback between loudspeaker and
 * earpiece from sensor readings. A single instance is created lazily, but the player, sensors,
 * recorder and playback callback are static and are created only once, by the first getInstance
 * call, which must come before any other method. Recording goes through startRecord, then
 * stopRecord and dismissVolumeDialog. Meanwhile a polling thread times the recording and posts
 * messages that redraw a volume image from the level the recorder reports. Playback goes through
 * play and stopPlaying, which register and unregister the proximity and accelerometer listeners
 * that reroute audio while a clip plays.
 */
package com.norterix.net.microsearchdoctor.util;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.buihha.audiorecorder.Mp3Recorder;
import com.buihha.audiorecorder.VolumeListener;
import com.norterix.net.microsearchdoctor.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

public class VoiceUtil implements VolumeListener {

	private VoiceUtil() {
	}

	/**
	 * Each callback receives the ImageView given to play, typed as Object: playStart before
	 * playback begins, playCompletion when a clip ends or is stopped or replaced, and playFail on
	 * an empty path or a playback error.
	 */
	public interface OnPlayListener {
		public void playCompletion(Object iv);
		public void playFail(Object iv);
		public void playStart(Object iv);
	}

	private static VoiceUtil voiceUtil = null;
	public static String parentCache = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/"
			+ "calreToDoctor";
	/**
	 * Recordings are written here under random UUID names; the directory is created by
	 * getInstance.
	 */
	public static String cache = parentCache + "/ptt/";
	private static MediaPlayer mMediaPlayer = null;

	/**
	 * Runs on every call, not just the first: mkdir creates only one level, so the parent
	 * directory is made before the ptt subdirectory, and init is called again but fills only
	 * fields that are still null.
	 */
	public static VoiceUtil getInstance(Context context) {
		if (voiceUtil == null)
			voiceUtil = new VoiceUtil();
		File dir;
		dir = new File(parentCache);
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(cache);
		if (!dir.exists()) {
			dir.mkdir();
		}
		init(context);
		return voiceUtil;
	}

	/**
	 * Each static field is created only when null, so later calls with another Context reuse the
	 * first objects.
	 */
	private static void init(Context context) {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			// Playing on the voice-call stream lets the audio-mode and speakerphone changes made
			// by the sensor listener move the sound between earpiece and loudspeaker.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

			// Reads the static listener and iv fields set by play, so a clip that ends on its own
			// notifies the caller that started it, then stops sensor updates and restores normal
			// speaker output.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer play) {
					listener.playCompletion(iv);
					unregistSensor();
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					mAudioManager.setSpeakerphoneOn(true);
				}
			});
		}
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
		}
		if (proximitySensor == null) {
			proximitySensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		if (recorder == null) {
			recorder = new Mp3Recorder();
		}
		if(accelerometerSensor == null){
			accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	/**
	 * Maps proximity readings to audio routing: a near reading (0 up to, but not including, the
	 * maximum range) can switch to earpiece mode, and any other reading switches back to the
	 * loudspeaker while a clip plays.
	 */
	private static SensorEventListener proximitySensorEventListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float range = event.values[0];
			System.out.println("range:" + range);
			System.out.println("maxRange:"
					+ proximitySensor.getMaximumRange());
			if (proximitySensor.getType() == Sensor.TYPE_PROXIMITY) {
				if (range >= 0 && range < proximitySensor.getMaximumRange()) {
					// The earpiece switch happens only when the accelerometer's last computed move
					// is above 1, so a near reading while the device lies still keeps the
					// loudspeaker.
					if(move > 1){
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
							mAudioManager.setMode(AudioManager.MODE_IN_CALL);
							mAudioManager.setSpeakerphoneOn(false);
							// After rerouting, playback restarts from the beginning so nothing is
							// missed when the phone is raised to the ear.
							mMediaPlayer.seekTo(0);
							mMediaPlayer.start();
							System.out.println("当前为听筒模式");
						}
					}
				} else {
					if (mMediaPlayer.isPlaying()) {
						mAudioManager.setMode(AudioManager.MODE_NORMAL);
						mAudioManager.setSpeakerphoneOn(true);
						System.out.println("当前为外放模式");
					}
				}
			}
		}
	};
	
	private static long lastTime;
	private static float move;
	private static float last_x,last_y,last_z;
	/**
	 * Takes at most one sample per 10 ms and stores in move the absolute change in the sum of the
	 * three axes, e.g. a previous sum of 9.8 and a new reading of (1, 2, 9) give move 2.2. The
	 * first sample is compared against zeros.
	 */
	private static SensorEventListener accelerometerListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			long tt =  System.currentTimeMillis();
			if(tt - lastTime > 10){
				lastTime = tt;
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				move = Math.abs((x+y+z)-last_x-last_y-last_z);
				System.out.println("move:"+move);
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	};
	

	private static Sensor accelerometerSensor;
	private static SensorManager mSensorManager;
	private static AudioManager mAudioManager;
	private static Sensor proximitySensor;
	private static Mp3Recorder recorder = null;
	private static OnPlayListener listener;
	private static ImageView iv;
	/**
	 * Minimum recording length in seconds, compared with recodeTime by dismissVolumeDialog.
	 */
	public static int MIN_TIME = 1 ;//最短录音时间
	/**
	 * Increased by 0.2 every 200 ms by the polling thread while recording.
	 */
	public static float recodeTime = 0.0f;//录音的时间

	/**
	 * Starts the recorder on a new file, registers this object for volume updates and opens the
	 * dialog that starts the timer. Exceptions are only printed, so on failure no dialog appears
	 * and the caller is not told.
	 */
	public void startRecord(Context context) {
		try {
			fileName = cache + UUID.randomUUID().toString() + ".mp3";
			
			recorder.startRecording(fileName);
			recorder.setVolumeListener(this);
			showVolumeDialog(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getVoicePath(){
		File file = new File(fileName);
		return file.getAbsolutePath();
	}

	/**
	 * Returns an empty string when stopping throws.
	 */
	public String stopRecord() {
		// Stopping does not close the dialog or stop the timer; the caller must also call
		// dismissVolumeDialog.
		try {
			recorder.stopRecording();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return fileName;
	}

	@SuppressWarnings("resource")
	public void play(String url, final OnPlayListener listener,ImageView iv)
			throws Exception {
		// An empty path fails before any file is opened; a missing file throws from the
		// FileInputStream constructor before any callback runs.
		if ("".equals(url)) {
			listener.playFail(iv);
			throw new RuntimeException();
		}
		FileInputStream fis = new FileInputStream(new File(url));
		// A clip that is still playing is reported complete to its own listener and view before
		// the static fields are overwritten.
		if(isPlaying()){
			VoiceUtil.listener.playCompletion(VoiceUtil.iv);
		}
		VoiceUtil.listener = listener;
		VoiceUtil.iv = iv;
		listener.playStart(iv);
		try {
		// Sensors are registered only when starting from idle; when replacing a clip they stay
		// registered from the earlier play call.
		if (!isPlaying()) {
			mSensorManager.registerListener(proximitySensorEventListener,
					proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(fis.getFD());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} else {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(fis.getFD());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		}
		} catch (Exception e) {
			// On failure the sensors are released and the new listener is told before the
			// exception is rethrown.
			unregistSensor();
			listener.playFail(iv);
			throw e;
		} finally {
			fis.close();
		}
	}

	private static void unregistSensor() {
		mSensorManager.unregisterListener(proximitySensorEventListener);
		mSensorManager.unregisterListener(accelerometerListener);
	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * Does nothing when idle, so playCompletion is not sent twice after a clip that has already
	 * finished.
	 */
	public void stopPlaying() {
		if (isPlaying()) {
			listener.playCompletion(iv);
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			unregistSensor();
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Called by the recorder with the current level, which setDialogImage reads on the next tick.
	 */
	@Override
	public void getVolume(int volume) {
		this.volume = volume;
	}

	private Dialog volumeDialog;
	private ImageView iv_volume;
	/**
	 * Path of the most recent recording, returned by stopRecord and getVoicePath.
	 */
	public String fileName = "";
	private int volume;
	
	/**
	 * isRecording is set before showVolume so the new polling thread's loop condition holds from
	 * the start.
	 */
	public void showVolumeDialog(Context context) {
        volumeDialog = new Dialog(context,R.style.dialog);
        volumeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        volumeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        volumeDialog.setContentView(R.layout.voice_dialog);
        iv_volume = (ImageView) volumeDialog.findViewById(R.id.iv_volume);
        volumeDialog.show();
        isRecording = true;
        showVolume();
    }
	
	/**
	 * Clearing isRecording ends the polling loop. Returns false for a recording shorter than
	 * MIN_TIME, e.g. 0.8 s, and leaves recodeTime unchanged; the next polling thread resets it
	 * when it starts.
	 */
	public boolean dismissVolumeDialog() {
		isRecording = false;
		if (volumeDialog != null&&volumeDialog.isShowing()) {
			volumeDialog.dismiss();
		}
		if (recodeTime < MIN_TIME) {
			return false;
		}
		recodeTime = 0;
		return true;
	}

	/**
	 * Picks one of fourteen images by level band, e.g. a volume of 2520 falls in the 2500–2550
	 * band and shows image 03, and anything above 3050 shows image 14.
	 */
	private void setDialogImage() {
        if (volume < 2300) {
            iv_volume.setImageResource(R.drawable.record_volume_01);
        } else if (volume > 2300&&volume <2500) {
            iv_volume.setImageResource(R.drawable.record_volume_02);
        } else if (volume > 2500&&volume <2550) {
            iv_volume.setImageResource(R.drawable.record_volume_03);
        } else if (volume > 2550&&volume <2600) {
            iv_volume.setImageResource(R.drawable.record_volume_04);
        } else if (volume > 2600&&volume <2650) {
            iv_volume.setImageResource(R.drawable.record_volume_05);
        } else if (volume > 2650&&volume <2700) {
            iv_volume.setImageResource(R.drawable.record_volume_06);
        } else if (volume > 2700&&volume <2750) {
            iv_volume.setImageResource(R.drawable.record_volume_07);
        } else if (volume > 2750&&volume <2800) {
            iv_volume.setImageResource(R.drawable.record_volume_08);
        }else if (volume > 2800&&volume <2850) {
            iv_volume.setImageResource(R.drawable.record_volume_09);
        }else if (volume > 2850&&volume <2900) {
        	iv_volume.setImageResource(R.drawable.record_volume_10);
        }else if (volume > 2900&&volume <2950) {
        	iv_volume.setImageResource(R.drawable.record_volume_11);
        }else if (volume > 2950&&volume <3000) {
        	iv_volume.setImageResource(R.drawable.record_volume_12);
        }else if (volume > 3000&&volume <3050) {
        	iv_volume.setImageResource(R.drawable.record_volume_13);
        }else if (volume > 3050) {
        	iv_volume.setImageResource(R.drawable.record_volume_14);
        }
    }
	/**
	 * The loop exits when this no longer points to its own thread, so starting a new recording
	 * retires the previous polling thread.
	 */
	private volatile Thread recordThread;
	private volatile boolean isRecording = false;//录音标志
    
    /**
     * Image updates are sent here from the polling thread so the view is changed on the thread
     * that owns this handler's looper.
     */
    Handler volumeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setDialogImage();
				break;

			default:
				break;
			}
		};
	};
	
    private Runnable volumeRunnable = new Runnable() {
		
		@Override
		public void run() {
			recodeTime = 0.0f;
			// Sleeps 200 ms per tick, so five ticks add 1.0 to recodeTime, the amount
			// dismissVolumeDialog checks against MIN_TIME.
			while (isRecording && recordThread == Thread.currentThread()) {
				try {
					Thread.sleep(200);
					recodeTime += 0.2;
					volumeHandler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			
		}
		
	};
	
	private void showVolume() {
		recordThread = new Thread(volumeRunnable);
		recordThread.start();
	}
}
