/*
 * Draws 2D shapes with OpenGL ES 1.x client arrays. It handles bitmap sprites, whole numbers drawn
 * from a digit atlas texture, antialiased lines, filled rectangles, and outlined plain and rounded
 * rectangles. initCapabilities reads the extension string once and sets the two NPOT flags.
 * roundTextureSize and isValidTextureSize use those flags to choose texture sizes, and before that
 * call both flags are false, so power-of-two sizes are required. Every draw writes coordinates
 * into a reusable array, copies it into a direct NIO buffer and points GL at it. The static line,
 * rectangle and corner buffers are shared by every call. None of these methods enable client
 * arrays or texturing themselves.
 */
package app.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class GlUtil {
	/**
	 * Stays true after the first initCapabilities, so later calls return at once.
	 */
	private static boolean initialized = false;
	/**
	 * npotLimited covers non-repeating textures and npotFull covers repeating ones;
	 * initCapabilities sets npotLimited whenever it sets npotFull.
	 */
	private static boolean npotLimited;
	private static boolean npotFull;

	// Rounds a texture dimension to a size the GL implementation accepts
	public static final int roundTextureSize(int v, boolean repeat, boolean roundDown) {
		// repeat picks the capability: repeat textures need full NPOT support, other textures
		// only the limited kind. Unsupported sizes go to a power of two, and otherwise odd sizes
		// become even.
		if ((repeat ? !npotFull : !npotLimited) && !StringUtils.isPowerOfTwo(v)) {
			int n = StringUtils.nextPowerOfTwo(v);
			// With roundDown, sizes under 5/8 of the next power of two round down. For example, 300
			// becomes 256 because it is below 320, while 330 becomes 512.
			v = roundDown && v < n * 5 / 8 ? n >> 1 : n;
		} else if ((v & 1) != 0) {
			v++;
		}
		return v;
	}

	/**
	 * Logs the error code and its GLU text and does not throw. glGetError returns one flag per
	 * call, so any other pending flags stay set.
	 */
	private static final void checkGlError(GL10 gl) {
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.error("load texture error: " + error + " " + GLU.gluErrorString(error));
		}
	}

	/**
	 * Holds one texture made from a bitmap and draws rectangles of it as two-triangle strips.
	 */
	public static class GlSprite {
		private FloatBuffer vertexBuffer;
		private FloatBuffer texCoordBuffer;
		private float[] vertices;
		private float[] texCoords;
		/**
		 * A one-element array because glGenTextures and glDeleteTextures take arrays; 0 means no
		 * texture is held.
		 */
		private int[] textureId = new int[1];

		/**
		 * Size of the bitmap before any rescaling, so drawTexture maps source pixels against the
		 * original image even when a stretched copy was uploaded.
		 */
		private int width;
		private int height;

		private IntBuffer colorBuffer;
		private int[] colors;

		/**
		 * The decoded bitmap is recycled after upload; GL keeps its own copy of the pixels.
		 */
		public void loadResource(GL10 gl, Context context, int resourceId, boolean deletePrevious) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			loadBitmap(gl, bitmap, deletePrevious);
			bitmap.recycle();
		}

		/**
		 * Both sides are rounded as repeating textures with roundDown. Without NPOT support, a
		 * 300x200 bitmap becomes 256x256, because 200 is above 160, which is 5/8 of 256. With full
		 * NPOT it stays 300x200. Only the temporary scaled copy is recycled, and the caller's
		 * bitmap is left alone.
		 */
		public void loadBitmap(GL10 gl, Bitmap bitmap, boolean deletePrevious) {
			if (deletePrevious) {
				deleteTexture(gl);
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			int potWidth = roundTextureSize(width, true, true);
			int potHeight = roundTextureSize(height, true, true);
			Bitmap potBitmap;
			if (potWidth != width || potHeight != height) {
				potBitmap = Bitmap.createScaledBitmap(bitmap, potWidth, potHeight, true);
				bitmap = potBitmap;
			} else {
				potBitmap = null;
			}
			// When the sizes differed, this uploads the scaled copy, with linear filtering and
			// repeat wrapping.
			loadBitmapTexture(gl, textureId, bitmap, true, true);
			if (potBitmap != null) {
				potBitmap.recycle();
			}
		}

		public void deleteTexture(GL10 gl) {
			if (textureId[0] != 0) {
				gl.glDeleteTextures(1, textureId, 0);
				textureId[0] = 0;
			}
		}

		/**
		 * The texture coordinate is the source offset divided by the bitmap size and by
		 * sceneScale. With a 100-pixel-wide bitmap, sceneScale 2, width 100 and srcX 0, u runs
		 * from 0 to 0.5, so the quad shows half the texture. The parameter width shadows the
		 * field, so this.width is the bitmap width.
		 */
		public void drawTexture(GL10 gl, float x, float y, float width, float height, float sceneScale, boolean hasColor, int color,
				float srcX, float srcY) {
			// Allocated on the first draw, then reused by every later draw.
			if (vertexBuffer == null) {
				vertices = new float[4 * 2];
				texCoords = new float[4 * 2];
				vertexBuffer = newFloatBuffer(vertices.length);
				texCoordBuffer = newFloatBuffer(texCoords.length);
			}
			float x2 = x + width;
			float y2 = y + height;
			float u1 = srcX / (float) this.width / sceneScale;
			float u2 = u1 + (width / (float) this.width / sceneScale);
			float v1 = srcY / (float) this.height / sceneScale;
			float v2 = v1 + (height / (float) this.height / sceneScale);
			// Order is top-left, top-right, bottom-left, bottom-right, which the triangle strip
			// turns into two triangles.
			vertices[0] = x;
			vertices[1] = y;
			vertices[2] = x2;
			vertices[3] = y;
			vertices[4] = x;
			vertices[5] = y2;
			vertices[6] = x2;
			vertices[7] = y2;
			texCoords[0] = u1;
			texCoords[1] = v1;
			texCoords[2] = u2;
			texCoords[3] = v1;
			texCoords[4] = u1;
			texCoords[5] = v2;
			texCoords[6] = u2;
			texCoords[7] = v2;
			// Without hasColor no color pointer is set here, so the color source is left to the
			// caller's GL state.
			if (hasColor) {
				if (colorBuffer == null) {
					colors = new int[4];
					colorBuffer = newIntBuffer(colors.length);
				}
				int rgba = toRgba(color);
				for (int i = 0; i < 4; i++) {
					colors[i] = rgba;
				}
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
			// put writes from position 0, and the position is reset so GL reads from the start.
			// The Buffer cast binds the call to Buffer.position, which every Java runtime has.
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).position(0);
			texCoordBuffer.put(texCoords);
			((Buffer) texCoordBuffer).position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			if (hasColor) {
				colorBuffer.put(colors);
				((Buffer) colorBuffer).position(0);
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
			}
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}

		/**
		 * Draws the whole rectangle with no tint, starting at source offset 0,0.
		 */
		public void drawTextureRect(GL10 gl, RectF r, float sceneScale) {
			drawTexture(gl, r.left, r.top, r.right - r.left, r.bottom - r.top, sceneScale, false, 0, 0, 0);
		}
	}

	/**
	 * Draws a non-negative int with digits taken from a one-row atlas of 0 to 9 that loadFont
	 * renders. Each digit is one quad made of six vertices. Quads collect in the arrays and go to
	 * GL in a single glDrawArrays when flushed.
	 */
	public static class GlText {

		// Digit outlines, shared by all instances
		private static Path[] glyphPaths;
		/**
		 * Bounds of each digit path from the latest loadFont, used to place it in its atlas cell.
		 */
		private static RectF[] glyphRects;

		private int[] textureId = new int[1];
		private FloatBuffer vertexBuffer;
		private FloatBuffer texCoordBuffer;
		private IntBuffer colorBuffer;
		private float[] vertices;
		private float[] texCoords;
		private int[] quadColors;
		/**
		 * Quads written to the arrays but not yet drawn.
		 */
		private int quadCount;
		/**
		 * Width in texels of each digit's cell, and the x of its left edge in the atlas.
		 */
		private int[] charAdvances = new int[10];
		private int[] charOffsets = new int[10];
		private int textureWidth;
		private int textureHeight;
		/**
		 * Atlas row height in texels, including 2 texels of padding.
		 */
		private int glyphHeight;
		/**
		 * Row height divided by the load size, so a draw at size s gives quads scaleFactor * s
		 * tall.
		 */
		private float scaleFactor;
		/**
		 * The requested size, kept before loadFont clamps its local copy to 240.
		 */
		private float fontSize;
		/**
		 * Selects buffer room for 512 digits instead of 10. It takes effect only before the arrays
		 * are first allocated.
		 */
		private boolean largeBatch;
		/**
		 * When set, quad corners are rounded to whole units and the atlas is loaded with nearest
		 * filtering.
		 */
		private boolean pixelSnap;
		/**
		 * The filter flush last applied to this texture. Tracking it means glTexParameter is only
		 * called when the filter changes.
		 */
		private boolean linearFilter;
		private boolean batched;
		private boolean textureBound;
		/**
		 * True when the last draw was above 240. The atlas is never rendered larger than that, so
		 * flush switches to linear filtering for these draws.
		 */
		private boolean largeSize;
		/**
		 * Gap between digits, as a fraction of the width of digit 0.
		 */
		private float spacing = 0.1f;

		/**
		 * Binds the texture once per batch. Only the first quadCount quads are copied: 12 floats
		 * and 6 colors each.
		 */
		private void flush(GL10 gl) {
			if (quadCount == 0) {
				return;
			}
			if (!textureBound) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
				textureBound = true;
				// Only in pixelSnap mode. For example, drawing at 300 switches to linear
				// filtering, and a later draw at 20 switches back to nearest.
				if (pixelSnap && linearFilter != largeSize) {
					linearFilter = largeSize;
					setTextureFilter(gl, largeSize);
				}
			}
			vertexBuffer.put(vertices, 0, quadCount * 6 * 2);
			((Buffer) vertexBuffer).position(0);
			texCoordBuffer.put(texCoords, 0, quadCount * 6 * 2);
			((Buffer) texCoordBuffer).position(0);
			colorBuffer.put(quadColors, 0, quadCount * 6);
			((Buffer) colorBuffer).position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, quadCount * 6);
			quadCount = 0;
		}

		/**
		 * Renders each digit's outline path into an ARGB bitmap, left to right with 1-texel gaps.
		 * It converts the bitmap to RGBA bytes and uploads them as a clamped texture.
		 */
		public void loadFont(GL10 gl, float fontSize, Typeface typeface, boolean large, boolean pixelSnap) {
			this.pixelSnap = pixelSnap;
			// vertices is allocated by the first drawScaledText, so later loads cannot change the
			// batch capacity.
			if (vertices == null) {
				this.largeBatch = large;
			}
			this.fontSize = fontSize;
			if (fontSize > 240) {
				fontSize = 240;
			}
			// Releases the texture from an earlier load before a new name is generated.
			deleteTexture(gl);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTypeface(typeface);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setSubpixelText(true);
			paint.setTextSize(fontSize);
			paint.setColor(0xFFFFFFFF);

			// These are static, so all instances share them; each path is reset after drawing.
			if (glyphPaths == null) {
				glyphPaths = new Path[10];
				glyphRects = new RectF[10];
				for (int i = 0; i < 10; i++) {
					glyphPaths[i] = new Path();
					glyphRects[i] = new RectF();
				}
			}
			// Starting at 1 leaves a one-texel margin on the left.
			int x = 1;
			float top = 0;
			float bottom = 0;
			for (int i = 0; i < 10; i++) {
				Path path = glyphPaths[i];
				RectF rect = glyphRects[i];
				String t = String.valueOf(i);
				// The path is built at baseline 0, so its top is negative and its bottom is the
				// descent.
				paint.getTextPath(t, 0, 1, 0, 0, path);
				path.close();
				path.computeBounds(rect, true);
				// top and bottom hold the union over all digits, so one row height fits the
				// tallest digit.
				if (top > rect.top) {
					top = rect.top;
				}
				if (bottom < rect.bottom) {
					bottom = rect.bottom;
				}
				// Adding 0.95 rounds up unless the fraction is below 0.05: 12.3 gives 13, and
				// 12.04 gives 12.
				int width = (int) (rect.right - rect.left + 0.95f);
				charAdvances[i] = width;
				charOffsets[i] = x;
				x += width + 1;
			}
			// For example, top -17.2 and bottom 0.3 give 18 + 2 = 20, and baselineY (int)(17.7) +
			// 1 = 18.
			int height = (int) (bottom - top + 0.95f) + 2;
			glyphHeight = height;
			int baselineY = (int) (-top + 0.5f) + 1;
			scaleFactor = height / fontSize;

			// The atlas is sized as non-repeating. Without NPOT support a 130-texel row becomes
			// 256, and with it the row stays 130.
			textureWidth = roundTextureSize(x, false, false);
			textureHeight = roundTextureSize(height, false, false);
			Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			for (int i = 0; i < 10; i++) {
				canvas.save();
				// Moves the glyph's left bound onto its cell offset and its baseline onto
				// baselineY.
				canvas.translate(charOffsets[i] - glyphRects[i].left, baselineY);
				canvas.drawPath(glyphPaths[i], paint);
				canvas.restore();
				glyphPaths[i].reset();
			}

			int[] pixels = new int[textureWidth * textureHeight];
			bitmap.getPixels(pixels, 0, textureWidth, 0, 0, textureWidth, textureHeight);
			// White texels carrying the rendered alpha
			byte[] buf = new byte[textureWidth * textureHeight * 4];
			int bufPos = 0;
			// RGB is fixed at white. Under GL_MODULATE the vertex color alone sets the hue, and
			// the glyph coverage sets the alpha.
			for (int i = 0; i < pixels.length; i++) {
				buf[bufPos++] = (byte) 0xFF;
				buf[bufPos++] = (byte) 0xFF;
				buf[bufPos++] = (byte) 0xFF;
				buf[bufPos++] = (byte) (pixels[i] >> 24);
			}
			// Linear filtering unless pixelSnap.
			loadTexture(gl, textureId, textureWidth, textureHeight, buf, !pixelSnap, false);
			// Only flush reads this, and only in pixelSnap mode, when the texture was just made
			// with nearest filtering.
			linearFilter = false;

			bitmap.recycle();

		}

		/**
		 * Forgets the texture name without a GL call, so later deleteTexture or loadFont calls
		 * will not delete it.
		 */
		public void invalidate() {
			textureId[0] = 0;
		}

		/**
		 * Draws at the size given to the last loadFont, before the 240 clamp.
		 */
		public void drawText(GL10 gl, int number, float x, float y, int alignHor, int alignVer, int color) {
			drawScaledText(gl, number, x, y, alignHor, alignVer, color, fontSize);
		}

		/**
		 * Negative numbers are drawn as 0. The first loop takes digits from the lowest up, adds up
		 * their widths and gaps, and counts them. For 305 that gives length 3 and div 100, and the
		 * second loop then reads 3, 0, 5 through number / div % 10. alignHor 0 centers the number
		 * and 1 right-aligns it, and any other value treats x as the left edge. alignVer 0 centers
		 * it vertically and 1 makes y the bottom edge, and any other value makes y the top.
		 */
		public void drawScaledText(GL10 gl, int number, float x, float y, int alignHor, int alignVer, int color, float fontSize) {
			if (number < 0) {
				number = 0;
			}
			int n = number;

			float h = this.scaleFactor * fontSize;
			// Equals the draw size over the clamped load size: a font loaded at 20 and drawn at 40
			// gives scale 2.
			float scale = h / this.glyphHeight;
			float totalWidth = 0;
			float spacing = (float) this.charAdvances[0] * scale * this.spacing;
			largeSize = fontSize > 240;
			int div = 1;
			int length = 1;
			for (;;) {
				int value = n % 10;
				n /= 10;
				totalWidth += this.charAdvances[value] * scale;
				if (n == 0) {
					break;
				}
				totalWidth += spacing;

				length++;
				div *= 10;
			}
			if (alignHor == 0) {
				x -= totalWidth / 2;
			} else if (alignHor == 1) {
				x -= totalWidth;
			}
			if (alignVer == 0) {
				y -= h / 2;
			} else if (alignVer == 1) {
				y -= h;
			}
			// Ten quads are enough for one unbatched call, since an int has at most 10 digits.
			if (vertexBuffer == null) {
				int maxChars = largeBatch ? 512 : 10;
				vertices = new float[maxChars * 6 * 2];
				texCoords = new float[maxChars * 6 * 2];
				quadColors = new int[maxChars * 6];

				vertexBuffer = newFloatBuffer(vertices.length);
				texCoordBuffer = newFloatBuffer(texCoords.length);
				colorBuffer = newIntBuffer(quadColors.length);
			}
			// Unless batched, each call starts and draws its own batch. Otherwise quads build up
			// until 512 are queued.
			if (!batched) {
				quadCount = 0;
				textureBound = false;
			}
			int rgba = toRgba(color);
			// du is one texel in u. dv is the part of the atlas height the glyph row covers, for
			// example 20 / 32.
			float du = 1.0f / (float) textureWidth;
			float dv = (float) this.glyphHeight / (float) textureHeight;

			for (int i = 0; i < length; i++) {

				int charIndex = number / div % 10;
				div /= 10;

				float charWidth = charAdvances[charIndex] * scale;
				float xx = x;
				float yy = y;
				// (int)(v + 0.5f) rounds non-negative coordinates to the nearest whole unit.
				if (pixelSnap) {
					xx = (int) (xx + 0.5f);
					yy = (int) (yy + 0.5f);
				}

				float xx2 = xx + charWidth;
				float yy2 = yy + h;
				float u0 = charOffsets[charIndex] * du;
				float u1 = u0 + du * charAdvances[charIndex];

				// Two triangles: top-left, top-right, bottom-left, then top-right, bottom-left,
				// bottom-right.
				int quadIndex = quadCount * 6 * 2;
				vertices[quadIndex + 0] = xx;
				vertices[quadIndex + 1] = yy;
				vertices[quadIndex + 2] = xx2;
				vertices[quadIndex + 3] = yy;
				vertices[quadIndex + 4] = xx;
				vertices[quadIndex + 5] = yy2;
				vertices[quadIndex + 6] = xx2;
				vertices[quadIndex + 7] = yy;
				vertices[quadIndex + 8] = xx;
				vertices[quadIndex + 9] = yy2;
				vertices[quadIndex + 10] = xx2;
				vertices[quadIndex + 11] = yy2;
				texCoords[quadIndex + 0] = u0;
				texCoords[quadIndex + 1] = 0;
				texCoords[quadIndex + 2] = u1;
				texCoords[quadIndex + 3] = 0;
				texCoords[quadIndex + 4] = u0;
				texCoords[quadIndex + 5] = dv;
				texCoords[quadIndex + 6] = u1;
				texCoords[quadIndex + 7] = 0;
				texCoords[quadIndex + 8] = u0;
				texCoords[quadIndex + 9] = dv;
				texCoords[quadIndex + 10] = u1;
				texCoords[quadIndex + 11] = dv;

				quadIndex = quadCount * 6;
				for (int j = 0; j < 6; j++) {
					quadColors[quadIndex + j] = rgba;
				}
				x += charWidth + spacing;
				quadCount++;

				// 512 quads fill the large arrays, so they are drawn before more are written.
				if (quadCount >= 512) {
					flush(gl);
				}
			}

			if (!batched) {
				flush(gl);
			}
		}

		public void deleteTexture(GL10 gl) {
			if (textureId[0] != 0) {
				gl.glDeleteTextures(1, textureId, 0);
				textureId[0] = 0;
			}
		}
	}

	/**
	 * The horizontal edges reach 0.45 of the stroke past each side so the corners are covered.
	 * With a stroke of 2, they extend 0.9.
	 */
	public static void drawRectOutline(GL10 gl, RectF r, float strokeWidth, int color) {
		float widthOffset = strokeWidth * 0.45f;
		GlUtil.drawLine(gl, r.left - widthOffset, r.top, r.right + widthOffset, r.top, strokeWidth, color);
		GlUtil.drawLine(gl, r.left - widthOffset, r.bottom, r.right + widthOffset, r.bottom, strokeWidth, color);
		GlUtil.drawLine(gl, r.left, r.top - widthOffset, r.left, r.bottom + widthOffset, strokeWidth, color);
		GlUtil.drawLine(gl, r.right, r.top - widthOffset, r.right, r.bottom + widthOffset, strokeWidth, color);
	}

	/**
	 * Used only for float buffers.
	 */
	private static ByteOrder byteOrder = ByteOrder.nativeOrder();

	/**
	 * Scratch arrays and buffers for drawLine, fillRect and drawCorner. Each set is allocated on
	 * first use and shared by all later calls.
	 */
	private static FloatBuffer vertexBuffer;
	private static IntBuffer colorBuffer;
	private static float[] vertices;
	private static int[] colors;
	private static FloatBuffer rectVertexBuffer;
	private static IntBuffer rectColorBuffer;
	private static float[] rectVertices;
	private static int[] rectColors;
	private static FloatBuffer cornerVertexBuffer;
	private static IntBuffer cornerColorBuffer;
	private static float[] cornerVertices;
	private static int[] cornerColors;

	// Antialiased line drawn as a triangle strip whose outer edges fade to zero alpha
	public static void drawLine(GL10 gl, float x1, float y1, float x2, float y2, float strokeWidth, int color) {
		// Each end is shifted only in the wide sloped case; in the other cases this stays 0 and
		// the ends do not move.
		float outerX = 0;
		if (strokeWidth <= 0) {
			return;
		}
		// Vertex order across the line is fade, core, core, fade. aa is the half-width of the
		// solid core and strokeOffset is the width of each fade ramp. For a width of 2.5, aa =
		// 0.38 + 0.58 * 0.5 = 0.67, so the core is 1.34 wide and the total is 3.5. Below width 1
		// the alpha is scaled down instead: width 0.5 turns alpha 255 into 127.
		int alpha = color >>> 24;
		int intPart = (int) strokeWidth;
		float fractionPart = strokeWidth - intPart;
		float aa;
		float strokeOffset;
		if (strokeWidth < 1) {
			strokeOffset = 0.48f + 0.32f * fractionPart;
			aa = 0.05f;
			alpha *= fractionPart;
		} else if (strokeWidth < 2) {
			strokeOffset = 0.768f + 0.312f * fractionPart;
			aa = 0.05f + 0.33f * fractionPart;
		} else if (strokeWidth < 3) {
			strokeOffset = 1.08f;
			aa = 0.38f + 0.58f * fractionPart;
		} else if (strokeWidth < 4) {
			strokeOffset = 1.08f;
			aa = 0.96f + 0.48f * fractionPart;
		} else if (strokeWidth < 5) {
			strokeOffset = 1.08f;
			aa = 1.44f + 0.46f * fractionPart;
		} else if (strokeWidth < 6) {
			strokeOffset = 1.08f;
			aa = 1.9f + 0.6f * fractionPart;
		} else {
			strokeOffset = 1.08f;
			aa = 2.5f + (strokeWidth - 6) * 0.5f;
		}
		float slopeX = x2 - x1;
		float slopeY = y2 - y1;
		// aa/strokeOffset end up as x offsets, aaY/strokeOffsetY as the matching y offsets
		float aaY;
		float strokeOffsetY;
		float outerY;
		// Near-vertical lines keep their offsets on x. At width 1 or less the ramps collapse, and
		// the core becomes exactly 1 unit wide (aa 0.5).
		if (Math.abs(slopeX) < 0.01f) {
			if (strokeWidth <= 1) {
				outerY = 0;
				aaY = 0;
				aa = 0.5f;
				strokeOffsetY = 0;
				strokeOffset = 0;
			} else {
				outerY = 0;
				aaY = 0;
				strokeOffsetY = 0;
			}
		} else if (Math.abs(slopeY) < 0.01f) {
			if (strokeWidth <= 1) {
				outerY = 0;
				aaY = 0.5f;
				aa = 0;
				strokeOffsetY = 0;
			} else {
				aaY = aa;
				strokeOffsetY = strokeOffset;
				outerY = 0;
				aa = 0;
			}
			strokeOffset = 0;
		} else if (strokeWidth < 3) {
			double tan = slopeY / slopeX;
			if ((tan > 2.4142f) || (tan <= -2.4142f)) {
				aaY = 0.1f * aa;
				strokeOffsetY = 0.6f * strokeOffset;
			} else if (tan > 0.4142f) {
				strokeOffsetY = strokeOffset * 0.7071f;
				strokeOffset = -0.7071f * strokeOffset;
				aaY = aa * 0.7071f;
				aa = -0.7071f * aa;
			} else if (tan > -0.4142f) {
				aaY = aa;
				aa = 0.1f * aa;
				strokeOffsetY = strokeOffset;
				strokeOffset = 0.6f * strokeOffset;
			} else {
				aa *= 0.7071f;
				strokeOffset *= 0.7071f;
				aaY = aa;
				strokeOffsetY = strokeOffset;
			}
			outerY = 0;
		} else {
			float negSlopeY = y1 - y2;
			double normalizer = Math.sqrt(negSlopeY * negSlopeY + slopeX * slopeX);
			outerY = (float) (negSlopeY / normalizer);
			float dirX = (float) (slopeX / normalizer);
			aaY = aa * dirX;
			strokeOffsetY = dirX * strokeOffset;
			outerX = -dirX;
			strokeOffset *= outerY;
			aa *= outerY;
		}
		float outerX2 = outerX * 0.5f;
		float x1a = x1 + outerX2;
		float outerY2 = 0.5f * outerY;
		float y1a = y1 + outerY2;
		float x2a = x2 - outerX2;
		float y2a = y2 - outerY2;
		if (vertexBuffer == null) {
			vertices = new float[8 * 2];
			colors = new int[8];
			vertexBuffer = newFloatBuffer(vertices.length);
			colorBuffer = newIntBuffer(colors.length);
		}

		// Each across-line offset gives one start and one end vertex, so the 8 vertices make 3
		// quads: a fade, the core and a fade.
		vertices[0] = x1a - aa - strokeOffset - outerX;
		vertices[1] = y1a - aaY - strokeOffsetY - outerY;
		vertices[2] = x2a - aa - strokeOffset + outerX;
		vertices[3] = y2a - aaY - strokeOffsetY + outerY;
		vertices[4] = x1a - aa - outerX;
		vertices[5] = y1a - aaY - outerY;
		vertices[6] = x2a - aa + outerX;
		vertices[7] = y2a - aaY + outerY;
		vertices[8] = x1a + aa - outerX;
		vertices[9] = y1a + aaY - outerY;
		vertices[10] = x2a + aa + outerX;
		vertices[11] = y2a + aaY + outerY;
		vertices[12] = x1a + aa + strokeOffset - outerX;
		vertices[13] = y1a + aaY + strokeOffsetY - outerY;
		vertices[14] = x2a + aa + strokeOffset + outerX;
		vertices[15] = y2a + aaY + strokeOffsetY + outerY;

		// fadeColor keeps only RGB, so its alpha is 0; lineColor uses the possibly reduced alpha.
		color &= 0xFFFFFF;
		int lineColor = toRgba((alpha << 24) | color);
		int fadeColor = toRgba(color);

		colors[0] = fadeColor;
		colors[1] = fadeColor;
		colors[2] = lineColor;
		colors[3] = lineColor;
		colors[4] = lineColor;
		colors[5] = lineColor;
		colors[6] = fadeColor;
		colors[7] = fadeColor;
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
		colorBuffer.put(colors);
		((Buffer) colorBuffer).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 8);
	}

	/**
	 * One flat-colored quad drawn as a four-vertex strip.
	 */
	public static void fillRect(GL10 gl, RectF r, int color) {
		if (rectVertexBuffer == null) {
			rectVertices = new float[8];
			rectColors = new int[4];
			rectVertexBuffer = newFloatBuffer(rectVertices.length);
			rectColorBuffer = newIntBuffer(rectColors.length);
		}
		rectVertices[0] = r.left;
		rectVertices[1] = r.top;
		rectVertices[2] = r.right;
		rectVertices[3] = r.top;
		rectVertices[4] = r.left;
		rectVertices[5] = r.bottom;
		rectVertices[6] = r.right;
		rectVertices[7] = r.bottom;
		int rgba = toRgba(color);
		for (int i = 0; i < rectColors.length; i++) {
			rectColors[i] = rgba;
		}
		rectVertexBuffer.put(rectVertices);
		((Buffer) rectVertexBuffer).position(0);
		rectColorBuffer.put(rectColors);
		((Buffer) rectColorBuffer).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectVertexBuffer);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, rectColorBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * The radius is capped at half the shorter side: a 100x40 rectangle with radius 30 uses 20.
	 * The straight edges are shortened by the radius, and each corner arc is centered the radius
	 * in from both sides.
	 */
	public static void drawRoundRect(GL10 gl, RectF r, float radius, float strokeWidth, int color) {
		float maxRadius = Math.min(r.width(), r.height()) * 0.5f;
		if (radius > maxRadius) {
			radius = maxRadius;
		}
		drawLine(gl, r.left + radius, r.top, r.right - radius, r.top, strokeWidth, color);
		drawLine(gl, r.left + radius, r.bottom, r.right - radius, r.bottom, strokeWidth, color);
		drawLine(gl, r.left, r.top + radius, r.left, r.bottom - radius, strokeWidth, color);
		drawLine(gl, r.right, r.top + radius, r.right, r.bottom - radius, strokeWidth, color);
		drawCorner(gl, r.right - radius, r.top + radius, radius, 0, strokeWidth, color);
		drawCorner(gl, r.left + radius, r.top + radius, radius, 1, strokeWidth, color);
		drawCorner(gl, r.left + radius, r.bottom - radius, radius, 2, strokeWidth, color);
		drawCorner(gl, r.right - radius, r.bottom - radius, radius, 3, strokeWidth, color);
	}

	// Quarter circle around (x, y); corner picks the quadrant (0 = top right, then counter-clockwise)
	public static void drawCorner(GL10 gl, float x, float y, float radius, int corner, float strokeWidth, int color) {
		// Uses the same width table as drawLine, applied along the radius instead of across a
		// line.
		if (strokeWidth <= 0) {
			return;
		}
		if (cornerVertexBuffer == null) {
			cornerVertices = new float[39 * 4];
			cornerColors = new int[39 * 2];
			cornerVertexBuffer = newFloatBuffer(cornerVertices.length);
			cornerColorBuffer = newIntBuffer(cornerColors.length);
		}
		int alpha = color >>> 24;
		int intPart = (int) strokeWidth;
		float fractionPart = strokeWidth - intPart;
		float aa;
		float strokeOffset;
		if (strokeWidth < 1) {
			strokeOffset = 0.48f + 0.32f * fractionPart;
			aa = 0.05f;
			alpha *= fractionPart;
		} else if (strokeWidth < 2) {
			strokeOffset = 0.768f + 0.312f * fractionPart;
			aa = 0.05f + 0.33f * fractionPart;
		} else if (strokeWidth < 3) {
			strokeOffset = 1.08f;
			aa = 0.38f + 0.58f * fractionPart;
		} else if (strokeWidth < 4) {
			strokeOffset = 1.08f;
			aa = 0.96f + 0.48f * fractionPart;
		} else if (strokeWidth < 5) {
			strokeOffset = 1.08f;
			aa = 1.44f + 0.46f * fractionPart;
		} else if (strokeWidth < 6) {
			strokeOffset = 1.08f;
			aa = 1.9f + 0.6f * fractionPart;
		} else {
			strokeOffset = 1.08f;
			aa = 2.5f + (strokeWidth - 6) * 0.5f;
		}
		int rgb = color & 0xFFFFFF;
		int lineColor = toRgba((alpha << 24) | rgb);
		int fadeColor = toRgba(rgb);
		// 1.5707964 is π/2 and 0.19634955 is π/16, so 9 samples give 8 segments across a quarter
		// turn.
		float startAngle = corner * 1.5707964f;
		int vertexIndex = 0;
		int colorIndex = 0;
		for (int i = 0; i <= 8; i++) {
			double angle = 0.19634955f * i + startAngle;
			float sinv = (float) Math.sin(angle);
			float cosv = (float) Math.cos(angle);
			float xx = x + cosv * radius;
			float yy = y - sinv * radius;
			// Each sample has four points along its radius: inner fade, inner core, outer core and
			// outer fade.
			float aaX = aa * cosv;
			float aaY = -aa * sinv;
			float strokeX = cosv * strokeOffset;
			float strokeY = -strokeOffset * sinv;
			float innerX = xx - aaX;
			float innerY = yy - aaY;
			cornerVertices[vertexIndex] = innerX - strokeX;
			cornerVertices[vertexIndex + 1] = innerY - strokeY;
			cornerVertices[vertexIndex + 4] = innerX;
			cornerVertices[vertexIndex + 5] = innerY;
			float outerX = cornerVertices[vertexIndex + 8] = xx + aaX;
			float outerY = cornerVertices[vertexIndex + 9] = yy + aaY;
			cornerVertices[vertexIndex + 12] = outerX + strokeX;
			cornerVertices[vertexIndex + 13] = outerY + strokeY;
			cornerColors[colorIndex + 6] = fadeColor;
			cornerColors[colorIndex + 0] = fadeColor;
			cornerColors[colorIndex + 4] = lineColor;
			cornerColors[colorIndex + 2] = lineColor;
			// The first and last samples only interleave with their neighbor, one float pair
			// apart.
			if (i == 0 || i == 8) {
				vertexIndex += 2;
				colorIndex++;
				continue;
			}
			// Interior steps repeat the strip backwards so the next segment continues from here
			float lastX = cornerVertices[vertexIndex + 12];
			cornerVertices[vertexIndex + 16] = lastX;
			cornerVertices[vertexIndex + 14] = lastX;
			float lastY = cornerVertices[vertexIndex + 13];
			cornerVertices[vertexIndex + 17] = lastY;
			cornerVertices[vertexIndex + 15] = lastY;
			cornerVertices[vertexIndex + 18] = cornerVertices[vertexIndex + 0];
			cornerVertices[vertexIndex + 19] = cornerVertices[vertexIndex + 1];
			cornerVertices[vertexIndex + 22] = cornerVertices[vertexIndex + 4];
			cornerVertices[vertexIndex + 23] = cornerVertices[vertexIndex + 5];
			cornerVertices[vertexIndex + 26] = cornerVertices[vertexIndex + 8];
			cornerVertices[vertexIndex + 27] = cornerVertices[vertexIndex + 9];
			cornerVertices[vertexIndex + 30] = cornerVertices[vertexIndex + 12];
			cornerVertices[vertexIndex + 31] = cornerVertices[vertexIndex + 13];
			cornerColors[colorIndex + 8] = fadeColor;
			cornerColors[colorIndex + 7] = fadeColor;
			cornerColors[colorIndex + 15] = fadeColor;
			cornerColors[colorIndex + 9] = fadeColor;
			cornerColors[colorIndex + 13] = lineColor;
			cornerColors[colorIndex + 11] = lineColor;
			// 8 segments of 8 vertices plus 2 joining vertices for each of the 7 interior samples
			// gives 78 vertices, the count drawn below.
			vertexIndex += 20;
			colorIndex += 10;
		}
		cornerVertexBuffer.put(cornerVertices);
		((Buffer) cornerVertexBuffer).position(0);
		cornerColorBuffer.put(cornerColors);
		((Buffer) cornerColorBuffer).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, cornerVertexBuffer);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, cornerColorBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 78);
	}

	/**
	 * Holds a texture name; reset forgets it without deleting it.
	 */
	public static class TextureHolder {
		private int[] textureId = new int[1];

		public void reset() {
			textureId[0] = 0;
		}
	}

	/**
	 * An invalid size is logged but the upload still happens. A new name overwrites textureId[0]
	 * and is left bound.
	 */
	public static final void loadBitmapTexture(GL10 gl, int[] textureId, Bitmap bitmap, boolean linearFilter, boolean repeat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (!isValidTextureSize(width, repeat) || !isValidTextureSize(height, repeat)) {
			Log.error("invalid tex size: " + width + "x" + height);
		}
		gl.glGenTextures(1, textureId, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
		setTextureParams(gl, linearFilter, repeat);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		checkGlError(gl);
	}

	/**
	 * Needs a current GL context. Extension names are matched as substrings of the extension
	 * string.
	 */
	public static void initCapabilities(GL10 gl) {
		if (initialized) {
			return;
		}
		String extString = gl.glGetString(GL10.GL_EXTENSIONS);
		npotFull = extString.contains("GL_OES_texture_npot") || extString.contains("GL_ARB_texture_non_power_of_two");
		npotLimited = npotFull || extString.contains("GL_APPLE_texture_2D_limited_npot") || extString.contains("GL_IMG_texture_npot");
		initialized = true;
	}

	public static final boolean isValidTextureSize(int v, boolean repeat) {
		// Matches roundTextureSize: without the needed capability only powers of two pass,
		// otherwise any even size does. For example, 320 fails without NPOT support and passes
		// with it.
		return (repeat ? !npotFull : !npotLimited) ? StringUtils.isPowerOfTwo(v) : (v & 1) == 0;
	}

	/**
	 * data holds width * height * 4 RGBA bytes. With null, GL reserves storage without filling it.
	 */
	public static final void loadTexture(GL10 gl, int[] textureId, int width, int height, byte[] data, boolean linearFilter, boolean repeat) {
		if (!isValidTextureSize(width, repeat) || !isValidTextureSize(height, repeat)) {
			Log.error("invalid tex size: " + width + "x" + height);
		}
		gl.glGenTextures(1, textureId, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
		setTextureParams(gl, linearFilter, repeat);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
		data == null ? null : ByteBuffer.wrap(data));
		checkGlError(gl);
	}

	/**
	 * GL_MODULATE multiplies texel color by vertex color, which is how tinted sprites and GlText
	 * digits get their color.
	 */
	private static final void setTextureParams(GL10 gl, boolean linearFilter, boolean repeat) {
		setTextureFilter(gl, linearFilter);
		float wrapType = repeat ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapType);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapType);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	}

	/**
	 * The same filter applies to minification and magnification, and no mipmaps are made.
	 */
	private static final void setTextureFilter(GL10 gl, boolean filter) {
		float filterType = filter ? GL10.GL_LINEAR : GL10.GL_NEAREST;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filterType);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filterType);
	}

	public static final IntBuffer newIntBuffer(int size) {
		// Int buffers are big-endian on every device, so each int from toRgba reaches GL as its
		// bytes in written order. Float buffers use native order instead, which is how GL reads
		// float data.
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
	}

	/**
	 * Four bytes per float; native order is how GL reads float data.
	 */
	public static final FloatBuffer newFloatBuffer(int size) {
		return ByteBuffer.allocateDirect(size * 4).order(byteOrder).asFloatBuffer();
	}

	// ARGB to RGBA, so a big-endian int buffer yields the bytes GL expects
	public static final int toRgba(int value) {
		// 0x80FF0000, red at half alpha, becomes 0xFF000080, which a big-endian buffer stores as
		// the bytes FF, 00, 00, 80.
		return (value << 8) | (value >>> 24);
	}

}
