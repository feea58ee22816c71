/*
 * Stand-in for the GPU, which Robolectric does not have: GLSurfaceView's thread never calls the
 * renderer there. A plain GL10 that draws nothing (glGenTextures hands out ids, every other call
 * is taken and ignored) lets a run bring up MenuLayer's surface as that thread would.
 */
package cn.valvivia.starshow;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GLStandIn {

	private GLStandIn() {
	}

	public static GL10 create() {
		int[] nextId = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> {
					if (method.getName().equals("glGenTextures") && args[1] instanceof IntBuffer) {
						IntBuffer ids = (IntBuffer) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							ids.put(ids.position() + i, nextId[0]++);
					}
					return method.getReturnType() == int.class ? 0 : null;
				});
	}

	/**
	 * Calls MenuLayer's renderer as GLSurfaceView's thread would: surface created, sized to the
	 * view, one frame drawn.
	 */
	public static void bringUp(MenuLayer menu) {
		GL10 gl = create();
		menu.render.onSurfaceCreated(gl, null);
		menu.render.onSurfaceChanged(gl, menu.glView.getWidth(), menu.glView.getHeight());
		menu.render.onDrawFrame(gl);
	}
}
