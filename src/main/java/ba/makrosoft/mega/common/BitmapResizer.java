package ba.makrosoft.mega.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images scaled down by a power of two, keeping the shorter side at least the given size.
 */
public class BitmapResizer {

	/**
	 * Returns null when the file can't be decoded.
	 */
	public static Bitmap decodeFile(String path, int size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// A missing or undecodable file leaves no positive size, so it ends here without a second
		// decode.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int shorter = Math.min(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		// Doubles the sample only while the halved shorter side still reaches size: with 3000 and
		// size 800 the sample is 2 (1500), not 4 (750).
		while (shorter / (sample * 2) >= size) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
