/*
 * Stand-in for com.ant.liao.GifView, an outside GIF view library that no package registry serves.
 * Written for this project from its callers (MusicActivity and layout music), with only the
 * members they call. It decodes the GIF resource with ImageDecoder, stands still on the first
 * frame as the cover and animates the frames on showAnimation.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifView extends ImageView {

	/** How the image shows while it decodes: COVER shows the first frame. */
	public enum GifImageType {
		COVER
	}

	private int gifResId;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Decoding here is done at once, so the first frame shows as the cover whatever the type. */
	public void setGifImageType(GifImageType type) {
	}

	public void setGifImage(int resId) {
		gifResId = resId;
		showCover();
	}

	/** Stands still on the first frame: a fresh decode starts there. */
	public void showCover() {
		try {
			setImageDrawable(ImageDecoder.decodeDrawable(
					ImageDecoder.createSource(getResources(), gifResId)));
		} catch (IOException e) {
			setImageDrawable(null);
		}
	}

	public void showAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable && !((Animatable) drawable).isRunning())
			((Animatable) drawable).start();
	}
}
