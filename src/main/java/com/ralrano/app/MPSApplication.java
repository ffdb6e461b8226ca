/*
 * Application entry point that sets up shared services once per process: the image loader, an OEM
 * configuration chosen by package name, the cache database, push and the chat SDK. It also owns a
 * single Volley request queue and a shared VolleyRequestHelper. addToRequestQueue tags each
 * request and picks a timeout and retry policy before queueing it, and cancelPendingRequests
 * cancels by that tag. Other code reaches these services through the static instance, which is set
 * only once onCreate runs.
 */
package com.ralrano.app;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralrano.common.http.WithoutRetryPolicy;
import com.ralrano.oem.controller.BaseConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MeiQiaImageLoader;
import com.ralrano.utils.VolleyRequestHelper;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.ebookdroid.EBookDroidApp;

public class MPSApplication extends EBookDroidApp {
    public static final String TAG = "GikooVolleyPatterns";

    private static MPSApplication instance;
    public static boolean hasShowSuperGuide = false;

    private static RequestQueue volleyRequestQueue; // 请求队列
    /**
     * This is the same singleton that initImageLoader configures, so it is ready for use once
     * onCreate has run.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private CacheDBManager mDBManager;

    private BaseConfig appConfig;


    public BaseConfig getAppConfig() {
        // If reflection failed earlier, each call tries again and may still return null.
        if(appConfig==null)
            initOEMConfig();
        return appConfig;
    }

    public CacheDBManager getDBManager(){
        // Lazily creates and opens the database for callers that run before onCreate has set it
        // up.
        if(mDBManager==null) {
            mDBManager = CacheDBManager.getInstance(this);
            mDBManager.open();
        }
        return mDBManager;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because getRequestQueue builds the Volley queue from this static instance.
        instance = this;
        initImageLoader(getApplicationContext());
        initOEMConfig();
        /** db **/
        mDBManager = CacheDBManager.getInstance(this);
        mDBManager.open();

            /** push **/
            JPushInterface.init(MPSApplication.this);

            JPushInterface.setDebugMode(true);

            // Both callbacks only log the outcome, so a failed SDK init does not stop startup.
            MQConfig.init(this, "YOUR_MEIQIA_APP_KEY",
                    new MeiQiaImageLoader(), new OnInitCallback() {
                        @Override
                        public void onSuccess(String clientId) {
                            Log.v("mps", "init mechat sdk success!");
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Log.v("mps", "init mechat sdk failed!");
                        }
                    });

    }

    /**
     * Runs before onCreate, so the secondary dex files are installed before any code in onCreate
     * needs their classes.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 使用官方的方法动态加载dex
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
            // Frees only the in-memory bitmap cache; the disk cache stays.
            imageLoader.clearMemoryCache();
    }


    public static synchronized MPSApplication instance() {
        return instance;
    }

    public void initOEMConfig(){
        // Dots in the package name become underscores to form the class name, e.g. "a.b.c" loads
        // "com.ralrano.oem.controller.a_b_c".
        String className = getPackageName().replace(".", "_");
        try {
            // The named class must extend BaseConfig and have a public no-argument constructor.
            // Any failure is logged and leaves appConfig unchanged.
            Class clazz = Class.forName("com.ralrano.oem.controller."+className);
            appConfig = (BaseConfig) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One helper is shared by every caller in the process.
     */
    private static VolleyRequestHelper requestHelper;


    public VolleyRequestHelper getAppRequestHelper() {
        return initRequestHelper();
    }

    public VolleyRequestHelper getAppRequestHelper(String tagRequest) {
        return initRequestHelper(tagRequest);
    }

    private VolleyRequestHelper initRequestHelper() {
        if (requestHelper == null) { // requestHelper为类变量
            synchronized (VolleyRequestHelper.class) {
                if (requestHelper == null) {
                    requestHelper = new VolleyRequestHelper(MPSApplication.this);
                }
            }
        }
        // Every untagged call resets the shared helper's tag to null, clearing a tag set by an
        // earlier tagged caller.
        requestHelper.setVolleyTag(null);
        return requestHelper;
    }


    private VolleyRequestHelper initRequestHelper(String tagRequest) {
        if (requestHelper == null) { // requestHelper为类变量
            synchronized (VolleyRequestHelper.class) {
                if (requestHelper == null) {
                    requestHelper = new VolleyRequestHelper(MPSApplication.this,
                            tagRequest);
                }
            }
        }
        // Even when the helper already exists, the new tag replaces the old one, so only the most
        // recent tag applies to the shared helper.
        requestHelper.setVolleyTag(tagRequest);
        return requestHelper;
    }

    private RequestQueue getRequestQueue() {
        if (volleyRequestQueue == null) {
            // Created on first use from the application instance.
            volleyRequestQueue = Volley.newRequestQueue(instance);
        }
        return volleyRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag,
                                         int timeOutMs, boolean isRetry) {
        if (req != null) {
            // An empty tag falls back to TAG, so cancelPendingRequests(TAG) cancels every request
            // queued without a tag.
            req.setTag(GeneralTools.isEmpty(tag) ? TAG : tag);
            // Zero or negative means use the default: 180 * 1000 = 180000 ms, that is, three
            // minutes.
            if (timeOutMs <= 0) {
                timeOutMs = 180 * 1000;
            }
            if (isRetry) {
                // With retry, the request uses the given timeout with Volley's default retry count
                // and backoff multiplier; without retry, WithoutRetryPolicy is applied.
                req.setRetryPolicy(new DefaultRetryPolicy(timeOutMs,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            } else {
                req.setRetryPolicy(new WithoutRetryPolicy());
            }
            getRequestQueue().add(req);
        }
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever queued, the queue does not exist and there is nothing to cancel.
        if (volleyRequestQueue != null) {
            volleyRequestQueue.cancelAll(tag);
        }
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    // ImageLoader初始化
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Loader threads run at priority 3, below normal, and only one size of each image is kept
        // in memory. MD5-derived file names are used for the disk cache, and LIFO ordering loads
        // the most recently requested image first.
        ImageLoader.getInstance().init(config);
    }

}
