/*
 * Plain holder for a bitmap, its current size and its original size.
 */
package cn.valvivia.starshow.domain;

import android.graphics.Bitmap;

public class GLImage {
	public int width;
	public int height;
	
    public int originalW;
    public int originalH;

    public Bitmap image;
}
