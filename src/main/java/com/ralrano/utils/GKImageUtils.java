/*
 * Reads a photo's rotation from its EXIF data, rotates bitmaps and writes them to files. The
 * degree returned by getImageRoateDegree can be passed straight to rotateImage.
 */
package com.ralrano.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * 图片工具：旋转角度、旋转、保存
 */
public class GKImageUtils {

	/**
	 * 照片EXIF中记录的旋转角度(0/90/180/270)；读不到时为0
	 */
	public static int getImageRoateDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored or transposed orientations, and a missing tag, fall to the default of 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 顺时针旋转angle度
	 */
	public static Bitmap rotateImage(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Returns a new, filtered bitmap and leaves the input as it is. Width and height swap for
		// 90 or 270, so 400x300 becomes 300x400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 保存到dir/fileName(png后缀存PNG，其余存JPEG)
	 * @return 保存的文件路径；失败时为null
	 */
	public static String saveBitmap(Bitmap bitmap, String dir, String fileName) {
		File folder = new File(dir);
		// mkdirs is only tried when the folder is missing. If creating it fails, the method
		// returns null before any file is opened.
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		File file = new File(folder, fileName);
		// The extension check ignores case, so "a.PNG" is saved as PNG. The quality of 90 only
		// matters for JPEG, since PNG is lossless.
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, 90, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			if (out != null) {
				try {
					// The stream is closed on both the success and the failure path. A failure to
					// close is ignored, and the path is still returned.
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
