package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/** Plays a short sound from the assets, one at a time. */
public class SoundUtil {

	private static MediaPlayer player;

	/** Plays the asset at assetPath (e.g. "sound/mmm.mp3"), stopping any sound still playing. */
	public static synchronized void play(Context context, String assetPath) {
		release();
		AssetFileDescriptor afd = null;
		try {
			afd = context.getAssets().openFd(assetPath);
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer finished) {
					synchronized (SoundUtil.class) {
						if (finished == player) {
							release();
						}
					}
				}
			});
			player = mp;
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			Log.e("SoundUtil", "cannot play " + assetPath, e);
			release();
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Stops and frees the player. */
	public static synchronized void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
