// Stand-in for the device's OpenGL ES 1.0 driver, which can't be had here (no EGL, no GPU). It
// draws nothing: every call is logged with its arguments and answered with a default value, and
// glGenTextures hands out fresh names. Tests give its gl to SceneRenderer as the GL thread would.
package pl.telneren.render;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GLStandIn implements InvocationHandler {

	public final List<String> calls = new ArrayList<String>();
	public final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
	private int nextName = 1;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[])args[1];
			for (int i = 0; i < (Integer)args[0]; i++) {
				names[(Integer)args[2] + i] = nextName++;
			}
		}
		return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
	}
}
