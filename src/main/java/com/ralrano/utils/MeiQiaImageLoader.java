/*
 * Connects the chat SDK's image-loading hook to the app's shared Universal-Image-Loader. It turns
 * local paths into file URIs and reports successful loads back to the SDK listener.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.meiqia.meiqiasdk.imageloader.MQImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralrano.app.MPSApplication;

/**
 * Loads the chat SDK's images through the app's Universal-Image-Loader.
 */
public class MeiQiaImageLoader extends MQImageLoader {

	@Override
	public void displayImage(Activity activity, final ImageView imageView, String path, int loadingResId,
			int failResId, int width, int height, final MQDisplayImageListener listener) {
		String uri = path.startsWith("/") ? "file://" + path : path;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingResId)
				.showImageOnFail(failResId).cacheInMemory(true).cacheOnDisk(true).build();
		MPSApplication.getImageLoader().displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Only success is reported. A failed load shows failResId, and the SDK listener
				// hears nothing.
				if (listener != null) {
					listener.onSuccess(imageView, imageUri);
				}
			}
		});
	}
}
