/*
 * Lets the user compose a question description or a reply that mixes text with gallery images,
 * then uploads the images and sends the result. Each chosen image sits in the editor as its local
 * path text covered by an ImageSpan, while mImageSelectedList records that path, the remote URL
 * once uploaded, and whether the file is a cropped thumbnail. On send, caculateSelectedList drops
 * entries whose path has left the text and returns those not yet uploaded, uploadImages uploads
 * them one after another with a fetched token, and getDescription swaps each path for an img tag
 * of its remote URL. In reply mode the result is posted to the server; otherwise it goes to the
 * host activity through SendQuestionCallback and the pager switches to page 0.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.zhiliao.MPSSendQuestionFragment1.SendQuestionCallback;
import com.ralrano.modules.LocalImageSelectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.ThumbnailTools;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MPSSendQuestionFragment2 extends Fragment implements View.OnClickListener{

	public static final String TAG = MPSSendQuestionFragment2.class.getSimpleName();
	
	private List<LocalImageSelectEntity> mImageSelectedList = new ArrayList<LocalImageSelectEntity>();//已选择图片的保存结构
	
	private TextView mTitleLeftBtn;
	private TextView mTitleCenterText;
	private TextView mTitleRightBtn;
	private TextView mAddImageBtn;
	private EditText mInputEdit;
	private SendQuestionCallback mSendCallback;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private MPSProgressDialog mProgressDialog;
	private InputMethodManager mInputManager;

	/**
	 * Retries spent on the image currently uploading; reset to 0 before each new image, so every
	 * image gets at most two retries.
	 */
	private int mReUploadCount = 0;
	/**
	 * Both reply fields come from the fragment arguments in onCreate; mReply_id is sent as the
	 * "plane" value of a reply.
	 */
	private boolean mReplyMode = false;
	private int mReply_id = -1;
	
    @Override
    public void onAttach(Activity activity){
        try{
        	// The host activity must implement SendQuestionCallback; a failed cast is rethrown
        	// with a message naming the activity.
        	mSendCallback = (SendQuestionCallback) activity;
        }catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement SendQuestionCallback");
        }
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	Bundle bundle = getArguments();
    	if(bundle != null){
    		// Missing arguments keep the defaults, so the fragment works in question mode with
    		// reply id -1.
    		mReplyMode = bundle.getBoolean("reply_mode", false);
    		mReply_id = bundle.getInt("reply_id", -1);
    	}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params from a container are not applied to the root
		// view.
		return inflater.inflate(R.layout.v4_send_question_frg2, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews looks up views through getView(), which is only non-null once onCreateView has
		// returned, so it cannot run earlier.
		initViews();
	}
	
	protected void initViews(){
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mProgressDialog = new MPSProgressDialog(getActivity(),false,null);
		// The wait dialog is cancellable, and cancelling it cancels the request pending on the
		// helper created above for this TAG.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg,true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
            	mRequestHelper.cancelRequest();
            }
        });
		
		mTitleLeftBtn = (TextView)this.getView().findViewById(R.id.titlebar_left_btn);
		mTitleCenterText = (TextView)this.getView().findViewById(R.id.titlebar_center_text);
		mTitleRightBtn = (TextView)this.getView().findViewById(R.id.titlebar_right_btn);
		mAddImageBtn = (TextView)this.getView().findViewById(R.id.create_add_file_btn);
		mInputEdit = (EditText)this.getView().findViewById(R.id.create_input_edit);
		mInputEdit.setLongClickable(false);
		mInputEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String input = mInputEdit.getText().toString().trim();
				// The text includes image path strings, so a message holding only an image still
				// enables the send button.
				if(input != null && input.trim().length() > 0){
					mTitleRightBtn.setEnabled(true);
				}
				else{
					mTitleRightBtn.setEnabled(false);
				}
			}
		});
		mInputEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press turns focusability off and a drag turns it back on and requests focus;
				// returning false lets the EditText still handle every event itself.
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN: {
						mInputEdit.setFocusable(false);
						mInputEdit.setFocusableInTouchMode(false);
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						mInputEdit.setFocusable(true);
						mInputEdit.setFocusableInTouchMode(true);
						mInputEdit.requestFocus();
						break;
					}
				}
				return false;
			}
		});
		// In reply mode only the title and the right button label change; the send logic branches
		// on the same flag later.
		if(mReplyMode){
			mTitleCenterText.setText(ralrano.core.R.string.zhiliao_add_reply);
			mTitleRightBtn.setText(ralrano.core.R.string.mps_qa_input_submit);
		}
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mAddImageBtn.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showKeyboard();
	}
	
	private void showKeyboard(){
		if(mInputEdit!=null && mInputManager!=null){
			mInputEdit.requestFocus();
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which
			// hiddleKeyboard does before uploads and image picking.
			mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
		}
	}
	
	private void hiddleKeyboard(){
		if(mInputEdit!=null && mInputManager!=null){
			mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Repeated taps within the helper's interval are ignored, so one tap cannot start two
		// uploads or two submits.
		if(GKUtils.isFastDoubleClick()){
			return;
		}
		if(v == mTitleLeftBtn){
			if(mReplyMode){
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
			}
			else{
				if(mSendCallback != null){
					// Going back saves nothing here; after a 300 ms delay the description the
					// pager saved earlier is reloaded, with its image spans rebuilt by
					// resumeDisplay.
					mSendCallback.onFragmentSwitch(0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Assumes the host activity is MPSSendQuestionPager; any other host
							// throws ClassCastException here.
							String savedDes = ((MPSSendQuestionPager)getActivity()).getSavedDescription();
							resumeDisplay(savedDes);
						}
					}, 300);
				}
			}
		}
		else if(v == mTitleRightBtn){
			// This call also prunes mImageSelectedList, so it must run before counting images or
			// building the description.
			final List<ImageBean> list = caculateSelectedList();
			if(list != null && list.size() > 0){
				hiddleKeyboard();
				// The upload starts 300 ms after hiding the keyboard, and the final send happens
				// in uploadImages once the last image completes.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getUploadImagesToken(list);
					}
				}, 300);
			}
			else{
				// An empty list means every image still in the text already has a remote URL, so
				// getDescription can build the final text right away.
				if(mReplyMode){
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("content", getDescription());
					params.put("plane", mReply_id);
					submitReply(params);
				}
				else if(mSendCallback != null){
					((MPSSendQuestionPager)getActivity()).setSavedDescription(mInputEdit.getText().toString().trim());
					String description = getDescription();
					mSendCallback.onDescriptionChanged(description);
					mSendCallback.onFragmentSwitch(0);
				}
			}
		}
		else if(v == mAddImageBtn){
			final List<ImageBean> list = caculateSelectedList();
			// The count covers every image still in the text, uploaded or not.
			if(list != null && mImageSelectedList.size() >= 8){
				//最多只允许添加8张图片
				MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
				builder.setTitle(ralrano.core.R.string.dialog_general_title);
				builder.setMessage(ralrano.core.R.string.super_course_pictures_max);
				builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
				builder.create().show();
			}
			else{
				hiddleKeyboard();
				Intent intent = new Intent(Intent.ACTION_PICK, null); 
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Started from the activity, so the picked image comes back to the activity's
				// onActivityResult under ADD_IMAGE_CODE, not to this fragment.
				getActivity().startActivityForResult(intent, MPSSendQuestionPager.ADD_IMAGE_CODE);
			}
		}
	}
	
	private void submitReply(final Map<String, Object> params){
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
        	  mDialog.dismiss();
        	  if(response != null){
        		  // Code "40201" shows an input error and leaves the editor open; any other body,
        		  // including null, is treated as success.
        		  String code = response.optString("code");
        		  if("40201".equals(code)){
 				      MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
 				      builder.setTitle(ralrano.core.R.string.dialog_general_title);
 				      builder.setMessage(ralrano.core.R.string.send_question_input_error2);
 				      builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
 				      builder.create().show();
        			  return;
        		  }
        	  }
        	  showDialogWhenSubmitSuccessed();
          }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
        	  mDialog.dismiss();
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 is handled as an expired login; every other failure, including
					// no network response, offers a retry.
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						return;
					}
				}
				showDialogWhenSubmitFailed(params);
          }
        };
        String url = AppConfig.getHostV2() + "social/plane/discuss/";
        // The params map is posted as a JSON body with a 180000 ms timeout.
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}
	
	private void showDialogWhenSubmitSuccessed(){
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.mps_reply_question_success);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dlg) {
				// RESULT_OK is set before finishing so the calling screen can tell that a reply
				// was posted.
				getActivity().setResult(Activity.RESULT_OK);
				dlg.dismiss();
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
			}
		});
		builder.create().show();
	}
	private void showDialogWhenSubmitFailed(final Map<String, Object> params){
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.mps_reply_question_failed);
		builder.setOnPositiveClickListener(ralrano.core.R.string.mps_send_question_again, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// The retry resends the same params, so images uploaded before are not uploaded
				// again.
				submitReply(params);
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,null);
		builder.create().show();
	}
	
	private String getDescription(){
		String description = mInputEdit.getText().toString();
		// Only called when every remaining entry has a remote URL, so each path becomes a
		// full-width img tag pointing at the uploaded file.
		if(mImageSelectedList != null && mImageSelectedList.size() > 0){
			for(int i=0;i<mImageSelectedList.size();i++){
				// The path is quoted, as in caculateSelectedList, so it matches as plain text.
				Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList.get(i).getLocalImageUrl()));
				Matcher matcher = pattern.matcher(description);
				while(matcher.find()){
					// String.replace swaps every occurrence of the path at once, so repeated
					// copies of one image all get the same tag.
					description = description.replace(mImageSelectedList.get(i).getLocalImageUrl(), "<img src=\"" + mImageSelectedList.get(i).getRemoteImageUrl() + "\" width=\"100%\"/>");
				}
			}
		}
		return description;
	}
	
	public void addNewSelectedImage(String realPath, int isThumbnail){
		LocalImageSelectEntity entity = new LocalImageSelectEntity();
		entity.setLocalImageUrl(realPath);
		// A null remote URL marks the image as pending, so caculateSelectedList will return it for
		// upload.
		entity.setRemoteImageUrl(null);
		// An isThumbnail of 1 means the file is a cropped copy that is deleted once it is uploaded
		// or removed from the text.
		entity.setIsThumbnail(isThumbnail);
		mImageSelectedList.add(entity);
	}
	
	public void insertIntoEditText(Bitmap bitmap, String realPath) {
		// The path itself becomes the text under the image, which is how caculateSelectedList and
		// getDescription later find the image.
		SpannableString ss = new SpannableString(realPath);
		ImageSpan span = new ImageSpan(getActivity(), bitmap);
		ss.setSpan(span, 0, realPath.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		Editable et = mInputEdit.getText();// 先获取Edittext中的内容
		int start = mInputEdit.getSelectionStart();
		String lineGap = "\n";
		// Text "ab" with the cursor at 2 and path "/p.jpg" gives "ab\n/p.jpg\n": a newline at 2,
		// the span at 3, and a newline at 9; an empty editor gets only the trailing newline.
		if (et.length() > 0) {
			et.insert(start, lineGap);
			et.insert(start+lineGap.length(), ss);// 设置ss要添加的位置
			et.insert(start +lineGap.length()+ ss.length(), lineGap);
			mInputEdit.setText(et);
			mInputEdit.setSelection(mInputEdit.length());
		} else {
			et.insert(start, ss);// 设置ss要添加的位置
			et.insert(start +ss.length(), lineGap);
			mInputEdit.setText(et);
			mInputEdit.setSelection(mInputEdit.length());
		}
	}
	
	/**
	 * Rebuilds the image spans over the saved text by finding each local path in it. The thumbnail
	 * may come back at once or later through the callback, and both paths set the span at the
	 * match position and reload the text. The callback keeps the bounds of its own match, which
	 * the matcher no longer holds when a late callback runs.
	 */
	private void resumeDisplay(final String savedDes){
		try{
			if(mImageSelectedList != null && mImageSelectedList.size() > 0){
				// One SpannableString is shared by every match and callback, so spans set by late
				// thumbnails add to those already set.
				final SpannableString spanStr = new SpannableString(savedDes);
				for(int i=0;i<mImageSelectedList.size();i++){
					Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList.get(i).getLocalImageUrl()));
					final Matcher matcher = pattern.matcher(savedDes);
					while(matcher.find()){
						final int start = matcher.start(), end = matcher.end();
						// Thumbnails are requested at 480 by 320; a non-null return is used at
						// once, and the callback covers a load that finishes later.
						Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Image,
								matcher.group(), 480, 320, new ThumbnailTools.LoadThumbnailCallBack() {
							@Override
							public void onLoad(Bitmap bitmap, String path) {
								if(bitmap != null){
									ImageSpan span = new ImageSpan(getActivity(), bitmap);
									spanStr.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									mInputEdit.setText(spanStr);
									mInputEdit.setSelection(mInputEdit.length());
								}
							}
						});
						if(bitmap != null){
							ImageSpan span = new ImageSpan(getActivity(), bitmap);
							spanStr.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							mInputEdit.setText(spanStr);
							mInputEdit.setSelection(mInputEdit.length());
						}
					}
				}
				// The text is put back even when no thumbnail loads.
				mInputEdit.setText(spanStr);
				mInputEdit.setSelection(mInputEdit.length());
			}
			else{
				// With no images the saved text is shown as plain text, and the cursor moves to
				// its end only when it is not null.
				mInputEdit.setText(savedDes);
				if(savedDes != null){
					mInputEdit.setSelection(savedDes.length());
				}
			}
		}catch(Exception e){
			// Any failure is only printed, leaving the editor as it was before this call.
			e.printStackTrace();
		}
	}
	
	private List<ImageBean> caculateSelectedList(){
		String content = mInputEdit.getText().toString();
		List<ImageBean> result = new ArrayList<ImageBean>();
		try{
			// Example: list [A, B, C] with B deleted from the text gives indexs [1], the list
			// becomes [A, C], and a not yet uploaded C is returned as bean (1, C).
			if(mImageSelectedList != null){
				List<Integer> indexs = new ArrayList<Integer>();
				for(int i=0;i<mImageSelectedList.size();i++){
					// The local path is quoted, so brackets, plus signs and dots in a file name
					// match only themselves.
					Pattern pattern = Pattern.compile(Pattern.quote(mImageSelectedList.get(i).getLocalImageUrl()));
					Matcher matcher = pattern.matcher(content);
					if(!matcher.find()){
						indexs.add(i);
						String path = mImageSelectedList.get(i).getLocalImageUrl();
						Log.v("tbp", "------path:"+path);
						Log.v("tbp", "------IsThumbnail:"+mImageSelectedList.get(i).getIsThumbnail());
						// A cropped copy whose path has left the text is deleted from disk along
						// with its entry.
						if(mImageSelectedList.get(i).getIsThumbnail() == 1){
							//删除因裁剪生成的缩略图文件
							ThumbnailTools.getInstance().deleteFile(path);
						}
					}
				}
				// 从后往前删除，避免索引移位
				for(int i=indexs.size()-1;i>=0;i--){
					// intValue() makes this the remove(int) call by position; passing the Integer
					// would call remove(Object) and look for an equal element instead.
					mImageSelectedList.remove(indexs.get(i).intValue());
				}
				
				for(int i=0;i<mImageSelectedList.size();i++){
					LocalImageSelectEntity entity = mImageSelectedList.get(i);
					// Each bean keeps its position in the pruned list, and uploadImages writes the
					// remote URL back at that position, so the list must not change while uploads
					// run.
					if(GeneralTools.isEmpty(entity.getRemoteImageUrl())){
						ImageBean bean = new ImageBean(i, entity.getLocalImageUrl());
						result.add(bean);
					}
				}
			}
		}catch(Exception e){
			// On an exception the beans gathered so far are returned, so a partial list can still
			// be uploaded.
			e.printStackTrace();
		}
		return result;
	}
	
	private void getUploadImagesToken(final List<ImageBean> images){
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
        	  mDialog.dismiss();
        	  if(response != null){
        		  JSONObject detail = response.optJSONObject("detail");
        		  if(detail != null){
        			  String token = detail.optString("token");
        			  mProgressDialog.show();
        			  // Each image gets 100 progress units, so three images give a maximum of 300.
        			  mProgressDialog.setMax(images.size()*100);
        			  mProgressDialog.setProgress(0);
        			  mProgressDialog.setProgressTip("0% [1/" + images.size() + "]");
        			  // The retry counter is cleared before the first image of a new batch.
        			  mReUploadCount = 0;
        			  uploadImages(token, images, 0);
        		  }
        		  else{
        			  GeneralTools.showToast(getActivity(), ralrano.core.R.string.super_get_upload_failed);
        		  }
        	  }
        	  else{
        		  GeneralTools.showToast(getActivity(), ralrano.core.R.string.super_get_upload_failed);
        	  }
          }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
        	  mDialog.dismiss();
        	  GeneralTools.showToast(getActivity(), ralrano.core.R.string.super_get_upload_failed);
          }
        };
        
        // The token comes from getHost(), while replies are posted to getHostV2().
        mRequestHelper.getJSONObject4Get(AppConfig.getHost()+"util/uptoken/", 180000, true, success, error);
	}
	
	/**
	 * Uploads run one image at a time: each call handles images[index] and starts the next only
	 * from onCompletion, so the token and list are shared across the chain.
	 */
	private void uploadImages(final String token, final List<ImageBean> images, final int index){
		final int selectedIndex = images.get(index).getSelectedIndex();
		final String localPath = images.get(index).getLocalPath();
		// Key is the MD5 of the session token, the upload's time and the position in this batch,
		// plus the file's extension from its last dot, so each upload gets its own key. A path
		// with no dot makes lastIndexOf return -1 and substring throw.
		String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis() + index) + localPath.substring(localPath.lastIndexOf("."));
		QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
		uploadHelper.upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onProgress(int percent) {
				// Three images, index 1 at 50 percent: i is 150, the total is round(100 * 150 /
				// 300) = 50, shown as "50% [2/3]".
				int i = percent + index * 100;
				mProgressDialog.setProgress(i);
				int totalProgressPercent = Math.round(100.0f * (1.0f * i) / (images.size() * 100));
				mProgressDialog.setProgressTip(totalProgressPercent + "% [" + (index+1) + "/" + images.size() + "]");
			}

			@Override
			public void onError() {
				// Each retry calls this method again for the same index, which builds a new key
				// from the current time.
				if(mReUploadCount < 2){
					mReUploadCount++;
					uploadImages(token, images, index);
				}
				else{
					// After the third failed attempt the chain stops; images already finished keep
					// their remote URLs, so the next send uploads only the rest.
					GeneralTools.showToast(getActivity(), ralrano.core.R.string.super_pic_upload_error);
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onCancelled() {
				
			}

			@Override
			public void onCompletion(String refUrl) {
				// selectedIndex is the entry's position from caculateSelectedList, so the URL
				// lands on the entity this bean was built from.
				LocalImageSelectEntity entity = mImageSelectedList.get(selectedIndex);
				entity.setRemoteImageUrl(refUrl);
				
				// 删除因裁剪生成的缩略图文件
				if (entity.getIsThumbnail() == 1) {
					ThumbnailTools.getInstance().deleteFile(
							entity.getLocalImageUrl());
				}
				
				// Before the last image the counter is reset and the next image starts; after it
				// the dialog closes and the text is sent as in onClick.
				if(index < images.size()-1){
					mReUploadCount = 0;
					uploadImages(token, images, index + 1);
				}
				else{
					mProgressDialog.dismiss();
					if(mReplyMode){
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("content", getDescription());
						params.put("plane", mReply_id);
						submitReply(params);
					}
					else if(mSendCallback != null){
						((MPSSendQuestionPager)getActivity()).setSavedDescription(mInputEdit.getText().toString());
						String description = getDescription();
						mSendCallback.onDescriptionChanged(description);
						mSendCallback.onFragmentSwitch(0);
					}
				}
			}
		});
	}
	
	/**
	 * Pairs a pending image's position in mImageSelectedList with its local path, for one run of
	 * uploads.
	 */
	class ImageBean{
		private int selectedIndex;//代表图片已选择的索引
		private String localPath;//选择的图片在本地的路径
		
		public ImageBean(int selectedIndex,String localPath){
			this.selectedIndex = selectedIndex;
			this.localPath = localPath;
		}
		public int getSelectedIndex(){
			return selectedIndex;
		}
		public String getLocalPath(){
			return localPath;
		}
	}
}
