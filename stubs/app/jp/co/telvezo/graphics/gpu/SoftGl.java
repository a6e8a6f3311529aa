// Stand-in for the OpenGL ES 2 / EGL pixel pipeline under the maker's graphics.gpu classes. Under
// Robolectric EGL14 and GLES20 do nothing, so the graphics.gpu stand-ins keep every texture, frame
// buffer and surface here as premultiplied ARGB int arrays and draw textured triangle strips and
// point sprites into them in software, the way the GL programs would. Like GL, a texture's row 0
// is the row sampled at t = 0 (the top row of an uploaded Bitmap), and a render target's row 0 is
// window y = 0 (the bottom); a window surface turns its rows over when it posts a frame.
// Blending is premultiplied source-over (GL_ONE, GL_ONE_MINUS_SRC_ALPHA); sampling is nearest.
//
// The public part is the producer side that a camera (or the run) uses:
// queueFrame(SurfaceTexture, Bitmap) does what a camera HAL does to a SurfaceTexture: the frame
// becomes the content of the external (OES) texture the SurfaceTexture was made for, and
// onFrameAvailable is signalled, as the native BufferQueue does. copyTexture serves the
// graphics.hardware EGLImage stand-in; clearCurrentTarget serves a host shadow of GLES20.glClear
// for code that clears with GLES20 directly.
package jp.co.telvezo.graphics.gpu;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SoftGl
{
	private SoftGl()
	{
	}

	/**
	 * One pixel store: premultiplied ARGB.
	 */
	static final class Pixels
	{
		final int width;
		final int height;
		final int[] argb;

		Pixels(int width, int height)
		{
			this.width = Math.max(0, width);
			this.height = Math.max(0, height);
			this.argb = new int[this.width * this.height];
		}
	}

	/**
	 * A texture name and its content. The content is swapped as a whole, so a reader always sees
	 * one complete frame.
	 */
	static final class Texture
	{
		final int name;
		final boolean external;
		final Looper looper;
		volatile Pixels pixels;

		Texture(int name, boolean external)
		{
			this.name = name;
			this.external = external;
			this.looper = Looper.myLooper();
		}
	}

	/**
	 * What a surface offers as a draw target. A window surface learns its size from its buffer,
	 * so target() may return null when it has none.
	 */
	interface Surface
	{
		Pixels target();
	}

	private static final class State
	{
		Surface surface;
		int framebuffer;
	}

	private static final AtomicInteger sNames = new AtomicInteger(1);
	private static final Map<Integer, Texture> sTextures = new ConcurrentHashMap<>();
	private static final Map<Integer, Texture> sFramebuffers = new ConcurrentHashMap<>();
	private static final ThreadLocal<State> sState = new ThreadLocal<State>()
	{
		@Override
		protected State initialValue()
		{
			return new State();
		}
	};

	// ---------------------------------------------------------------- producer side (public)

	/**
	 * Queues one frame into a SurfaceTexture, as a camera does: the frame becomes the content of
	 * the external texture that the SurfaceTexture was created for on its consumer's thread, and
	 * the SurfaceTexture's OnFrameAvailableListener is signalled.
	 *
	 * @return false when no external texture is found for the SurfaceTexture (nothing queued)
	 */
	public static boolean queueFrame(SurfaceTexture surfaceTexture, Bitmap frame)
	{
		if (surfaceTexture == null || frame == null || frame.isRecycled()) {
			return false;
		}
		Looper looper = consumerLooper(surfaceTexture);
		Texture target = null;
		for (Texture texture : sTextures.values()) {
			if (texture.external && texture.looper == looper) {
				// The newest texture of that thread is the one the SurfaceTexture was made for.
				if (target == null || texture.name > target.name) {
					target = texture;
				}
			}
		}
		if (target == null) {
			return false;
		}
		target.pixels = fromBitmap(frame);
		signalFrameAvailable(surfaceTexture);
		return true;
	}

	/**
	 * Copies a texture into a bitmap, as an EGLImage over the texture's memory would.
	 *
	 * @param flip true to turn the rows over, which makes a render target's content upright
	 * @return bitmap, or a new ARGB_8888 bitmap when bitmap is null, recycled or of another size;
	 * null when the texture does not exist
	 */
	public static Bitmap copyTexture(int textureName, Bitmap bitmap, boolean flip)
	{
		Texture texture = sTextures.get(textureName);
		Pixels pixels = (texture == null) ? null : texture.pixels;
		if (pixels == null || pixels.width == 0 || pixels.height == 0) {
			return null;
		}
		if (bitmap == null || bitmap.isRecycled()
				|| bitmap.getWidth() != pixels.width || bitmap.getHeight() != pixels.height) {
			bitmap = Bitmap.createBitmap(pixels.width, pixels.height, Bitmap.Config.ARGB_8888);
		}
		toBitmap(pixels, bitmap, flip);
		return bitmap;
	}

	/**
	 * What glClear(GL_COLOR_BUFFER_BIT) does with that clear colour: fills the current thread's
	 * draw target. For code that calls GLES20 itself (a host shadow of GLES20 hands it on).
	 */
	public static void clearCurrentTarget(float r, float g, float b, float a)
	{
		clear((channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b));
	}

	private static int channel(float value)
	{
		return clamp(Math.round(value * 255), 255);
	}

	// ---------------------------------------------------------------- names and state

	static Texture newTexture(boolean external)
	{
		Texture texture = new Texture(sNames.getAndIncrement(), external);
		sTextures.put(texture.name, texture);
		return texture;
	}

	static Texture texture(int name)
	{
		return sTextures.get(name);
	}

	static void deleteTexture(int name)
	{
		sTextures.remove(name);
	}

	static int newFramebuffer(Texture colorAttachment)
	{
		int name = sNames.getAndIncrement();
		sFramebuffers.put(name, colorAttachment);
		return name;
	}

	static void deleteFramebuffer(int name)
	{
		sFramebuffers.remove(name);
		State state = sState.get();
		if (state.framebuffer == name) {
			state.framebuffer = 0;
		}
	}

	/**
	 * @return the previous binding
	 */
	static int bindFramebuffer(int name)
	{
		State state = sState.get();
		int previous = state.framebuffer;
		state.framebuffer = name;
		return previous;
	}

	static void makeCurrent(Surface surface)
	{
		sState.get().surface = surface;
	}

	static void releaseSurface(Surface surface)
	{
		State state = sState.get();
		if (state.surface == surface) {
			state.surface = null;
		}
	}

	static void makeCurrentNothing()
	{
		State state = sState.get();
		state.surface = null;
		state.framebuffer = 0;
	}

	/**
	 * The bound framebuffer, else the current surface; null when there is neither.
	 */
	static Pixels currentTarget()
	{
		State state = sState.get();
		if (state.framebuffer != 0) {
			Texture attachment = sFramebuffers.get(state.framebuffer);
			return (attachment == null) ? null : attachment.pixels;
		}
		return (state.surface == null) ? null : state.surface.target();
	}

	// ---------------------------------------------------------------- drawing

	static void clear(int argb)
	{
		Pixels target = currentTarget();
		if (target != null) {
			java.util.Arrays.fill(target.argb, argb);
		}
	}

	/**
	 * Draws a triangle strip of the texture into the current target.
	 *
	 * @param vertices  x, y pairs in normalized device coordinates, read from the position on
	 * @param texCoords s, t pairs, read from the position on
	 * @param color     premultiplied r, g, b, a factors, or null for none
	 */
	static void drawTriangleStrip(Pixels texture, FloatBuffer vertices, FloatBuffer texCoords, float[] color)
	{
		Pixels target = currentTarget();
		if (target == null || texture == null || texture.width == 0 || texture.height == 0
				|| target.width == 0 || target.height == 0) {
			return;
		}
		float[] v = read(vertices);
		float[] t = read(texCoords);
		int count = Math.min(v.length, t.length) / 2;
		for (int i = 0; i + 2 < count; i++) {
			drawTriangle(target, texture, v, t, i, i + 1, i + 2, color);
		}
	}

	/**
	 * Draws point sprites: the texture as a square of size pixels (of a width x height target)
	 * centred on each point, its top row at the top.
	 *
	 * @param points x, y pairs in window pixels of a width x height target, y going up
	 */
	static void drawPoints(Pixels texture, float[] points, float width, float height, float size, float[] color)
	{
		Pixels target = currentTarget();
		if (target == null || texture == null || points == null || texture.width == 0
				|| texture.height == 0 || width <= 0 || height <= 0 || size <= 0) {
			return;
		}
		float scaleX = target.width / width;
		float scaleY = target.height / height;
		float sideX = size * scaleX;
		float sideY = size * scaleY;
		for (int i = 0; i + 1 < points.length; i += 2) {
			float left = points[i] * scaleX - sideX / 2;
			float bottom = points[i + 1] * scaleY - sideY / 2;
			int x0 = Math.max(0, (int) Math.ceil(left - 0.5f));
			int x1 = Math.min(target.width - 1, (int) Math.ceil(left + sideX - 0.5f) - 1);
			int y0 = Math.max(0, (int) Math.ceil(bottom - 0.5f));
			int y1 = Math.min(target.height - 1, (int) Math.ceil(bottom + sideY - 0.5f) - 1);
			for (int y = y0; y <= y1; y++) {
				float tt = 1f - ((y + 0.5f) - bottom) / sideY;
				for (int x = x0; x <= x1; x++) {
					float s = ((x + 0.5f) - left) / sideX;
					int src = modulate(sample(texture, s, tt), color);
					int index = y * target.width + x;
					target.argb[index] = blend(src, target.argb[index]);
				}
			}
		}
	}

	private static void drawTriangle(Pixels target, Pixels texture, float[] v, float[] t,
									 int i0, int i1, int i2, float[] color)
	{
		double w = target.width;
		double h = target.height;
		double ax = (v[i0 * 2] + 1) / 2 * w, ay = (v[i0 * 2 + 1] + 1) / 2 * h;
		double bx = (v[i1 * 2] + 1) / 2 * w, by = (v[i1 * 2 + 1] + 1) / 2 * h;
		double cx = (v[i2 * 2] + 1) / 2 * w, cy = (v[i2 * 2 + 1] + 1) / 2 * h;
		float as = t[i0 * 2], at = t[i0 * 2 + 1];
		float bs = t[i1 * 2], bt = t[i1 * 2 + 1];
		float cs = t[i2 * 2], ct = t[i2 * 2 + 1];
		double area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
		if (area == 0) {
			return;
		}
		if (area < 0) {
			// Counter-clockwise order (y up) for the edge tests below.
			double x = bx; bx = cx; cx = x;
			double y = by; by = cy; cy = y;
			float s = bs; bs = cs; cs = s;
			float u = bt; bt = ct; ct = u;
			area = -area;
		}
		int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
		int maxX = Math.min(target.width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
		int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
		int maxY = Math.min(target.height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
		boolean tlA = isTopLeft(bx, by, cx, cy);
		boolean tlB = isTopLeft(cx, cy, ax, ay);
		boolean tlC = isTopLeft(ax, ay, bx, by);
		for (int y = minY; y <= maxY; y++) {
			double py = y + 0.5;
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5;
				// wa weighs vertex a: the edge b -> c opposite it, and so on.
				double wa = (cx - bx) * (py - by) - (cy - by) * (px - bx);
				double wb = (ax - cx) * (py - cy) - (ay - cy) * (px - cx);
				double wc = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
				if (!inside(wa, tlA) || !inside(wb, tlB) || !inside(wc, tlC)) {
					continue;
				}
				float s = (float) ((wa * as + wb * bs + wc * cs) / area);
				float tt = (float) ((wa * at + wb * bt + wc * ct) / area);
				int src = modulate(sample(texture, s, tt), color);
				int index = y * target.width + x;
				target.argb[index] = blend(src, target.argb[index]);
			}
		}
	}

	/**
	 * Top-left fill rule, so two triangles sharing an edge draw its pixels once.
	 */
	private static boolean isTopLeft(double fromX, double fromY, double toX, double toY)
	{
		// Counter-clockwise with y up: a left edge runs down, a top edge runs left.
		return (toY < fromY) || (toY == fromY && toX < fromX);
	}

	private static boolean inside(double weight, boolean topLeft)
	{
		return weight > 0 || (weight == 0 && topLeft);
	}

	private static int sample(Pixels texture, float s, float t)
	{
		int x = clamp((int) Math.floor(s * texture.width), texture.width - 1);
		int y = clamp((int) Math.floor(t * texture.height), texture.height - 1);
		return texture.argb[y * texture.width + x];
	}

	private static int clamp(int value, int max)
	{
		return (value < 0) ? 0 : Math.min(value, max);
	}

	private static int modulate(int argb, float[] color)
	{
		if (color == null) {
			return argb;
		}
		int a = Math.round(((argb >>> 24) & 0xff) * color[3]);
		int r = Math.round(((argb >> 16) & 0xff) * color[0]);
		int g = Math.round(((argb >> 8) & 0xff) * color[1]);
		int b = Math.round((argb & 0xff) * color[2]);
		return (clamp(a, 255) << 24) | (clamp(r, 255) << 16) | (clamp(g, 255) << 8) | clamp(b, 255);
	}

	private static int blend(int src, int dst)
	{
		int sa = (src >>> 24) & 0xff;
		if (sa == 0xff) {
			return src;
		}
		int inverse = 255 - sa;
		int a = sa + ((dst >>> 24) & 0xff) * inverse / 255;
		int r = ((src >> 16) & 0xff) + ((dst >> 16) & 0xff) * inverse / 255;
		int g = ((src >> 8) & 0xff) + ((dst >> 8) & 0xff) * inverse / 255;
		int b = (src & 0xff) + (dst & 0xff) * inverse / 255;
		return (Math.min(a, 255) << 24) | (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(b, 255);
	}

	private static float[] read(FloatBuffer buffer)
	{
		FloatBuffer view = buffer.duplicate();
		float[] values = new float[view.remaining()];
		view.get(values);
		return values;
	}

	// ---------------------------------------------------------------- conversions

	/**
	 * Uploads a bitmap the way GLUtils.texImage2D does: the bitmap's top row becomes row 0.
	 */
	static Pixels fromBitmap(Bitmap bitmap)
	{
		Pixels pixels = new Pixels(bitmap.getWidth(), bitmap.getHeight());
		bitmap.getPixels(pixels.argb, 0, pixels.width, 0, 0, pixels.width, pixels.height);
		for (int i = 0; i < pixels.argb.length; i++) {
			pixels.argb[i] = premultiply(pixels.argb[i]);
		}
		return pixels;
	}

	/**
	 * Writes pixels into a bitmap of the same size.
	 *
	 * @param flip true to turn the rows over (row 0 becomes the bitmap's bottom row)
	 */
	static void toBitmap(Pixels pixels, Bitmap bitmap, boolean flip)
	{
		int[] row = new int[pixels.width];
		for (int y = 0; y < pixels.height; y++) {
			int source = (flip ? (pixels.height - 1 - y) : y) * pixels.width;
			for (int x = 0; x < pixels.width; x++) {
				row[x] = unpremultiply(pixels.argb[source + x]);
			}
			bitmap.setPixels(row, 0, pixels.width, 0, y, pixels.width, 1);
		}
	}

	static int premultiply(int argb)
	{
		int a = (argb >>> 24) & 0xff;
		if (a == 0xff) {
			return argb;
		}
		int r = ((argb >> 16) & 0xff) * a / 255;
		int g = ((argb >> 8) & 0xff) * a / 255;
		int b = (argb & 0xff) * a / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	static int unpremultiply(int argb)
	{
		int a = (argb >>> 24) & 0xff;
		if (a == 0xff) {
			return argb;
		}
		if (a == 0) {
			return 0;
		}
		int r = Math.min(255, ((argb >> 16) & 0xff) * 255 / a);
		int g = Math.min(255, ((argb >> 8) & 0xff) * 255 / a);
		int b = Math.min(255, (argb & 0xff) * 255 / a);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	// ---------------------------------------------------------------- SurfaceTexture plumbing

	/**
	 * The thread whose looper gets the SurfaceTexture's frame signals; the consumer creates its
	 * external texture on that thread.
	 */
	private static Looper consumerLooper(SurfaceTexture surfaceTexture)
	{
		try {
			Field handlerField = SurfaceTexture.class.getDeclaredField("mOnFrameAvailableHandler");
			handlerField.setAccessible(true);
			Handler handler = (Handler) handlerField.get(surfaceTexture);
			if (handler != null) {
				return handler.getLooper();
			}
			Field looperField = SurfaceTexture.class.getDeclaredField("mCreatorLooper");
			looperField.setAccessible(true);
			return (Looper) looperField.get(surfaceTexture);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("SurfaceTexture has no frame handler", e);
		}
	}

	/**
	 * What the native BufferQueue does when a buffer is queued: SurfaceTexture's own
	 * postEventFromNative, which posts onFrameAvailable to the listener's handler.
	 */
	private static void signalFrameAvailable(SurfaceTexture surfaceTexture)
	{
		try {
			Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
			post.setAccessible(true);
			post.invoke(null, new WeakReference<>(surfaceTexture));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot signal SurfaceTexture", e);
		}
	}
}
