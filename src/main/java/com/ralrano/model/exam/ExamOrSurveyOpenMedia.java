/*
 * Opens a piece of exam or survey media in the viewer screen that matches it. openMedia picks
 * video, audio, image or PDF by a numeric type code and starts that viewer from the bound
 * Activity. PDFs take a longer path: openPDFDocument uses a stored manlist for the file path if
 * there is one, or else fetches one from the URL plus ".manlist", stores it and opens the
 * document. When that answer is null, or fails with any status other than 401 or 403, download
 * fetches the ".gkp" JSON instead and shows it in an image pager. The shared instance's wait
 * dialog and request helper are used across these asynchronous callbacks.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

public class ExamOrSurveyOpenMedia {
    
    /**
     * Single shared instance; getInstance swaps it whenever any of the three bound objects
     * changes.
     */
    private static ExamOrSurveyOpenMedia mInstance = null;
    private Activity mContent = null;
    private MPSWaitDialog mDialog = null;
    private VolleyRequestHelper mRequestHelper = null;
    
    private ExamOrSurveyOpenMedia(Activity content, MPSWaitDialog dialog, VolleyRequestHelper helper) {
        mContent = content;
        mDialog = dialog;
        mRequestHelper = helper;
    }
    
    /**
     * The instance is bound to the caller's Activity, dialog and helper: a call with others than
     * the held ones builds a new instance and lets the old ones go, so a later screen never opens
     * media from a finished one.
     */
    public static ExamOrSurveyOpenMedia getInstance(Activity content, MPSWaitDialog dialog, VolleyRequestHelper helper) {
        // The objects are compared by reference, not by equals. For example, the same Activity
        // with a new dialog still yields a fresh instance.
        if (null == mInstance || mInstance.mContent != content || mInstance.mDialog != dialog
                || mInstance.mRequestHelper != helper) {
            mInstance = new ExamOrSurveyOpenMedia(content, dialog, helper);
        }
        return mInstance;
    }

    /**
     * Type codes are 1 video, 2 audio, 3 image and 4 PDF; any other value starts nothing. Streams
     * and images need only fileUrl, while PDFs also need filePath as the key for the stored
     * manlist.
     */
    public void openMedia(int type, String filePath, String fileUrl) {
        if (1 == type) {
            // start video play
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("video_url", fileUrl);
            bundle.putString("play_type", "network");
            intent.putExtras(bundle);
            intent.setClass(mContent, ActivityVideoPlayer.class);
            mContent.startActivity(intent);
        } else if (2 == type) {
            // start audio play
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The audio player gets its URL under the same "video_url" key as the video player,
            // and it is told not to save play history.
            bundle.putString("video_url", fileUrl);
            bundle.putBoolean("update_ratio_able", false);
            bundle.putBoolean("save_history_play", false);
            bundle.putBoolean("only_mp3", true);
            intent.putExtras(bundle);
            intent.setClass(mContent, ActivityAudioPlayer.class);
            mContent.startActivity(intent);
        } else if (4 == type) {
            // start pdf document show
            openPDFDocument(filePath, fileUrl);
        } else if (3 == type) {
            // start image show
            Intent intent = new Intent(mContent, MPSGestureImagePager.class);
            intent.putExtra("image_path", fileUrl);
            intent.putExtra("image_type", 1);
            mContent.startActivity(intent);
        }
    }
    
    /** 打开PDF文档 */
    private void openPDFDocument(String filePath, String urlString) {
        // Both the URL and the local path are required: the path keys the cached manlist, and the
        // URL is the base for both remote requests.
        if (GeneralTools.isAnyEmpty(urlString, filePath)) {
            PDFOpenHelper.showDialog(mContent, R.string.pdf_params_null);
            return;
        }
        
        try {
            // A stored manlist lets the document open without any network call, through the else
            // branch below.
            String manlistString = PDFOpenHelper.getManlistContent(mContent, filePath);
            if (GeneralTools.isEmpty(manlistString)) {
                if (!GeneralTools.isNetworkConnected()) {
                    PDFOpenHelper.showDialog(mContent, R.string.common_network_disable);
                } else {
                    // Shown before the request; each callback path dismisses it, either here or
                    // inside download.
                    mDialog.show();
                    // 获取manlist
                    final String bookPath = filePath;
                    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                mDialog.dismiss();
                                // Saved under the same path that getManlistContent reads, so the
                                // next open of this file skips the request.
                                PDFOpenHelper.saveManlistContent(mContent, bookPath, response.toString());
                                PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
                                PDFParams params = new PDFParams(urlString, manlist, null, false, bookPath, false, false);
                                PDFOpenHelper.openDocument(mContent, params, false, null, PDFConfig.Direct.None);
                            } else {
                                // A null body falls through to the .gkp route with the dialog
                                // still showing; download's callbacks dismiss it.
                                download(urlString);
                            }
                        }
                    };
                    Response.ErrorListener error = new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (null != error && null != error.networkResponse) {
                                mDialog.dismiss();
                                int status = error.networkResponse.statusCode;
                                // A 401 or 403 status means the session token is no longer
                                // accepted, so the user gets the expired-token alert instead of
                                // the fallback download.
                                if (status == 401 || status == 403) {
                                    LogicUtils.getInstance().showAlertAfterTokenExpired(mContent);
                                    return;
                                }
                            }
                            // Errors with no HTTP response, or with any other status such as 404
                            // or 500, try the .gkp route instead.
                            download(urlString);
                        }
                    };
                    // The timeout is 3 * 60 * 1000 = 180000 ms, which is three minutes.
                    mRequestHelper.getJSONObject4Get(urlString + ".manlist", 3 * 60 * 1000, true, success,
                            error);
                }
            } else {
                PDFManlist manlist = GeneralTools.convertJsonToObject(manlistString, PDFManlist.class);
                PDFParams params = new PDFParams(urlString, manlist, null, false, filePath, false, false);
                PDFOpenHelper.openDocument(mContent, params, false, null, PDFConfig.Direct.None);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** 下载PDF文档 */
    protected void download(String urlString) {
        // Second route for PDFs, called by openPDFDocument as its fallback. It fetches urlString +
        // ".gkp", binds the JSON to PDFGkp and shows the pages in MPSPDFImgPager.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (null != response) {
                    // 将json绑定到JavaBean
                    PDFGkp pdfGkp = GeneralTools.convertJsonToObject(response.toString(), PDFGkp.class);
                    // When binding yields null, nothing opens and no message is shown.
                    if (null != pdfGkp) {
                        Intent intent = new Intent(mContent, MPSPDFImgPager.class);
                        intent.putExtra("pdf_gkp", pdfGkp);
                        intent.putExtra("pdf_update_ratio_flag", false);
                        mContent.startActivity(intent);
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (null != error && null != error.networkResponse) {
                    int status = error.networkResponse.statusCode;
                    // A 401 or 403 goes to the expired-token alert and a 404 reports missing PDF
                    // parameters. Everything else, including an error with no response, reports an
                    // invalid URL.
                    if (status == 401 || status == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(mContent);
                        return;
                    } else if (status == 404) {
                        PDFOpenHelper.showDialog(mContent, R.string.pdf_params_null);
                        return;
                    }
                }
                PDFOpenHelper.showDialog(mContent, R.string.invalid_url);
            }
        };
        // Same three-minute timeout as the manlist request.
        mRequestHelper.getJSONObject4Get(urlString + ".gkp", 3 * 60 * 1000, false, listener, errorListener);
    }
}
