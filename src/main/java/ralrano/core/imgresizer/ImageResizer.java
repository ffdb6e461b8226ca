/*
 * Reads only the image bounds first. It then computes a target size from one side, keeping the
 * aspect ratio and never going above the original. It decodes with the largest power-of-two sample
 * that stays at or above that size, then scales the rest of the way.
 */
package ralrano.core.imgresizer;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ralrano.core.imgresizer.opers.ResizeMode;

/**
 * 图片压缩：按ResizeMode把图片缩到给定宽或高(保持比例，不放大)
 */
public class ImageResizer {

	/**
	 * @return 缩放后的图片；文件不能解码时为null
	 */
	public static Bitmap resize(File original, int width, int height, ResizeMode mode) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(original.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		double scale = mode == ResizeMode.FIT_TO_WIDTH
				? (double) width / options.outWidth : (double) height / options.outHeight;
		// Capping at 1 prevents enlarging; for example, a 4000x3000 image at width 1000 gets scale
		// 0.25, giving 1000x750.
		scale = Math.min(scale, 1.0);
		int dstWidth = Math.max(1, (int) Math.round(options.outWidth * scale));
		int dstHeight = Math.max(1, (int) Math.round(options.outHeight * scale));

		// 先按2的幂采样解码，减少内存，再精确缩放
		int sample = 1;
		// For 4000x3000 to 1000x750 the sample doubles from 1 to 2 to 4 and stops, since 4000 / 8
		// is below 1000.
		while (options.outWidth / (sample * 2) >= dstWidth && options.outHeight / (sample * 2) >= dstHeight) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
		if (decoded == null) {
			return null;
		}
		if (decoded.getWidth() == dstWidth && decoded.getHeight() == dstHeight) {
			return decoded;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, dstWidth, dstHeight, true);
		// createScaledBitmap can return its input, which must not be recycled.
		if (scaled != decoded) {
			decoded.recycle();
		}
		return scaled;
	}
}
