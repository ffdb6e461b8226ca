/*
 * Shows the user's profile page and lets the user replace their head image. On creation it fetches
 * the organization and extra attributes for the stored ue_id and fills the view. Image results
 * arrive through onActivityResult: request 0 reads the URI held by SettingUserView, and request 1
 * reads the returned Intent. Both feed startPhotoZoom, which launches a crop writing a 256x256
 * JPEG to a fixed file and returns as request 2; a cancelled camera or crop is ignored. That file
 * is uploaded with a server-issued token, and the resulting URL is PUT to the user record, saved to
 * Preferences and pushed to the mine tab's listener.
 */
package com.ralrano.model.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.main.TabMineCRTCFragment;
import com.ralrano.model.main.TabMineFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSUserSettingPager extends BaseActivity implements OnHeadChangeListener {

    public static final String TAG = MPSUserSettingPager.class.getSimpleName();

    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    private SettingUserView mUserView;

    /**
     * Holds the crop output path. It is set here as well as in startPhotoZoom, so request 2 finds it
     * even when the screen was recreated while the crop was open.
     */
    private String IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
    private final String IMAGE_UNSPECIFIED = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_setting_pager);

        mUserView = (SettingUserView) this.findViewById(R.id.user_root_layout);
        mUserView.setOnUserComponentClickListener(new SettingUserView.OnUserComponentClickListener() {
            @Override
            public void onBackClick() {
                finish();
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });

        // The wait dialog's cancel callback calls cancelRequest on this same helper, so dismissing
        // the dialog by cancel affects requests made through it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        /**
         * get user organization & append attributes info
         */
        getAppendUserAttributes();
    }

    private void getAppendUserAttributes() {

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Missing fields are tolerated here. optString gives a value even when the
                // organization is absent, and the attributes are set only when the array exists.
                if (response != null) {
                    String orgName = response.optString("organization");
                    mUserView.setUserOrganization(orgName);

                    JSONArray jsonArr = response.optJSONArray("attributes");
                    if (null != jsonArr) {
                        mUserView.setUserAppendAttributes(jsonArr);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only 401 and 403 responses show the token-expired alert. Other status codes, and
                // errors without a network response, are ignored silently.
                if (error != null && error.networkResponse != null) {

                    int statusCode = error.networkResponse.statusCode;

                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSUserSettingPager.this);
                    }

                }

            }
        };

        String ue_id = Preferences.getString("ue_id", "");
        // Example: with ue_id "42", the URL is the host followed by "user/account/flat/42/".
        String url = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";

        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera and crop branches act only on RESULT_OK; each branch also checks its own data:
        // a non-null photo URI, a non-null Intent, or an existing crop file.
        switch (requestCode) {
            case SettingUserView.PHOTOHRAPH:// 调用相机后返回
            {
                if (resultCode == RESULT_OK && SettingUserView.getPhotoUri() != null) {
                    // The URI is converted through GeneralTools.getImageContentUri before
                    // cropping.
                    startPhotoZoom(GeneralTools.getImageContentUri(this, SettingUserView.getPhotoUri()));
                }
                break;
            }
            case SettingUserView.PHOTOCROP: {
                // 选择图片返回
                if (data != null)
                    startPhotoZoom(GeneralTools.getImageContentUri(this, data.getData()));
                break;
            }
            case SettingUserView.PHOTORESULT: {
                // 调用图片裁剪后返回
                File file = new File(IMAGE_FILE_LOCATION);
                if (resultCode == RESULT_OK && file.exists()) {
                    uploadHeadImg(IMAGE_FILE_LOCATION);
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void startPhotoZoom(Uri uri) {
        // The file name is fixed, so every crop writes to the same file. The path is kept in the
        // field for the request 2 branch.
        IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
        File temp = new File(IMAGE_FILE_LOCATION);

        Uri outputUri = Uri.fromFile(temp);

        // The extras ask for a square crop scaled to 256x256. With return-data false, the image is
        // written as JPEG to the output URI rather than returned in the Intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        // Request code 2 routes the crop result to the upload branch of onActivityResult.
        this.startActivityForResult(intent, SettingUserView.PHOTORESULT);
    }

    /**
     * get upload token from server, then upload the local head image
     * @param localHeadPath
     */
    private void uploadHeadImg(final String localHeadPath) {
        // The dialog stays up across the token fetch, the upload and submitHeadImg. Every failure
        // path below dismisses it, and on success the callbacks in submitHeadImg dismiss it.
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null &&
                        response.optJSONObject("detail") != null) {

                    String token = response.optJSONObject("detail").optString("token");
                    // The key is the MD5 of the app token and the upload's time plus the local file's
                    // extension. Example: a path ending in "/gikoo_temp.jpg" gives the suffix ".jpg";
                    // the time gives each upload its own key.
                    String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis()) + localHeadPath.substring(localHeadPath.lastIndexOf("."));

                    QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
                    uploadHelper.upload(localHeadPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
                        @Override
                        public void onStart() {}

                        @Override
                        public void onProgress(int percent) {}

                        @Override
                        public void onError() {
                            mDialog.dismiss();
                            Toast.makeText(MPSUserSettingPager.this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onCancelled() {
                            mDialog.dismiss();
                            Toast.makeText(MPSUserSettingPager.this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onCompletion(String refUrl) {
                            // An empty returned URL counts as a failure, just as onError and
                            // onCancelled do.
                            if (!GeneralTools.isEmpty(refUrl)) {
                                submitHeadImg(refUrl);
                            } else {
                                mDialog.dismiss();
                                Toast.makeText(MPSUserSettingPager.this, ralrano.core.R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // A response without a detail object is treated as a failed token fetch, with
                    // the same toast as a network error.
                    mDialog.dismiss();
                    GeneralTools.showToast(MPSUserSettingPager.this, ralrano.core.R.string.super_get_upload_failed);
                }

            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                GeneralTools.showToast(MPSUserSettingPager.this, ralrano.core.R.string.super_get_upload_failed);
            }
        };

        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/", 180000, true, success, error);
    }

    /**
     * update user's icon url to server
     * @param headUrl
     */
    private void submitHeadImg(final String headUrl) {

        final String ue_id = Preferences.getString("ue_id", "");

        // The PUT body carries only the icon field and targets the user record for the stored
        // ue_id.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("icon", headUrl);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                mDialog.dismiss();

                if (response != null) {
                    // What gets saved and shown is the icon the server sends back, not the headUrl
                    // that was submitted.
                    String head = response.optString("icon");

                    Preferences.putString("icon", head);

                    // update user header view
                    mUserView.setUserHeader(head);

                    // spread head info to main tab
                    OnHeadChangeListener listener = (OnHeadChangeListener) TabMineFragment.listeners.getListener();
                    // The listener from TabMineFragment may be null, so the mine tab is notified
                    // only when one is registered.
                    if (listener != null) {
                        listener.onHeadChanged(head);
                    }
                    OnHeadChangeListener listenerCRTC = (OnHeadChangeListener) TabMineCRTCFragment.listeners.getListener();
                    if (listenerCRTC != null) {
                        listenerCRTC.onHeadChanged(head);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed submit only dismisses the dialog, with no message, so the header view
                // keeps its old image.
                mDialog.dismiss();
            }
        };

        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "user/userex/" + ue_id + "/", params, 180000, true, success, error);

    }

    @Override
    public boolean isUseGestureView() {
        return true;
    }

    @Override
    public void onHeadChanged(String iconUrl) {
        // Because this activity also implements OnHeadChangeListener, a head change delivered here
        // refreshes its own header view.
        mUserView.setUserHeader(iconUrl);
    }

    @Override
    public void onBackPressed() {
        // Calling finish plus overridePendingTransition gives the same exit animation as the back
        // click in the user view.
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

}
