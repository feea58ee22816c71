package cn.valvivia.starshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.valvivia.starshow.domain.StoryInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The gallery's adapter: one reflected thumbnail per record, read from the module's cache folder,
 * plus the pictures and texts of the records' details.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {

	/** Space between a thumbnail and its reflection. */
	private static final int REFLECTION_GAP = 4;

	private final Context mContext;
	private Bitmap[] mImages;

	public ImageAdapter(Context context, int count) {
		mContext = context;
		mImages = new Bitmap[count];
	}

	/**
	 * Builds record i's thumbnail from <dir>/<i+1>_s.jpg with its reflection under it; the count
	 * follows the list given.
	 */
	public void createReflectedImages(ModuleType module, List<StoryInfo> list) {
		recycle();
		String dir = DataManager.getInstance().getDirPath(module);
		mImages = new Bitmap[list.size()];
		for (int i = 0; i < mImages.length; i++) {
			Bitmap thumb = decode(dir + (i + 1) + "_s.jpg");
			if (thumb != null) {
				mImages[i] = reflect(thumb);
				thumb.recycle();
			}
		}
	}

	private static Bitmap reflect(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(src, 0, height / 2, width, height - height / 2,
				flip, false);
		Bitmap out = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflection.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height, 0, out.getHeight(), 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, out.getHeight(), fade);
		reflection.recycle();
		return out;
	}

	private static Bitmap decode(String path) {
		return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
	}

	/** The record's picture, <dir>/<id>.jpg, or null when it is not cached. */
	public Bitmap createPic(ModuleType module, String id) {
		return decode(DataManager.getInstance().getDirPath(module) + id + ".jpg");
	}

	/** The record's text, <dir>/<id>.txt, or null when it is not cached. */
	public String createContent(ModuleType module, String id) {
		File file = new File(DataManager.getInstance().getDirPath(module) + id + ".txt");
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Recycles the thumbnails it holds. */
	public void recycle() {
		for (int i = 0; i < mImages.length; i++) {
			if (mImages[i] != null && !mImages[i].isRecycled())
				mImages[i].recycle();
			mImages[i] = null;
		}
	}

	@Override
	public int getCount() {
		return mImages.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView
				: new ImageView(mContext);
		view.setImageBitmap(mImages[position]);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new Gallery.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}
}
