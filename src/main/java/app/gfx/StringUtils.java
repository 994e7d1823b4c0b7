/*
 * Small static helpers with no shared state: null-safe string tests, a full stream copy, integer
 * clamping, power-of-two math and a check that external storage is mounted. Calls may come in any
 * order.
 */
package app.gfx;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StringUtils {
	/**
	 * A grid position, column and row.
	 */
	public static class Pos {
		public int col;
		public int row;
	}

	/**
	 * Null-safe: two nulls are equal, a null and a string are not.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Copies everything and closes both streams, also on failure.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// The 64 KiB buffer is reused. read may return fewer bytes than the buffer holds, so
			// only n bytes are written each time, and -1 marks the end.
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static int clamp(int value, int min, int max) {
		// min is tested first, so when min > max the result is min. For example, clamp(5, 3, 1)
		// gives 3.
		return value < min ? min : (value > max ? max : value);
	}

	public static boolean isPowerOfTwo(int v) {
		// v & (v - 1) clears the lowest set bit, so zero is left only when one bit was set. For
		// example, 8 & 7 = 0, but 6 & 5 = 4.
		return v > 0 && (v & (v - 1)) == 0;
	}

	/**
	 * The smallest power of two that is not below v, for example 300 gives 512.
	 */
	public static int nextPowerOfTwo(int v) {
		// Starting at 1 makes 0 and negative inputs return 1. For 300 the loop goes 1, 2, ...,
		// 256, 512 and stops.
		int n = 1;
		while (n < v) {
			n <<= 1;
		}
		return n;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
