/*
 * Wraps the application's Universal-Image-Loader. Each public method builds DisplayImageOptions
 * through options() and passes the URL, a wrapped ImageView and an optional target size to
 * display(). Every variant caches in memory and on disk, applies EXIF rotation and decodes as
 * RGB_565.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.ralrano.app.MPSApplication;

/**
 * 网络图片显示：showHttpImage 淡入显示，showHttpImageNotAnim 直接显示
 */
public class MPSImageLoader {

	/**
	 * Fade duration, in milliseconds, for the animated variants.
	 */
	private static final int FADE_IN_MILLIS = 300;

	public static void showHttpImage(String url, ImageView imageView) {
		// A placeholder id of 0 means no placeholder image is shown.
		display(url, imageView, options(0, 0, 0, true), null);
	}

	/**
	 * 按给定宽高(像素)解码
	 */
	public static void showHttpImage(String url, ImageView imageView, int width, int height) {
		display(url, imageView, options(0, 0, 0, true), new ImageSize(width, height));
	}

	public static void showHttpImage(String url, ImageView imageView, int loadingRes, int emptyRes, int failRes) {
		display(url, imageView, options(loadingRes, emptyRes, failRes, true), null);
	}

	public static void showHttpImageNotAnim(String url, ImageView imageView) {
		display(url, imageView, options(0, 0, 0, false), null);
	}

	/**
	 * defaultRes 用于加载中、地址为空和加载失败
	 */
	public static void showHttpImageNotAnim(String url, ImageView imageView, int defaultRes) {
		display(url, imageView, options(defaultRes, defaultRes, defaultRes, false), null);
	}

	private static DisplayImageOptions options(int loadingRes, int emptyRes, int failRes, boolean anim) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingRes).showImageForEmptyUri(emptyRes).showImageOnFail(failRes)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (anim) {
			builder.displayer(new FadeInBitmapDisplayer(FADE_IN_MILLIS));
		}
		return builder.build();
	}

	private static void display(String url, ImageView imageView, DisplayImageOptions options, ImageSize size) {
		// A null size lets the loader choose the decode size itself.
		MPSApplication.getImageLoader().displayImage(url, new ImageViewAware(imageView), options, size, null, null);
	}
}
