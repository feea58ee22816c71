/*
 * Draws a textured full-screen background and up to seven textured menu quads with the OpenGL ES
 * 1.x fixed pipeline, and animates the first five quads along paths given by GLMenuImage.mTrack.
 * onSurfaceCreated builds eight textures from GLMenuImage.mBitmaps. onSurfaceChanged sets up a
 * camera whose world units match screen pixels at z=0 and builds the geometry, so it must run
 * before the first onDrawFrame. Each frame draws everything, then every 100 ms or more moves the
 * items with moveItemByy and refills their vertices with createMenuItem. The offset, move and show
 * arrays and isStopAnimation are shared by drawing, animation, press handling and hit testing.
 */
package cn.valvivia.starshow;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.KeyEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MenuRender implements GLSurfaceView.Renderer {

	/**
	 * Copies the array into a direct, native-order buffer (4 bytes per value) and rewinds it to
	 * position 0, since put leaves the position at the end and GL reads from the current position.
	 */
	protected static FloatBuffer makeFloatBuffer(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		((Buffer) fb).position(0);
		return fb;
	}

	/**
	 * Int counterpart of the float helper, used here for the GL_FIXED normal arrays.
	 */
	protected static IntBuffer makeFloatBuffer(int[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer fb = bb.asIntBuffer();
		fb.put(arr);
		((Buffer) fb).position(0);
		return fb;
	}

	private FloatBuffer triggerBuffer;
	private FloatBuffer colorBuffer;

	/**
	 * screen_height is also used by itemWhichChoosed to flip touch y into GL's upward y.
	 */
	int screen_width, screen_height, lastItemDown;
	/**
	 * Eight texture names: index 0 is the background, index i+1 belongs to item i.
	 */
	int[] texture;

	private long last_updatetime;
	/**
	 * Sizes every per-item array; the offset and show literals must also hold this many entries.
	 */
	final int itemCount = 7;
	private FloatBuffer vBuf_background;
	private FloatBuffer tBuf_background;
	private ByteBuffer iBuf_background;
	private IntBuffer nBuf_background;
	private FloatBuffer[] vBuf_item = new FloatBuffer[itemCount];
	private FloatBuffer[] tBuf_item = new FloatBuffer[itemCount];
	private ByteBuffer[] iBuf_item = new ByteBuffer[itemCount];
	private IntBuffer[] nBuf_item = new IntBuffer[itemCount];

	/**
	 * 1.0 in 16.16 fixed point, so every normal built from it is (0,0,1).
	 */
	int one = 0x10000;
	float rotateQuad, rotateTri, center_x, center_y, center_z;
	boolean isStopAnimation = false;
	/**
	 * Per item, the x/y displacement from GLMenuImage.mPos during animation, plus the z lift set
	 * by itemDown.
	 */
	float offset[][] = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
			{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
	/**
	 * Animation phase per item: 0 while moving outward, 1 while returning.
	 */
	int move[] = new int[itemCount];

	/**
	 * Item 6 starts hidden; hidden items are neither drawn nor hit-tested.
	 */
	boolean show[] = { true, true, true, true, true, true, false };

	FloatBuffer lightAmbient = FloatBuffer.wrap(new float[] { 0.75f, 0.75f,
			0.75f, 1.0f });
	FloatBuffer lightDiffuse = FloatBuffer.wrap(new float[] { 1f, 1f, 1f, 1.0f });
	FloatBuffer lightPosition = FloatBuffer.wrap(new float[] { 160.0f, 240.0f,
			200.0f, 1.0f });

	public MenuRender() {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The background is drawn first at z=0; with GL_LEQUAL depth testing, items at the same
		// depth still draw over it.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glPushMatrix();// background
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glNormalPointer(GL11.GL_FIXED, 0, nBuf_background);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vBuf_background);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, tBuf_background);
		gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_BYTE,
				iBuf_background);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		for (int i = 0; i < itemCount; i++) {
			if (show[i]) {
				// Item textures start at index 1 because index 0 is the background.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[i + 1]);
				gl.glNormalPointer(GL11.GL_FIXED, 0, nBuf_item[i]);
				gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vBuf_item[i]);
				gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, tBuf_item[i]);
				gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
				gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4,
						GL11.GL_UNSIGNED_BYTE, iBuf_item[i]);
				gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
			}
		}
		gl.glPopMatrix();
		// While an item is held, vertices are still rebuilt every frame so the z lift from
		// itemDown shows up.
		if (!isStopAnimation) {
			final long nowtime = System.currentTimeMillis();
			long elapsed = nowtime - last_updatetime;
			elapsed = Math.max(elapsed, 0);

			// Steps happen at most once per 100 ms whatever the frame rate; only items 0 to 4
			// move, items 5 and 6 stay at mPos.
			if (elapsed > 100) {
				for (int i = 0; i < 5; i++)
					moveItemByy(i, GLMenuImage.mTrack[i][0],
							GLMenuImage.mTrack[i][1], GLMenuImage.mTrack[i][2]);
				last_updatetime = nowtime;
				createMenuItem();
			}
		} else
			createMenuItem();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		float ratio = (float) width / height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 60.0F, ratio, 0.5F, 1500.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The eye sits above the screen centre at distance height/1.1566 looking at z=0; with a 60
		// degree fov the visible height there is 2*d*tan(30°), e.g. height 800 gives d≈691.7 and
		// about 799 units, so one unit is about one pixel.
		GLU.gluLookAt(gl, width * 0.5F, height * 0.5F, height / 1.1566F,
				width * 0.5F, height * 0.5F, 0, 0, 1, 0);
		screen_width = width;
		screen_height = height;
		createBackground(screen_width, screen_height);
		createMenuItem();
		// Restart the step timer so the first animation step waits a full 100 ms.
		last_updatetime = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glClearColor(0, 0, 0, 0);
		gl.glEnable(GL10.GL_CULL_FACE);// GL_CULL_FACE
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		// A heap buffer is used so array() can hand back the generated names.
		IntBuffer gext = IntBuffer.allocate(8);

		gl.glGenTextures(8, gext);
		texture = gext.array();

		// Needs at least eight entries in GLMenuImage.mBitmaps, in the same order as the texture
		// indices.
		for (int i = 0; i <= 7; i++) {

			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[i]);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,
					GLUtils.getInternalFormat(GLMenuImage.mBitmaps[i].image),
					GLMenuImage.mBitmaps[i].image, 0);

		}

		gl.glEnable(GL10.GL_BLEND);
		// Alpha blending lets transparent parts of item images show the background.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glClearDepthf(1.0f); // Set Depth Buffer
		gl.glDepthFunc(GL10.GL_LEQUAL); // Type Of Test
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_AMBIENT, lightAmbient);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, lightDiffuse);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, lightPosition);
		// Enables.
		gl.glEnable(GL10.GL_LIGHT1);
		gl.glEnable(GL10.GL_LIGHT2);
		ByteBuffer vbb = ByteBuffer.allocateDirect(1 * 9 * 4);
		vbb.order(ByteOrder.nativeOrder());
		triggerBuffer = vbb.asFloatBuffer();
		float[] vertices = { 160.0f, 430.0f, 0.0f, 0.0f, 215.0f, 0.0f,
				320.0f, 215.0f, 0.0f };
		triggerBuffer.put(vertices);

		ByteBuffer cbb = ByteBuffer.allocateDirect(1 * 12 * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		float[] cvertices = { 255.0f, 0.0f, 0.0f, 1.0f, 0.0f, 255.0f, 0.0f,
				1.0f, 0.0f, 0.0f, 255.0f, 1.0f };
		colorBuffer.put(cvertices);

		((Buffer) triggerBuffer).position(0);
		((Buffer) colorBuffer).position(0);

	}

	/**
	 * Builds a quad from (0,0) to (width,height) at z=0, which the camera maps onto the whole
	 * screen.
	 */
	public void createBackground(float screen_width, float screen_height) {
		float vcords[] = { 0, 0, 0, screen_width, 0, 0, screen_width,
				screen_height, 0, 0, screen_height, 0 };
		vBuf_background = makeFloatBuffer(vcords);

		// Fraction of the texture the picture fills when the bitmap is bigger than the picture,
		// e.g. originalW 480 in a 512-wide bitmap gives 0.9375.
		float tx1 = (float) GLMenuImage.mBitmaps[0].originalW
				/ GLMenuImage.mBitmaps[0].width;
		float ty1 = (float) GLMenuImage.mBitmaps[0].originalH
				/ GLMenuImage.mBitmaps[0].height;

		// v is flipped: bottom vertices get ty1 and top ones 0, because bitmap rows start at the
		// top.
		float tcords[] = { 0, ty1, tx1, ty1, tx1, 0, 0, 0, };
		tBuf_background = makeFloatBuffer(tcords);

		// Strip order 0,1,3,2 yields two counter-clockwise triangles covering the quad, so
		// back-face culling keeps them.
		byte icords[] = { 0, 1, 3, 2 };
		iBuf_background = ByteBuffer.wrap(icords);

		int[] ncords = new int[12];
		ncords[2] = one;
		ncords[5] = one;
		ncords[8] = one;
		ncords[11] = one;
		nBuf_background = makeFloatBuffer(ncords);
	}

	/**
	 * Each item is an originalW×originalH quad centred at mPos plus offset; only the vertex buffer
	 * changes after the first call, the others are built once.
	 */
	public void createMenuItem() {
		for (int i = 0; i < itemCount; i++) {
			float width = GLMenuImage.mBitmaps[i + 1].originalW;
			float height = GLMenuImage.mBitmaps[i + 1].originalH;
			float tx1 = width
					/ GLMenuImage.mBitmaps[i + 1].image.getWidth();
			float ty1 = height
					/ GLMenuImage.mBitmaps[i + 1].image.getHeight();
			float vcords[] = {
					offset[i][0] + GLMenuImage.mPos[i][0] - width * 0.5f,
					offset[i][1] + GLMenuImage.mPos[i][1] - height * 0.5f,
					offset[i][2],

					offset[i][0] + GLMenuImage.mPos[i][0] + width * 0.5f,
					offset[i][1] + GLMenuImage.mPos[i][1] - height * 0.5f,
					offset[i][2],

					offset[i][0] + GLMenuImage.mPos[i][0] + width * 0.5f,
					offset[i][1] + GLMenuImage.mPos[i][1] + height * 0.5f,
					offset[i][2],

					offset[i][0] + GLMenuImage.mPos[i][0] - width * 0.5f,
					offset[i][1] + GLMenuImage.mPos[i][1] + height * 0.5f,
					offset[i][2], };

			// Positions change on every update, so an existing buffer is refilled
			if (vBuf_item[i] == null)
				vBuf_item[i] = makeFloatBuffer(vcords);
			else {
				// The buffer was rewound after the last fill, so put overwrites the same 12 floats
				// from the start.
				vBuf_item[i].put(vcords);
				((Buffer) vBuf_item[i]).position(0);
			}

			if (tBuf_item[i] == null) {
				float tcords[] = { 0, ty1, tx1, ty1, tx1, 0, 0, 0, };
				tBuf_item[i] = makeFloatBuffer(tcords);
			}

			if (iBuf_item[i] == null) {
				byte icords[] = { 0, 1, 3, 2 };
				iBuf_item[i] = ByteBuffer.wrap(icords);
			}

			if (nBuf_item[i] == null) {
				int[] ncords = new int[12];
				ncords[2] = one;
				ncords[5] = one;
				ncords[8] = one;
				ncords[11] = one;
				nBuf_item[i] = makeFloatBuffer(ncords);
			}
		}
	}

	/**
	 * Phase 0 moves y outward by ystep per call plus a sine bump up to 0.2, with x moving by
	 * -xstep for the first 30 percent of the way and +xstep after; past xystep, y is clamped and
	 * phase 1 starts. E.g. xystep 60, ystep 5: allstep 12, x falls while |y|≤18, and after about
	 * 12 calls y is clamped to 60.
	 */
	public void moveItemByy(int item, float xstep, float xystep, float ystep) {
		float step = 0;
		if (move[item] == 0) {
			float allstep = xystep / ystep;
			step = Math.abs(offset[item][1] / ystep);
			if (step > (0.3) * Math.abs(allstep))
				offset[item][0] += xstep;
			else
				offset[item][0] -= xstep;

			offset[item][1] += ystep + ((0.2f) * Math.sin((1.57) * step
					/ allstep));

			if (Math.abs(offset[item][1]) > xystep) {
				move[item] = 1;
				if (ystep > 0)
					offset[item][1] = xystep;
				else
					offset[item][1] = -xystep;
			}
		} else {
			// Guards against dividing by zero when y is already back at 0.
			if (offset[item][1] != 0)
				offset[item][0] -= 2.0F * Math.abs(xstep) * (offset[item][0])
						/ Math.abs(offset[item][1]);
			// Returns at twice the outward speed while x shrinks in proportion to x/|y|; e.g. from
			// y=60 with ystep 5 it takes about 6 calls.
			offset[item][1] -= 2.0F * ystep;

			// Once y has passed zero against the outward direction, the item snaps home and phase
			// 0 starts again.
			if ((ystep < 0 && offset[item][1] > 0)
					|| (ystep >= 0 && offset[item][1] < 0)) {
				move[item] = 0;
				offset[item][0] = offset[item][1] = 0;
			}
		}
	}

	/**
	 * Always reports the key as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * lastItemDown is recorded before the range check, so -1 from itemWhichChoosed is stored but
	 * leaves the animation running.
	 */
	public void itemDown(int item) {
		lastItemDown = item;
		if (item < 0 || item >= itemCount)
			return;
		// Lifting z toward the camera makes the pressed item look larger and puts it in front
		// through the depth test.
		offset[item][2] = 80;// ZValue
		isStopAnimation = true;
	}

	/**
	 * Clears the lift of every item, not just this one, and resumes the animation.
	 */
	public void itemUp(int item) {
		lastItemDown = item;
		for (int i = 0; i < itemCount; i++)
			offset[i][2] = 0;
		isStopAnimation = false;
	}

	/**
	 * the fuction allows displaying an item
	 * 
	 * @param index
	 *            of the item
	 * @param show
	 *            flag
	 */
	public void showItem(int index, boolean show) {
		if (index >= 0 && index < itemCount) {
			this.show[index] = show;
		}
	}

	/**
	 * the function tells whether an item is displayed
	 * 
	 * @param index
	 *            of the item
	 * @return show
	 *            flag
	 */

	public boolean isShowItem(int index) {
		return (index >= 0 && index < itemCount) ? show[index] : false;
	}

	/**
	 * Takes screen coordinates with y pointing down and flips y, e.g. height 800 and touch
	 * (100,700) test against (100,100); returns the first shown item whose animated centre lies
	 * within GLMenuImage.mHitRadius, or -1.
	 */
	public int itemWhichChoosed(int[] location) {
		int ret = -1;
		int x = location[0];
		int y = screen_height - location[1];
		float xdist, ydist;
		for (int i = 0; i < itemCount; i++) {
			if (show[i]) {
				xdist = (GLMenuImage.mPos[i][0] + offset[i][0] - x);
				ydist = (GLMenuImage.mPos[i][1] + offset[i][1] - y);
				if (Math.sqrt(xdist * xdist + ydist * ydist) < GLMenuImage.mHitRadius[i]) {
					// Hit
					ret = i;
					// Stopping at the first hit gives the lower index priority where items
					// overlap.
					break;

				}

			}
		}
		return ret;
	}
}
