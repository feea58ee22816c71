package cn.valvivia.starshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Tests MenuRender and GLMenuImage without a drawing surface: GLStandIn.create supplies the GL10
 * for the surface callbacks, and a proxy records the vertex buffers of one frame. The tests cover
 * the hit test, which takes a touch y from the top and checks it against item positions counted
 * from the bottom within each item's hit radius. They also check that hidden items are never hit,
 * that a pressed item is drawn lifted, that showItem ignores out-of-range indices, how texture
 * sizes are rounded, and that a larger screen loads the other position table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class MenuRenderTest {

	/**
	 * Loads the images for the 320x480 qualifier and sizes the render to match, so 480 is the
	 * height used to flip y.
	 */
	private MenuRender sizedRender() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		GLMenuImage.load(resources);
		MenuRender render = new MenuRender();
		render.onSurfaceChanged(GLStandIn.create(), 320, 480);
		return render;
	}

	private static int hit(MenuRender render, int x, int yFromTop) {
		return render.itemWhichChoosed(new int[] { x, yFromTop });
	}

	@Test
	public void hitTestFlipsYAndKeepsToEachItemsRadius() {
		MenuRender render = sizedRender();
		int[] item0 = GLMenuImage.mPos[0];
		int radius = GLMenuImage.mHitRadius[0];
		assertEquals(38, radius);
		// The touch y is 480 minus the item's y. With item 0's radius of 38, a point 37 pixels
		// right of the centre hits and one 39 pixels right misses.
		assertEquals(0, hit(render, item0[0], 480 - item0[1]));
		assertEquals(0, hit(render, item0[0] + radius - 1, 480 - item0[1]));
		assertEquals(-1, hit(render, item0[0] + radius + 1, 480 - item0[1]));
		// unflipped, the scene's y lands elsewhere on the screen
		assertEquals(-1, hit(render, item0[0], item0[1]));
	}

	@Test
	public void onlyTheShownVolumeItemIsHit() {
		MenuRender render = sizedRender();
		int[] volume = GLMenuImage.mPos[5];
		assertEquals(32, GLMenuImage.mHitRadius[5]);
		assertEquals(5, hit(render, volume[0], 480 - volume[1]));
		render.showItem(5, false);
		assertEquals(-1, hit(render, volume[0], 480 - volume[1]));
		render.showItem(6, true);
		assertEquals(6, hit(render, volume[0], 480 - volume[1]));
	}

	@Test
	public void aPressedItemIsDrawnLiftedOnTheNextFrame() {
		MenuRender render = sizedRender();
		render.onSurfaceCreated(GLStandIn.create(), null);
		List<FloatBuffer> vertices = new ArrayList<>();
		// The proxy answers every GL call with null and keeps the FloatBuffer passed as
		// glVertexPointer's fourth argument, in call order.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glVertexPointer"))
						vertices.add((FloatBuffer) args[3]);
					return null;
				});
		render.itemDown(0);
		render.onDrawFrame(gl);
		// the background is drawn first, then item 0, whose corners carry the lift as z
		assertEquals(80f, vertices.get(1).get(2), 0f);
	}

	@Test
	public void showItemIgnoresIndicesOutsideTheMenu() {
		MenuRender render = new MenuRender();
		render.showItem(-1, true);
		render.showItem(7, true);
		assertFalse(render.isShowItem(-1));
		assertFalse(render.isShowItem(7));
	}

	@Test
	public void textureSizesRoundUpToAPowerOfTwoCappedAt1024() {
		// A negative size gives 0 and 0 gives 1. Other sizes round up to a power of two, so 300
		// becomes 512 and 512 stays, while 1500 is capped at 1024.
		assertEquals(0, GLMenuImage.create2nSize(-5));
		assertEquals(1, GLMenuImage.create2nSize(0));
		assertEquals(512, GLMenuImage.create2nSize(300));
		assertEquals(512, GLMenuImage.create2nSize(512));
		assertEquals(1024, GLMenuImage.create2nSize(1500));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void aLargerScreenTakesTheSecondTable() {
		// On w480dp-h800dp the second table applies: item 0 sits at y 612, and its 320-wide image
		// goes into a 512-wide texture.
		GLMenuImage.load(RuntimeEnvironment.getApplication().getResources());
		assertEquals(612, GLMenuImage.mPos[0][1]);
		assertEquals(320, GLMenuImage.mBitmaps[0].originalW);
		assertEquals(512, GLMenuImage.mBitmaps[0].width);
	}
}
