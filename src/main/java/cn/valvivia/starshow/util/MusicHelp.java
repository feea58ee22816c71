package cn.valvivia.starshow.util;

import android.media.MediaPlayer;

/**
 * Holds the one MediaPlayer that the music screen plays its songs on.
 */
public class MusicHelp {

	private static MediaPlayer mediaPlayer = null;

	public static synchronized MediaPlayer getMediaPlayer() {
		if (mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		return mediaPlayer;
	}
}
