/*
 * Static helpers used across the app: network and clipboard checks, package and screen queries,
 * string, size and date formatting, JSON parsing into entities, toasts, media and contact lookups,
 * and start-up calls into the SUS update library and JPush. Most methods stand alone, but several
 * chain together. convertStr2Millis parses the timestamps that getExpiredLeftTime and
 * getExpiredLeftDays compare with the clock. getImageContentUri resolves its path through
 * getRealFilePath, setUserHeader loads an image only when isUrlAvaiable accepts the URL, and
 * dealNetData validates through isAnyEmpty. The mutable state is static: the current toast, which
 * every showToast overload replaces, and the isPrintLog switch that dazhi reads.
 */
package com.ralrano.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.google.gson.Gson;
import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import ralrano.core.component.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralTools {

    /**
     * Holds the toast shown last so that each showToast overload can cancel it before showing a
     * new one. Rapid calls therefore replace the visible message instead of queuing several in a
     * row.
     */
    private static Toast mToast;
    /**
     * Unit suffixes indexed by how many times getFormatFileSize divided by 1024. There are four
     * entries, so only indices 0 to 3 are valid.
     */
    private static final String[] sizeStrings = {"B", "KB", "MB", "GB"};
    private static boolean isStartVersionUpdateFlag = false;
    /**
     * Switch read by dazhi; while it is false, dazhi drops its messages.
     */
    public static boolean isPrintLog = true;

    /**
     * Uses the application instance rather than a caller's context. It scans every network the
     * manager reports and returns true as soon as any one of them is in the CONNECTED state. A
     * missing service or a null list gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager conn = (ConnectivityManager) MPSApplication.instance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo[] ni = conn.getAllNetworkInfo();
            if (ni != null) {
                for (NetworkInfo networkInfo : ni) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //获取版本号
    public static String getVersion(Context context) {
        //get the packagemanager reference
        String version = null;
        // Reads versionName of this app's own package. Any exception is swallowed and leaves the
        // result null, so callers must handle null rather than an empty string.
        try {
            PackageManager packagemanager = context.getPackageManager();
            PackageInfo packageinfo = packagemanager.getPackageInfo(context.getPackageName(), 0);
            version = packageinfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * 获取APP 与manifest标识一致的 名称
     *
     * @param context
     * @return
     */
    public static String getAppName(Context context) {
        // Starts as null so that a failed lookup falls through to the empty string on return; this
        // method never returns null.
        String appName = null;
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName == null ? "" : appName;
    }

    /**
     * 格式化返回值
     *
     * @param in
     * @return
     */
    public static String formatReturnValue(String in) {
        // Maps both a null reference and the literal text null, ignoring surrounding spaces, to
        // the empty string. For example " null " gives "". Any other input is returned unchanged
        // and untrimmed.
        String rslt = in;
        if (in == null) {
            rslt = "";
        } else if (in.trim().equals("null")) {
            rslt = "";
        }
        return rslt;
    }

    /**
     * 为空判断
     *
     * @param in
     * @return
     */
    public static boolean isEmpty(String in) {
        // True for null or zero length. A string made only of spaces counts as non-empty.
        return TextUtils.isEmpty(in);
    }

    /**
     * 供判断输入的参数是否有空值
     *
     * @return true 表示有空值，false表示没有空值
     */
    public static boolean isAnyEmpty(String... params) {
        // Stops at the first null or zero-length item, so isAnyEmpty("a", "", null) returns true
        // after checking two items. With no arguments the loop never runs and the result is false.
        boolean hasEmptyStr = false;
        for (String item : params) {
            if (length(item) == 0) {
                hasEmptyStr = true;
                break;
            }
        }

        return hasEmptyStr;
    }

    /**
     * 字符窜长度判断
     *
     * @param in
     * @return
     */
    public static int length(String in) {
        // Null counts as length zero, which lets isAnyEmpty treat null and empty strings alike.
        return in != null ? in.length() : 0;
    }

    /**
     * json转换成对象
     *
     * @param json
     * @param clz
     * @return
     */
    public static <T> T convertJsonToObject(String json, Class<T> clz) {
        // Null input returns null at once, before any Gson instance is built.
        if (json == null) {
            return null;
        }

        Gson gson = null;
        T rslt = null;
        // A malformed document or a failed mapping inside Gson is swallowed and also gives null. A
        // null result therefore does not tell bad input apart from missing input.
        try {
            gson = new Gson();
            rslt = gson.fromJson(json, clz);
        } catch (Exception e) {
        }

        return rslt;
    }


    /**
     * 时间显示格式化
     *
     * @param iTotal
     * @return
     */
    @SuppressLint("DefaultLocale")
    public static String formatTimerCount(final int iTotal) {

        // Splits a count of seconds into hours, minutes and seconds. For example 3725 gives 1
        // hour, (3725 - 3600) / 60 = 2 minutes and 5 seconds, shown as 01:02:05.
        int nHour = 0, nMin = 0, nSec = 0;
        if (iTotal >= 3600) {

            nHour = iTotal / (60 * 60);
            nMin = (iTotal - nHour * 60 * 60) / 60;
            nSec = iTotal - nHour * 60 * 60 - nMin * 60;

        } else {
            // Below one hour the hour field stays zero, so 125 gives 00:02:05. Negative counts are
            // not rejected: -5 gives zero minutes and -5 seconds.
            nMin = iTotal / 60;
            nSec = iTotal - nMin * 60;
        }
        // %02d pads each field to at least two digits but never truncates, so 100 hours prints as
        // 100.
        return String.format("%02d:%02d:%02d", nHour, nMin, nSec);
    }

    /**
     * 获取文件大小
     *
     * @param VedioSize
     * @return String
     */
    public static String getFormatFileSize(long VedioSize) {
        // Divides by 1024 while the value is strictly greater than 1024, counting the steps to
        // choose a unit. For example 1536 becomes 1.5 with index 1, giving 1.5KB. Exactly 1024 is
        // not divided and prints as 1024.0B.
        int index = 0;
        // Returned only when the formatting below throws.
        String mVedioSize = "0KB";
        float file = VedioSize;
        while (file > 1024) {
            file = file / 1024;
            index++;
        }
        // A value needing a fifth unit, above 1024 GB, pushes the index past the array. That
        // exception is swallowed and the default is returned. DecimalFormat follows the default
        // locale, so the decimal separator may be a comma.
        try {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            mVedioSize = decimalFormat.format(file) + sizeStrings[index];
        } catch (Exception e) { /* ignore */ }

        return mVedioSize;
    }

    @SuppressLint("ShowToast")
    public static void showToast(final Context context, final String msg) {

        // Cancelling the previous toast first keeps only the newest message on screen. The new
        // toast is stored for the next call to cancel.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Unlike the other overloads, this one checks for a null context. In that case it still
     * cancels the old toast but shows nothing, and the field keeps pointing at the cancelled
     * toast.
     */
    public static void showToast(Context context, int msg_id) {

        if (mToast != null) {
            mToast.cancel();
        }
        if (context != null) {
            mToast = Toast.makeText(context, msg_id, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Same cancel, replace and show flow, with the toast positioned by the given gravity and no x
     * or y offset.
     */
    public static void showToast(final Context context, final String msg,
                                 int gravity) {

        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.setGravity(gravity, 0, 0);
        mToast.show();
    }

    /**
     * String-resource variant of the gravity overload; Toast.makeText resolves the id against the
     * given context.
     */
    public static void showToast(final Context context, final int msg_id,
                                 final int gravity) {

        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(context, msg_id, Toast.LENGTH_SHORT);
        mToast.setGravity(gravity, 0, 0);
        mToast.show();
    }

    /**
     * Draws a one-letter avatar. When isSplitStart is true it uses the first character of
     * showname, otherwise the last, upper-cased in the default locale. For example "alice" gives A
     * or E.
     */
    public static void showDefaultHeader(final TextView header, final String showname, boolean isSplitStart) {

        if (header != null) {
            try {
                if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
                    header.setBackgroundResource(R.drawable.v4_userhead_red_bg);
                } else {
                    header.setBackgroundResource(R.drawable.v4_userhead_red_bg);
                }
                // A null or empty showname throws inside the try and the exception is only logged.
                // The background has already been set by then, but the text stays as it was.
                if (isSplitStart) {
                    header.setText(showname.substring(0, 1).toUpperCase(Locale.getDefault()));
                } else {
                    header.setText(("" + showname.charAt(showname.length() - 1)).toUpperCase(Locale.getDefault()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取屏幕的高度
     *
     * @param context
     * @return
     */
    @SuppressWarnings({"deprecation", "NewApi"})
    @SuppressLint("NewApi")
    public static int getScreenHeight(Activity context) {

        int rslt = 0;

        // On HONEYCOMB_MR2 and later the height comes from Display.getSize. Older releases fall
        // back to the deprecated getHeight. Both return pixels.
        Display display = context.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            rslt = size.y;
        } else {
            rslt = display.getHeight();
        }
        return rslt;
    }

    /**
     * 获取屏幕宽度
     *
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int getScreenWidth(Activity context) {

        int rslt = 0;

        // Width counterpart of getScreenHeight, with the same version split between getSize and
        // the deprecated getWidth.
        Display display = context.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            rslt = size.x;
        } else {
            rslt = display.getWidth();
        }
        return rslt;
    }


    /**
     * 获取距过期的剩余时间描述
     */
    public static String getExpiredLeftTime(Context context, String strPrevTime) {
        // Compares the parsed deadline with the current clock and picks one localized message.
        // Null means the input could not be parsed, or a resource lookup inside the try failed.
        String strExpiredLeftTime = null;

        long m1 = convertStr2Millis(strPrevTime);
        long m2 = System.currentTimeMillis();

        // -1 is the failure value returned by convertStr2Millis.
        if (m1 == -1) {
            strExpiredLeftTime = null;
        } else {
            // A deadline that has already passed gives the has-expired text, whatever the size of
            // the gap.
            if (m1 < m2) {
                strExpiredLeftTime = context.getString(ralrano.core.R.string.has_expire);
            } else {
                long days = 0;
                long hours = 0;
                long diff = m1 - m2;
                try {
                    // Computes whole days and the whole hours left over. For example, 2 days and 5
                    // hours ahead gives days 2 and hours 5. Integer division drops minutes, so 59
                    // minutes left gives 0 and 0 and selects the under-one-hour text.
                    days = diff / (1000 * 60 * 60 * 24);
                    hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    if (days == 0 && hours == 0) {//不足1个小时
                        strExpiredLeftTime = context.getString(ralrano.core.R.string.inner_1hour_expire);
                    } else if (days == 0 && hours > 0) {//不足1天，至少1小时
                        // Singular and plural wordings are separate string resources, and the hour
                        // count is passed to them as a format argument.
                        if (hours == 1) {
                            strExpiredLeftTime = context.getString(ralrano.core.R.string.outter_1hour_expire1, hours);
                        } else {
                            strExpiredLeftTime = context.getString(ralrano.core.R.string.outter_1hour_expire2, hours);
                        }
                    } else if (days > 3) {//大于3天
                        // Beyond three days the message shows a date instead of a count. It uses
                        // the first 11 characters of the input, which for the yyyy-MM-dd kk:mm:ss
                        // form are the date and the space after it.
                        strExpiredLeftTime = context.getString(ralrano.core.R.string.over_3days_expire, strPrevTime.substring(0, 11));
                    } else if (days == 1) {//剩余1天
                        strExpiredLeftTime = context.getString(ralrano.core.R.string.days_expire2, days);
                    } else {
                        // Reached only for 2 or 3 days, because 0, 1 and more than 3 days are all
                        // handled above.
                        strExpiredLeftTime = context.getString(ralrano.core.R.string.days_expire, days);
                    }
                } catch (Exception e) {
                    // A failing resource format or substring is logged, and the result stays null.
                    e.printStackTrace();
                }
            }
        }
        return strExpiredLeftTime;
    }

    /**
     * 先获取剩余天数
     *
     * @param strPrevTime
     * @return
     */
    public static int getExpiredLeftDays(String strPrevTime) {
        // Zero covers three cases: an unparseable date, a deadline already past, and less than one
        // full day left. For example, 36 hours ahead gives 1.
        int rslt = 0;

        long m1 = convertStr2Millis(strPrevTime);
        long m2 = System.currentTimeMillis();

        if (m1 != -1 && m1 >= m2) {
            long diff = m1 - m2;
            rslt = (int) (diff / (1000 * 60 * 60 * 24));
        }

        return rslt;
    }


    /**
     * 获取项目发布时间
     *
     * @param context
     * @param strPrevTime
     * @return
     */
    public static String getPublishedTime(Context context, String strPrevTime) {
        // Takes the first 10 characters, which are the yyyy-MM-dd part of the usual timestamp, and
        // inserts them into the published-task text. A null or shorter input throws inside the
        // try, and the empty string is returned.
        String strExpiredLeftTime = "";
        try {
            String strPrevTimeShort = strPrevTime.substring(0, 10);
            strExpiredLeftTime = context.getString(ralrano.core.R.string.task_published, strPrevTimeShort);
        } catch (Exception e) {
        }

        return strExpiredLeftTime;
    }

    /**
     * 转换日期为毫秒单位
     *
     * @param strDate
     * @return
     */
    public static long convertStr2Millis(String strDate) {
        // -1 signals failure to getExpiredLeftTime and getExpiredLeftDays, which both check for
        // it.
        long rslt = -1;

        // kk reads the hour as 1 to 24, and the device's default time zone decides which instant
        // the text maps to. A new formatter is built on each call because SimpleDateFormat keeps
        // mutable parsing state.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd kk:mm:ss", Locale.getDefault()); // 设置待转换的Date字符串格式；
        Date d = null;
        try {
            // Only ParseException is caught. The default lenient parsing accepts out-of-range
            // fields such as month 13 and rolls them into the next year instead of failing.
            d = sdf.parse(strDate);
            rslt = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return rslt;
    }


    /**
     * 邮箱地址合法性验证
     *
     * @param email
     * @return
     */
    public static boolean isEmailFormat(String email) {
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }


    /**
     * 从相册获取图片
     */
    public static void getPicFromGallery(Context mContext, int result) {
        // The context must be an Activity: the pick result comes back to its onActivityResult
        // under the given request code, and any other context fails the cast.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ((Activity) mContext).startActivityForResult(intent, result);
    }

    /**
     * 从相机获取图片
     */
    public static void getPicFromCamera(Context mContext, Uri imageUri, int result) {
        // The camera app writes the full-size image to imageUri. The caller supplies that Uri and
        // reads the file once the request code returns.
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        ((Activity) mContext).startActivityForResult(intentFromCapture, result);
    }

    /**
     * 使用系统自带裁剪功能
     */
    public static void cropSystem(Uri uri, int result, Context mContext) {
        // Sends the image at uri to a crop activity with a fixed 1:1 aspect ratio and a 256 by 256
        // output size.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);

        // Asks for the cropped bitmap inside the result Intent's extras rather than written to a
        // file.
        intent.putExtra("return-data", true);

        ((Activity) mContext).startActivityForResult(intent, result);

    }

    //bitmap转换为图片
    public static String saveBitmap2JPEG(Bitmap bm, String pathName, String picName) {
        // Returns the absolute path of the written JPEG, or null when opening or writing the file
        // fails.
        String result = null;
        // Creates the directory under external storage if needed. The file itself is named by
        // joining pathName and picName directly, so pathName must end with a separator for the
        // file to land inside that directory.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + pathName);
        if (!f.exists()) {
            f.mkdirs();

        }

        File file = new File(Environment.getExternalStorageDirectory(), pathName + picName);

        // Deletes any existing file of the same name so that the output is always a fresh write.
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting, which gives the largest file.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            result = file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again in finally covers the failure paths. After a successful close, closing
            // a FileOutputStream a second time has no effect.
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;

    }


    /**
     * 版本升级检测：
     *
     * @param context:上下文，一般以Activity来代替
     */
    public static void checkAPKVersion(Context context) {
        // A null context makes the whole check a no-op.
        if (context == null)
            return;

        SUS.setDebugModeFlag(false);

        String packName = context.getPackageName();

        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(packName,
                    0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to version code 0 if the package lookup fails. The value is stored under
        // current_vercode, next to the latest_vercode that the listener below writes.
        int versionCode = packageinfo != null ? packageinfo.versionCode : 0;

        Preferences.putInt("current_vercode", versionCode);

        ApplicationInfo applicationinfo = null;
        try {
            applicationinfo = context.getPackageManager()
                    .getApplicationInfo(packName, PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        String appKey = null;
        String channelKey = null;

        if (applicationinfo != null && applicationinfo.metaData != null) {

            // The app key and channel come from the manifest meta-data entries SUS_APPKEY and
            // SUS_CHANNEL. If either is absent it stays null and is passed on as null.
            appKey = applicationinfo.metaData.getString("SUS_APPKEY");
            channelKey = applicationinfo.metaData.getString("SUS_CHANNEL");
        }
        // The listener is installed and the query started only while no update run is active, so
        // repeated calls during a run change nothing.
        if (!SUS.isVersionUpdateStarted()) {
            SUS.setSUSListener(new SUSListener() {
                @Override
                public void onUpdateNotification(EventType eventType, String params,
                                                 Object arg2) {
                    switch (eventType) {
                        // A query response carries a JSON object whose RES field selects the
                        // outcome. Only SUCCESS is acted on; LATESTVERSION, NOTFOUND and EXCEPTION
                        // are recognised and ignored.
                        case SUS_QUERY_RESP:
                            if (params != null && params.length() > 0) {
                                try {
                                    JSONObject jobj = new JSONObject(params);

                                    String result = jobj.getString("RES");
                                    if ("SUCCESS".equals(result)) {
                                        // Each field is read with getString, which throws
                                        // JSONException when the key is missing and ends the
                                        // handler through the catch below. Every non-empty value
                                        // is URL-decoded.
                                        String jsonObjectStr = jobj.getString("ChannelKey");
                                        String ChannelKey = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            ChannelKey = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("VerCode");

                                        String VerCode = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            VerCode = URLDecoder.decode(jsonObjectStr);

                                        }
                                        // The latest version code is stored before the remaining
                                        // fields are read, so it is saved even if a later key is
                                        // missing.
                                        Preferences.putInt("latest_vercode", Integer.parseInt(VerCode));

                                        jsonObjectStr = jobj.getString("VerName");
                                        String VerName = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            VerName = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("DownloadURL");
                                        String DownloadURL = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            DownloadURL = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("Size");
                                        String Size = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            Size = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("UpdateDesc");
                                        String UpdateDesc = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            UpdateDesc = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("FileName");
                                        String FileName = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            FileName = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("CustKey");
                                        String CustKey = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            CustKey = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("ForceUpdate");
                                        String ForceUpdate = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            ForceUpdate = URLDecoder.decode(jsonObjectStr);

                                        }

                                        jsonObjectStr = jobj.getString("PackageId");
                                        String PackageId = null;
                                        if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                                            PackageId = URLDecoder.decode(jsonObjectStr);

                                        }
                                        // The decoded fields are only logged at verbose level;
                                        // nothing else in this handler acts on them.
                                        Log.v("tbp", new StringBuilder().append("PackageId=").append(PackageId).append("\r\n")
                                                .append("ChannelKey=").append(ChannelKey).append("\r\n")
                                                .append("VerCode=").append(VerCode).append("\r\n")
                                                .append("VerName=").append(VerName).append("\r\n")
                                                .append("DownloadURL=").append(DownloadURL).append("\r\n")
                                                .append("Size=").append(Size).append("\r\n")
                                                .append("UpdateDesc=").append(UpdateDesc).append("\r\n")
                                                .append("FileName=").append(FileName).append("\r\n")
                                                .append("CustKey=").append(CustKey).append("\r\n")
                                                .append("ForceUpdate=").append(ForceUpdate).append("\r\n").toString());
                                    } else if ("LATESTVERSION".equals(result)) {


                                    } else if ("NOTFOUND".equals(result)) {

                                    } else if ("EXCEPTION".equals(result)) {

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            break;
                        // A user cancelling the update prompt is only logged.
                        case SUS_UPDATEPROMPT_USER_CANCEL:
                            Log.v("tbp", "用户点击了取消事件");

                            break;
                        default:
                            break;
                    }

                }
            });
            SUS.AsyncStartVersionUpdateByAppKey(context, appKey, versionCode, channelKey);
        }

    }

    /**
     * Starts the same update query as checkAPKVersion but sets no listener and stores no version
     * codes.
     */
    private static void checkVersion(Context context) {

        ApplicationInfo applicationinfo = null;
        String appKey = null;
        String channelKey = null;
        PackageManager packagemanager = context.getPackageManager();

        String packName = context.getPackageName();

        PackageInfo packageinfo = null;
        try {
            packageinfo = packagemanager.getPackageInfo(packName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = packageinfo.versionCode;
        try {
            applicationinfo = packagemanager.getApplicationInfo(packName,
                    PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationinfo != null && applicationinfo.metaData != null) {

            appKey = applicationinfo.metaData.getString("SUS_APPKEY");
            channelKey = applicationinfo.metaData.getString("SUS_CHANNEL");

        }
        // Guarded the same way as checkAPKVersion, so it does not start a second run while one is
        // active.
        if (!SUS.isVersionUpdateStarted()) {
            SUS.AsyncStartVersionUpdateByAppKey(context, appKey, versionCode,
                    channelKey);
        }
    }

    /**
     * 初始化极光推送，并以token作为别名注册
     *
     * @param context
     */
    public static void initPush(Context context) {
        // Initializes JPush and registers the token stored in Preferences as this device's alias.
        // A missing token is passed as the empty string.
        Log.e("JPush", "init jpush");
        String str_token = Preferences.getString("token", "");
        JPushInterface.init(context);
        JPushInterface.setAlias(context, str_token, new TagAliasCallback() {
            @Override
            public void gotResult(int status, String object, Set<String> arg2) {
                // The status code is only logged; a failed registration is not retried here.
                Log.v("JPush", "init push response, status:" + status);
            }
        });
    }


    public static String[] getPhoneContacts(Uri uri, Context contex) {
        // Two slots: index 0 for the display name and index 1 for the first phone number found.
        // Both stay null if the query returns no row.
        String[] contact = new String[2];
        ContentResolver cr = contex.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        // An empty cursor is closed and gives an empty result.
        if (cursor != null) {
            //取得联系人名字
            if (!cursor.moveToFirst()) {
                cursor.close();
                return contact;
            }
            // Reads the display name through the PhoneLookup column name. The row's contact _ID
            // then keys a second query on the phone table.
            int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            contact[0] = cursor.getString(nameFieldColumnIndex);
            //取得电话号码 string 类型
            String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Selects phone rows whose CONTACT_ID equals the picked id. When a contact has several
            // numbers, only the first row's number is kept.
            Cursor phone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + ContactId, null, null);
            // A contact without a number leaves contact[1] null.
            if (phone != null) {
                if (phone.moveToFirst()) {
                    contact[1] = phone.getString(phone.getColumnIndex(Phone.NUMBER));
                }
                phone.close();
            }
            cursor.close();
        } else {
            Log.v("Contact", "get Contacts is fail");
        }
        return contact;
    }

    /**
     * dp转换成px
     *
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 15dp at density
        // 1.5 is 22.5 + 0.5 = 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px转换成dp
     *
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding: 23px at density 1.5 is 15.33 + 0.5, truncated
        // to 15.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 设置用户头像
     *
     * @param headUrl
     * @param mHeadIcon
     * @param mHeadDefaultIcon
     */
    public static void setUserHeader(String headUrl, RoundedImageView mHeadIcon, View mHeadDefaultIcon) {
        // With a usable URL, the placeholder view is hidden and the image loads into the rounded
        // view. The same circle drawable shows while loading, for an empty URI and on failure.
        // Otherwise the circle drawable is set directly and the placeholder view is shown.
        if (isUrlAvaiable(headUrl)) {
            mHeadDefaultIcon.setVisibility(View.GONE);

            // RGB_565 drops alpha and uses half the memory per pixel of ARGB_8888. Images are
            // cached in memory and on disk, and EXIF orientation is applied.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.v4_zhiliao_mine_circle)
                    .showImageForEmptyUri(R.drawable.v4_zhiliao_mine_circle)
                    .showImageOnFail(R.drawable.v4_zhiliao_mine_circle)
                    .resetViewBeforeLoading(true).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            MPSApplication.getImageLoader().displayImage(headUrl, mHeadIcon, options);
        } else {
            mHeadIcon.setImageResource(R.drawable.v4_zhiliao_mine_circle);
            mHeadDefaultIcon.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isUrlAvaiable(String url) {
        String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        Pattern patt = Pattern.compile(regex);
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }

    /**
     * 全角转半角
     *
     * @param input String.
     * @return 半角字符串.
     */
    public static String ToDBC(String input) {
        // Rewrites characters in place in a copied array. 12288 becomes 32, and any char strictly
        // between 65280 and 65375 is shifted down by 65248, so 65297 becomes 49. Every other char
        // is kept.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }


    /**
     * 是否为WIFI环境
     *
     * @param a_context
     * @return
     */
    public static boolean isWifiNetwork(Context a_context) {
        ConnectivityManager connectMgr = (ConnectivityManager) a_context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Looks only at the active network. With no active network the result is false, and a
        // connected Wi-Fi that is not the active network also gives false.
        NetworkInfo wifiNetworkInfo = connectMgr.getActiveNetworkInfo();
        if (wifiNetworkInfo != null) {
            return wifiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            return false;
        }
    }


    /**
     * 校验手机号码合法性
     *
     * @param phoneNum 电话号码
     * @return
     */
    public static boolean checkPhoneNumber(String phoneNum) {
        // Accepts an optional 86 or +86 prefix followed by 1 and exactly ten more digits. Spaces,
        // dashes and 12-digit numbers fail, and null returns false without compiling the pattern.
        boolean isValid = false;
        if (phoneNum != null) {
            Pattern p1 = Pattern.compile("^((\\+{0,1}86){0,1})1[0-9]{10}");
            Matcher m1 = p1.matcher(phoneNum);
            if (m1.matches()) {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * 邀请处理网络请求
     *
     * @param response
     * @param contact
     * @param context
     */
    public static void dealNetData(JSONObject response, String[] contact, Context context) {
        // optString gives an empty string for a missing key, so a missing applink is replaced with
        // the built-in fallback link.
        String applink = response.optString("applink");
        if (applink == null || applink.equals("")) {
            applink = "http://c.vendor.example/r/406/";
        }
        String password = response.optString("password");

        // contact[1] must be non-null here. Spaces, plus signs and hyphens are stripped, so +86
        // 138-0000 becomes 861380000.
        String formatPhone = contact[1].replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", "");

        String code = response.optString("code");

        String name = contact[0];
        // Password, phone, code and name must all be non-empty before a message is built.
        // Otherwise a toast reports invalid parameters and nothing is sent.
        if (isAnyEmpty(password, formatPhone, code, name)) {
            Toast.makeText(context, ralrano.core.R.string.invite_params_invalid, Toast.LENGTH_SHORT).show();
        } else {
            // The message is the app name in square brackets, followed by the invite template
            // filled in order with name, link, phone, password and code. Sending is then handed to
            // InviteTools.
            String inviteMsg = "[" + context.getString(com.zf.myzxing.R.string.app_name) + "]" +
                    String.format(context.getString(ralrano.core.R.string.invite_message_3), contact[0], applink, formatPhone, password, code);
            InviteTools.inviteStep2(formatPhone, inviteMsg, context);
        }
    }

    /**
     * 将整形转换为两位字符，不足两位前补0
     *
     * @param num
     * @return
     */
    public static String intTo2String(int num) {
        // Pads values below 10 with a leading zero, so 7 gives 07 and 12 gives 12. Negative values
        // are also below 10, so -3 gives 0-3.
        String result = "";
        if (num < 10)
            result = 0 + "" + num;
        else result = num + "";
        return result;
    }

    /**
     * 判断是否是中文语言
     *
     * @param context
     * @return
     */
    public static boolean isZh(Context context) {
        // Locale.getLanguage returns bare language codes such as zh, so any Chinese locale returns
        // true whatever its region.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }


    /**
     * Logs at error level under the tag dazhi, and only while isPrintLog is true.
     */
    public static void dazhi(String string) {
        if (isPrintLog)
            Log.e("dazhi", string);
    }

    /**
     * 获取成员名称
     *
     * @param tmp
     * @return
     */
    public static String getMemberName(JSONObject tmp) {
        // Prefers real_name over account_name whenever real_name is non-empty after
        // formatReturnValue. Missing keys and the literal text null both count as empty. A null
        // tmp is caught as NullPointerException and gives the empty string.
        String accountName = "";
        try {
            accountName = formatReturnValue(tmp.optString("account_name"));
            String realName = formatReturnValue(tmp.optString("real_name"));
            if (!isEmpty(realName)) {
                //有真实姓名，使用真实姓名
                accountName = realName;
            }
        } catch (NullPointerException e) {
            accountName = "";
        }
        return accountName;
    }

    /**
     * 获取网络请求列表
     *
     * @param response
     * @return
     */
    public static ArrayList<JSONObject> getResponseList(JSONObject response, String listName) {
        // The returned list is never null. A null response, a missing array or a failure inside
        // the try all leave it empty.
        ArrayList<JSONObject> temp = new ArrayList<>();
        if (response != null) {
            try {
                // Uses listName as the key, or results when listName is null or empty.
                JSONArray jsonArr = response.optJSONArray(isEmpty(listName) ? "results" : listName);
                if (jsonArr != null) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // optJSONObject returns null for elements that are not objects, so such
                        // elements appear as null entries in the list.
                        temp.add(jsonArr.optJSONObject(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            // Finds the status_bar_height dimension id by reflection on
            // com.android.internal.R$dimen, then converts it to pixels with the app's resources.
            // Any failure is logged and the result is 0, so callers must accept a zero height.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
            Log.v("mzw", "the status bar height is : " + statusBarHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 动画设置
     *
     * @param view    目标view
     * @param startY  动画开始位置Y
     * @param endY    动画结束位置Y
     * @param context
     * @param ifUp
     */
    public static void slideview(final View view, final float startY, final float endY, final Context context, final boolean ifUp) {
        // Slides the view vertically from startY to endY over 500 ms, overshooting slightly before
        // settling. A TranslateAnimation only moves what is drawn, so the end callback lays the
        // view out at its new position.
        TranslateAnimation animation = new TranslateAnimation(0, 0, startY, endY);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(500);
        animation.setStartOffset(0);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {

                // Clearing the animation first removes its transformation, so only the new layout
                // decides where the view appears.
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                view.clearAnimation();
                if (ifUp) {
                    // Sliding up pins the top edge 15dp below the parent's top. Sliding down puts
                    // it at minus startY, so startY 200 places the top at -200 px. Both cases span
                    // the full display width and height in pixels.
                    view.layout(0, dip2px(context, 15), dm.widthPixels, dm.heightPixels);
                } else {
                    view.layout(0, -(int) startY, dm.widthPixels, dm.heightPixels);
                }
            }
        });

        view.startAnimation(animation);
    }

    /**
     * 网络请求转成QuestionEntity
     *
     * @param tmp
     * @return
     */
    public static QuestionEntity getJsontoQuestionEntity(JSONObject tmp) {
        // Maps one question object: its material array becomes image entries, its scalar fields
        // are copied, and its candidate array becomes options numbered by position.
        QuestionEntity question = new QuestionEntity();
        ArrayList<QuestionEntity.QuestionImage> questionImages = new ArrayList<>();
        JSONArray questionTopic = tmp.optJSONArray("material");
        if (questionTopic != null && questionTopic.length() > 0) {
            for (int l = 0; l < questionTopic.length(); l++) {
                // An inner-class instance needs an enclosing object, so a throwaway QuestionEntity
                // is created for each image.
                QuestionEntity.QuestionImage questionImage = new QuestionEntity().new QuestionImage();
                JSONObject object = questionTopic.optJSONObject(l);
                questionImage.setImageCategory(object.optInt("category"));
                questionImage.setType(object.optInt("type"));
                questionImage.setImageID(object.optString("id"));
                questionImage.setImageUrl(object.optString("url"));
                questionImage.setImageTilte(object.optString("title"));
                questionImages.add(questionImage);
            }
        }
        question.setQuestionImages(questionImages);
        question.set_QuesitonID(tmp.optString("id"));
        // A missing optional key reads as false.
        question.setOptional(tmp.optBoolean("optional", false));
        // Maps the server's type codes 1 to 5 to internal types 5 to 9 in order. Code 0 and any
        // other value leave the type unset here.
        if (tmp.optString("type").equals("1")) {
            question.set_Type(5);
        } else if (tmp.optString("type").equals("2")) {
            question.set_Type(6);
        } else if (tmp.optString("type").equals("3")) {
            question.set_Type(7);
        } else if (tmp.optString("type").equals("4")) {
            question.set_Type(8);
        } else if (tmp.optString("type").equals("0")) {
        } else if (tmp.optString("type").equals("5")) {
            question.set_Type(9);
        }
        question.set_Title(tmp.optString("title"));
        question.set_Score(tmp.optInt("score"));
        question.setOpenAnswer(tmp.optString("open_answer"));
        question.setSortAnswer(tmp.optString("answer"));

        // Options keep the order of the candidate array; each may carry its own material images,
        // built the same way as the question's.
        JSONArray optionaArray = tmp.optJSONArray("candidate");
        ArrayList<OptionEntity> options = new ArrayList<>();
        if (optionaArray != null && optionaArray.length() > 0) {
            for (int j = 0; j < optionaArray.length(); j++) {
                JSONObject tmpOption = optionaArray.optJSONObject(j);
                OptionEntity option = new OptionEntity();
                List<OptionEntity.ImageUrl> imageUrls = new ArrayList<>();
                option.set_OptionValue(tmpOption.optString("text"));
                // The option order is its index in the candidate array, starting at 0.
                option.set_OptionOrder(j);
                option.setOptionID(tmpOption.optString("id"));
                // A missing is_correct key reads as false.
                option.set_correctOrder(tmpOption.optBoolean("is_correct"));
                JSONArray array = tmpOption.optJSONArray("material");
                if (array != null && array.length() > 0) {
                    for (int k = 0; k < array.length(); k++) {
                        OptionEntity.ImageUrl imageUrl = new OptionEntity().new ImageUrl();
                        JSONObject object = array.optJSONObject(k);
                        imageUrl.setImageCategory(object.optInt("category"));
                        imageUrl.setType(object.optInt("type"));
                        imageUrl.setImageID(object.optString("id"));
                        imageUrl.setImageUrl(object.optString("url"));
                        imageUrl.setImageTilte(object.optString("title"));
                        imageUrls.add(imageUrl);
                    }
                }
                option.setImageUrls(imageUrls);
                options.add(option);
            }
        }
        question.setOptions(options);
        return question;
    }

    /**
     * 视频是否已经解码过
     *
     * @param context
     * @param videoName
     * @return
     */
    public static boolean hasDecrypted(Context context, String videoName) {
        // Flags are kept per video name in the private video_config preferences file, and an
        // unknown name reads as false.
        SharedPreferences pref = context.getSharedPreferences("video_config", Context.MODE_PRIVATE);
        return pref.getBoolean(videoName, false);
    }

    /**
     * 设置视频解码状态，是否已经解码过
     *
     * @param context
     * @param videoName
     * @param status
     */
    public static void setDecryptedStatus(Context context, String videoName, boolean status) {
        SharedPreferences pref = context.getSharedPreferences("video_config", Context.MODE_PRIVATE);
        // commit writes to storage before it returns, so the flag is persisted by the time this
        // method ends.
        pref.edit().putBoolean(videoName, status).commit();
    }

    /**
     * 判断系统剪切板内容是否有包含给定字符串
     *
     * @param context
     * @param content
     * @return if content == null , then false
     */
    @SuppressLint("NewApi")
    public static boolean isContainClipboardContent(Context context, String content) {
        // A null content returns false before the clipboard is touched.
        boolean result = false;
        if (content == null)
            return result;
        // HONEYCOMB and later use ClipData and test every item. Older releases use the text-only
        // clipboard service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipManager = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = clipManager == null ? null : clipManager.getPrimaryClip();
            if (data != null && data.getItemCount() > 0) {
                for (int i = 0; i < data.getItemCount(); i++) {
                    ClipData.Item item = data.getItemAt(i);
                    // Matches when the clipboard text is a substring of content (a paste into it);
                    // an empty clip matches nothing.
                    if (item != null && !TextUtils.isEmpty(item.getText()) && content.contains(item.getText().toString())) {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            // Applies the same substring test to the single text clip available before HONEYCOMB.
            android.text.ClipboardManager clipManager = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipManager != null && !TextUtils.isEmpty(clipManager.getText()) && content.contains(clipManager.getText().toString())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 通过FILE以及返回uri
     *
     * @param context
     * @param imageFile
     * @return
     */
    public static Uri getImageContentUri(Context context, Uri imageFile) {
        // Turns an image Uri into a MediaStore content Uri. The real path is resolved first and
        // then looked up in the DATA column; a known row gives the external images base Uri with
        // the row id appended. A file on disk that is not yet indexed is inserted to get a new
        // Uri, and otherwise the result is null.
        Uri uri = null;
        String filePath = getRealFilePath(context, imageFile);
        File file = new File(filePath);
        Cursor cursor = context.getContentResolver().query(

                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media._ID},

                MediaStore.Images.Media.DATA + "=? ",

                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {

            int id = cursor.getInt(cursor

                    .getColumnIndex(MediaStore.MediaColumns._ID));

            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on every path, including after an insert.
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * 获取真实路径
     *
     * @param mContext 上下文
     * @param uri      文件的uri
     * @return 获取绝对URI路径
     */
    public static String getRealFilePath(Context mContext, Uri uri) {
        // A null Uri gives null straight away.
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        // A Uri with no scheme or the file scheme gives its path directly. Schemes other than file
        // and content fall through and give null.
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // A content Uri is queried for the DATA column. If the provider lacks that column or
            // returns no row, the result stays null.
            Cursor cursor = mContext.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }
}
