/*
 * Holds static menu images and layout tables. load chooses per-screen positions and motion values,
 * then decodes eight drawables into GLImage slots. Each image is copied onto an ARGB_8888 bitmap
 * whose sides are padded to powers of two, and its original size is kept alongside. A touch radius
 * for each of the seven items is then derived from the images in slots 1 to 7.
 */
package cn.valvivia.starshow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.valvivia.starshow.domain.GLImage;

class GLMenuImage {
	/**
	 * Slot 0 holds the menu background and slots 1 to 7 hold the seven items, so item i uses
	 * mBitmaps[i + 1].
	 */
	public static GLImage[] mBitmaps = new GLImage[8];
	public static int[][] mPos = new int[7][3];
	public static float[][] mTrack = new float[7][3];
	public static int[] mHitRadius = new int[7];
	
	
	/**
	 * Draws the source at the top-left of a new width × height bitmap; on failure it prints the
	 * trace and returns null.
	 */
	public static Bitmap create2nImage(Bitmap originalImage, int width, int height) {
		Bitmap newbitmap = null;
		try {
			newbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newbitmap);
			canvas.drawBitmap(originalImage, 0, 0, null);		
		} catch (Exception e) {
			e.printStackTrace();
			newbitmap = null;
		}
		return newbitmap;
	}
	
	/**
	 * Returns the smallest power of two not below orgSize, capped at 1024: 300 gives 512, 512
	 * gives 512, 0 gives 1, 1500 gives 1024, and a negative size gives 0.
	 */
	public static int create2nSize(int orgSize) {
		if (orgSize < 0)
			return 0;
		int size = 1;
		while (size < orgSize)
			size = size << 1;
		
		size = size > 1024 ? 1024 : size;
		return size;
	}
	
	public static boolean create2nImageEx(GLImage glImage, Resources resource, int resid) {
		boolean ret = false;
		Bitmap bm = null;
		// Any exception, including a failed decode that leaves bm null, leaves glImage unchanged
		// and returns false. The decoded source is recycled in finally because only the padded
		// copy is kept.
		try {
	        bm = BitmapFactory.decodeResource(resource, resid); 
	        int width = create2nSize(bm.getWidth());
	        int height = create2nSize(bm.getHeight());  
	        Bitmap newbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newbitmap);
			canvas.drawBitmap(bm, 0, 0, null);
			
			glImage.originalH = bm.getHeight();
			glImage.originalW = bm.getWidth();
			glImage.image = newbitmap;
			glImage.width = width;
			glImage.height = height;
			ret = true;			
		} catch (Exception e) {
		}	
		finally {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
				bm = null;				
			}
		}
		return ret;
	}
	
	
	
	public static void load(Resources resources) {
		Log.v("---------------------", "load in------------");
		// Reuses existing GLImage slots and recycles their old bitmaps, so calling load again does
		// not keep the previous images alive.
		for (int i=0; i<mBitmaps.length; i++) {
			if (mBitmaps[i] == null)
				mBitmaps[i] = new GLImage();
			else if (mBitmaps[i].image != null) {
				if (!mBitmaps[i].image.isRecycled()) {
					mBitmaps[i].image.recycle();
					mBitmaps[i].image = null;
				}
			}
		} 
		
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Only an exact 320×480 screen gets the smaller table; every other size uses the larger
		// one. In both tables rows 5 and 6 share the same position.
		if (dm.widthPixels == 320 && dm.heightPixels == 480) {
			int pos[][] = {
					{70, 360, 0}, 
					{165, 295, 0},
					{75, 245, 0},
					{160, 220, 0},
					{80,  175, 0},
					{277, 54, 0},
					{277, 54, 0}
					};
			mPos = pos;
			
			float track[][] = {
					{1.5f, 30, -0.8f},
					{-1, 20, 0.6f},
					{1, 15, 0.6f},
					{-1.5f, 20, -0.6f},
					{0.75f, 25, -0.75f},
					{0, 0, 0}
					};
			mTrack = track;
		} else {
			int pos[][] = {
					{105, 612, 0}, 
					{247, 501, 0},
					{112, 426, 0},
					{240, 374, 0},
					{115, 290, 0},
					{400, 100, 0},
					{400, 100, 0}
					};
			mPos = pos;
			
			float track[][] = {
					{1.8f, 35, -0.8f},
					{-1, 20, 0.6f},
					{1, 25, 0.6f},
					{-1.5f, 20, -0.6f},
					{0.8f, 28, -0.75f},
					{0, 0, 0}
					};
			mTrack = track;
		}
		
		create2nImageEx(mBitmaps[0], resources, R.drawable.menu);
		create2nImageEx(mBitmaps[1], resources, R.drawable.btn_story);
		create2nImageEx(mBitmaps[2], resources, R.drawable.btn_music);
		create2nImageEx(mBitmaps[3], resources, R.drawable.btn_friend);
		create2nImageEx(mBitmaps[4], resources, R.drawable.btn_movie);
		create2nImageEx(mBitmaps[5], resources, R.drawable.btn_more);		
		create2nImageEx(mBitmaps[6], resources, R.drawable.btn_volumn_off);
		create2nImageEx(mBitmaps[7], resources, R.drawable.btn_volumn_on);
		// The five navigation items get two fifths of the smaller image side as their radius, so a
		// 100×80 image gives 80 * 2 / 5 = 32; the two sound items get half the smaller side.
		for (int i = 0; i<5; i++)
			mHitRadius[i] = Math.min(mBitmaps[i+1].originalH, mBitmaps[i+1].originalW) * 2 / 5;
		for (int i = 5; i<7; i++)
			mHitRadius[i] = Math.min(mBitmaps[i+1].originalH, mBitmaps[i+1].originalW) / 2;
	}
}
