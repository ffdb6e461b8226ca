/*
 * Decodes a local image in two passes, first reading only its bounds and then decoding with a
 * power-of-two sample size, scales the result to the exact target size, and caches it in an LRU
 * cache of 8 MB counted in bitmap bytes. Keys combine type, path and size, so deleteFile can drop
 * every cached size of one path.
 */
package com.ralrano.utils;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * 缩略图：按尺寸解码本地图片并缓存在内存中
 */
public class ThumbnailTools {

	public enum ThumbnailType {
		Image
	}

	public interface LoadThumbnailCallBack {
		void onLoad(Bitmap bitmap, String path);
	}

	private static ThumbnailTools instance;

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized ThumbnailTools getInstance() {
		if (instance == null) {
			instance = new ThumbnailTools();
		}
		return instance;
	}

	/**
	 * 本地图片的缩略图(不大于width x height)，当即解码并返回，所以callBack不会被调用；
	 * 不能解码时返回null
	 */
	public Bitmap loadImageThumbnail(ThumbnailType type, String path, int width, int height,
			LoadThumbnailCallBack callBack) {
		String key = type + ":" + path + ":" + width + "x" + height;
		Bitmap bitmap = mCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Only shrinks and keeps the aspect ratio: a 4000x3000 photo asked for 400x400 gets scale
		// 0.1 and becomes 400x300, while a smaller image keeps its size.
		double scale = Math.min(1.0, Math.min((double) width / options.outWidth,
				(double) height / options.outHeight));
		int dstWidth = Math.max(1, (int) (options.outWidth * scale));
		int dstHeight = Math.max(1, (int) (options.outHeight * scale));
		int sample = 1;
		// Doubles the sample while the halved image still covers the target: for 4000x3000 to
		// 400x300 it stops at 8, decoding 500x375 before the final scale.
		while (options.outWidth / (sample * 2) >= dstWidth && options.outHeight / (sample * 2) >= dstHeight) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null) {
			return null;
		}
		bitmap = Bitmap.createScaledBitmap(decoded, dstWidth, dstHeight, true);
		mCache.put(key, bitmap);
		return bitmap;
	}

	/**
	 * 删除图片文件(如裁剪生成的缩略图文件)及其缓存
	 */
	public void deleteFile(String path) {
		if (path == null) {
			return;
		}
		for (String key : mCache.snapshot().keySet()) {
			// The trailing colon keeps a.jpg from matching the entries of a.jpg.bak.
			if (key.startsWith(ThumbnailType.Image + ":" + path + ":")) {
				mCache.remove(key);
			}
		}
		new File(path).delete();
	}
}
