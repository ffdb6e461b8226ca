/* Stand-in for the Meiqia chat SDK's image loader type, which the app subclasses. */
package com.meiqia.meiqiasdk.imageloader;

import android.app.Activity;
import android.widget.ImageView;

public abstract class MQImageLoader {
    public interface MQDisplayImageListener {
        void onSuccess(ImageView imageView, String path);
    }

    public abstract void displayImage(Activity activity, ImageView imageView, String path,
                                      int loadingResId, int failResId, int width, int height,
                                      MQDisplayImageListener listener);
}
