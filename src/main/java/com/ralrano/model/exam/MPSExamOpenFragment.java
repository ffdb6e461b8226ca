/*
 * Shows one open-answer exam or survey question and collects the answer as text, up to eight
 * images, one video and one voice recording. The arguments read in onCreate pick the mode: the
 * answering modes let the user type and upload media, while the two check-answer modes show a
 * stored answer read-only. Every media file takes the same path: an upload token is fetched over
 * HTTP, the file is sent through QiNiuUploadHelper, and the returned URL is stored on the question
 * entity, which getAnswerObject later turns into submission JSON. In the EXAM mode the listener's
 * countdown is paused while the user is in the camera, gallery, recorder or upload, and resumed
 * afterwards.
 */
package com.ralrano.model.exam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.model.exam.MPSExamAndSurveyPager.ExamFilter;
import com.ralrano.model.media.ActivityAudioPlayer;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSImagesShowPager;
import com.ralrano.model.media.MPSVideoCapturePager;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKImageUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.HomeinnsEditActionMode;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.RecMicToMp3;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for its own views and also for the two buttons of the camera or gallery chooser
 * dialog, which all route through onClick.
 */
public class MPSExamOpenFragment extends Fragment implements View.OnClickListener{
	public static final String TAG = MPSExamOpenFragment.class.getSimpleName();
	/**
	 * Request codes given to startActivityForResult, on which onActivityResult branches. Of these,
	 * a cancelled PHOTOHRAPH, PHOTOCROP, PHOTORESULT or TYPE_VIDEO resumes the exam countdown.
	 */
	public static final int IMAGE_FRESH = 4;
	public static final int PHOTOHRAPH = 0;
	public static final int PHOTOCROP = 1;
	public static final int PHOTORESULT = 2;
	public static final int TYPE_VIDEO = 7;
	public static final int CHOSE_VIDEO = 8;
	/**
	 * Set in onAttach; it stays null when the activity is not of the accepted type, and callers
	 * that check it for null then skip the call.
	 */
	private ExamOrSurveyActionListener mListener;
	
	private Activity mContent;
	private RelativeLayout mRootLayout;
	private TextView mTitle;
	private GridView mTitleGridView;
	private EditText mEditText;
	private ImageButton mImageUpload;
	private TextView mImgNum;
	private RoundedImageView mImageShow;
	/**
	 * True when the chooser dialog was opened for an image, false when it was opened for a video;
	 * the camera and gallery buttons read it to pick their branch.
	 */
	private boolean mIsChoseImge = false;
	private Button mFromCamera;
	private Button mFromGallery;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private MPSCustom1BDialog mCustomDialog;
	/**
	 * Content view of the chooser dialog, inflated once in init and reused by every
	 * showChoseDialog call.
	 */
	private View mImageChoseView;
	private String mImageName;
	/**
	 * File the crop activity writes to; set in startPhotoZoom and read when the PHOTORESULT result
	 * arrives.
	 */
	private String IMAGE_FILE_LOCATION;
	/**
	 * Image URLs shown in this view; its size drives the counter badge and the eight-image limit
	 * in onClick.
	 */
	private List<QuestionEntity.imageUrl> mImageList;
	/**
	 * File URI the camera was told to write to; a PHOTOHRAPH result crops this file.
	 */
	private Uri mCameraUri;
	private QuestionEntity mQuestionEntity;
	/**
	 * One of the ExamFilter.Type values from the arguments; it decides editing against read-only
	 * display and whether the countdown is paused.
	 */
	private int mType;
	private RelativeLayout mUploadLayout;
	private RelativeLayout mAnswerLayout;
	private TextView mAnswerTv;
	private ImageView mAnswerIcon;
	/**
	 * Raw question JSON; in the EXAM_CHECK_ANSWER mode it also carries my_answer, my_score, answer
	 * and my_answer_material.
	 */
	private JSONObject mJsonObject;
	private final String IMAGE_UNSPECIFIED = "image/*";
	private MPSProgressDialog mProgressDialog;
	private ImageView mVideoShow;
	private ImageView mVideoPlay;
	private ImageButton mVideoUpload;
	private ImageView mVideoDeleteBtn;
	private ImageButton mRecordUpload;
	private TextView mRecordTime;
	private ImageView mRecordDeleteBtn;
	private boolean mIsShowAnswer;
	private TextView mCountDownTv;
	private ImageView mRecordingIcon;
	private AnimationDrawable mRecordAnimator;
	/**
	 * Set by getRootFragment whenever a request is started from the outermost parent fragment; in
	 * the CRTC_PACKAGE build onActivityResult handles a result only while it is set.
	 */
	private boolean mIsListenResult;
	private TextView mRightAnswerTv;
	private MediaPlayer mPlayer;
	private JSONObject surveyAnswerObject;
	/**
	 * Seconds counted for the current recording by mTimeTask; reset to 0 when recording starts and
	 * stored as the recording's duration after the upload.
	 */
	private int recordCountTime = 0;
	/**
	 * Local MP3 path the recorder writes to and the upload and playback read; the same path serves
	 * every recording.
	 */
	private String recordFilePath;
	private RecMicToMp3 mRecMicToMp3;
	//最大录音时间--秒
	private int mMaxDuration = 120;  
	/**
	 * Keeps mTimeTask reposting itself each second; cleared when the recorder reports a stop or a
	 * failure.
	 */
	private boolean mTiming;  
	private Handler mTimeHandler = new Handler();  
	/**
	 * Seconds since the recording started, compared against mMaxDuration for the countdown and the
	 * automatic stop.
	 */
	private int mSecond;
	private boolean mIsCancelRecord = false;
	private boolean mIsPlayRecord = false;
	@Override
	public void onAttach(Activity activity) {
		// In the CRTC_PACKAGE build only an MPSCRTCExamPager is accepted as listener, elsewhere
		// any ExamOrSurveyActionListener; any other activity leaves mListener null.
		try{
	        if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
	        	if(null != activity && activity instanceof MPSCRTCExamPager) {
	        		mListener = (MPSCRTCExamPager) activity;
	        	}
	        }else{
	        	if(null != activity && activity instanceof ExamOrSurveyActionListener) {
	        		mListener = (ExamOrSurveyActionListener) activity;
	        	}
		        
	        }
        }catch(Exception e){
        	throw new ClassCastException(activity.toString() + " must implement ExamOrSurveyActionListener");
        }
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContent = getActivity();
		// Arguments read: question is the question JSON, type the ExamFilter.Type mode,
		// isShowAnswer whether the right answer is visible in the exam check mode, and
		// survey_answer the stored survey reply.
		Bundle b = getArguments();
		if(b != null) {
			String jsonStr = b.getString("question");
			GeneralTools.dazhi("一道主管题的json--->" + jsonStr);
			mType = b.getInt("type");
			mIsShowAnswer = b.getBoolean("isShowAnswer");
			try{
				mJsonObject = new JSONObject(jsonStr);
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(mJsonObject);
				if(mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {//自主调研
					String surveyAnswer = b.getString("survey_answer");
					if(!TextUtils.isEmpty(surveyAnswer)) {
						surveyAnswerObject = new JSONObject(surveyAnswer);
						putSurveyAnswerToQuestion();
					}else {//标记题目没做过不可提交
						mQuestionEntity.setIfHasDo(false);
					}
				}
					
			}catch(Exception e) {
				
			}
		}
		// The whole view tree is built here rather than in onCreateView, so init and setAnswerData
		// can wire it up before the fragment is shown and onCreateView only hands it back.
		mRootLayout = (RelativeLayout) LayoutInflater.from(mContent).inflate(R.layout.v4_exam_open_fragment, null);
		init();
		setAnswerData();
	}
	
	/**
	 * 自主调研答题情况整理赋值给QuestionEntity
	 */
	private void putSurveyAnswerToQuestion() {
		// Marks the question done, then scans every entry of answers and lets the one whose
		// question_id matches fill the text and materials.
		mQuestionEntity.setIfHasDo(true);
		JSONArray arrayJson = surveyAnswerObject.optJSONArray("answers");
		for(int i = 0; i < arrayJson.length(); i++) {
			JSONObject answerJson = arrayJson.optJSONObject(i);
			String jsonId = answerJson.optString("question_id");
			if(mQuestionEntity.get_QuesitonID().equals(jsonId)) {
				mQuestionEntity.setOpenAnswer(answerJson.optString("answers"));
				JSONArray materials = answerJson.optJSONArray("materials");
				if(materials != null && materials.length() > 0) {
					for(int j = 0; j < materials.length(); j++) {
						int category = materials.optJSONObject(j).optInt("category");
						String url = materials.optJSONObject(j).optString("url");
						int recordTime = materials.optJSONObject(j).optInt("duration");
						// Material category 1 is the video, 2 the recording with its duration in
						// seconds, and 3 an image appended to the entity's list, which is created
						// on first use. For example, a matching entry with answers "ok" and one
						// category-3 material gives the open answer "ok" and one image URL.
						switch(category) {
							case 1:
								mQuestionEntity.setVideoUrl(url);
								break;
							case 2:
								mQuestionEntity.setRecordUrl(url);
								mQuestionEntity.setRecordTime(recordTime);
								break;
							case 3:
								if(mQuestionEntity.getImageUrls() == null)
									mQuestionEntity.setImageUrls(new ArrayList<QuestionEntity.imageUrl>());
								mQuestionEntity.getImageUrls().add(mQuestionEntity.new imageUrl(url));
								break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		// The chooser dialog is closed whenever the fragment pauses, so it is no longer showing
		// when the user returns.
		if(null != mCustomDialog && mCustomDialog.isShowing()) mCustomDialog.dismiss();
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The same root view is returned each time the view is recreated; it is detached from any
		// old parent first, because a view that already has a parent cannot be added to another.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
		if(parent != null) {
			parent.removeView(mRootLayout);
		}
		return mRootLayout;
	}
	
	private void init() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending request of this helper, such as the
		// upload token fetch.
		mDialog = new MPSWaitDialog(mContent, R.string.aq_wait_msg,true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mProgressDialog = new MPSProgressDialog(mContent,false, null);
		mImageList = new ArrayList<QuestionEntity.imageUrl>();
		mRecordingIcon = (ImageView) mRootLayout.findViewById(R.id.up_to_send_img);
		// The recording icon's background is the frame animation that startAudioRecordAnim and
		// stopAudioRecordAnim drive.
		mRecordAnimator = (AnimationDrawable) mRecordingIcon.getBackground();
		mCountDownTv = (TextView) mRootLayout.findViewById(R.id.record_countdown_tv);
		mTitle = (TextView) mRootLayout.findViewById(R.id.topic_content_open);
		mTitleGridView = (GridView) mRootLayout.findViewById(R.id.topic_imgs_open);
		mEditText = (EditText) mRootLayout.findViewById(R.id.answer_content);
		mEditText.setLongClickable(false);
		// Long press on the answer box is turned off in every build; the HOMEINNS_PACKAGE build
		// also replaces the text selection action mode with HomeinnsEditActionMode on API 11 and
		// later.
		if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
			mEditText.setLongClickable(false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mEditText.setCustomSelectionActionModeCallback(new HomeinnsEditActionMode());
			}
			
		}
		mImageUpload = (ImageButton) mRootLayout.findViewById(R.id.image_upload);
		mImgNum = (TextView) mRootLayout.findViewById(R.id.uploaded_img_num);
		mImageShow = (RoundedImageView) mRootLayout.findViewById(R.id.image_show);
		mVideoUpload = (ImageButton) mRootLayout.findViewById(R.id.video_upload);
		mVideoShow = (ImageView) mRootLayout.findViewById(R.id.video_short);
		mVideoPlay = (ImageView) mRootLayout.findViewById(R.id.play_video_btn);
		mVideoDeleteBtn = (ImageView) mRootLayout.findViewById(R.id.delete_video_btn);
		mRecordUpload = (ImageButton) mRootLayout.findViewById(R.id.record_upload);
		mRecordTime = (TextView) mRootLayout.findViewById(R.id.record_duration);
		mRecordDeleteBtn = (ImageView) mRootLayout.findViewById(R.id.delete_record_btn);
		mImageChoseView = LayoutInflater.from(mContent).inflate(R.layout.head_dialog, null);
		mFromGallery = (Button) mImageChoseView.findViewById(R.id.from_gallery);
		mFromCamera = (Button) mImageChoseView.findViewById(R.id.from_camare);
		mFromGallery.setOnClickListener(this);
		mFromCamera.setOnClickListener(this);
		// Question images, if any, fill the grid; tapping one opens it by its category through
		// ExamOrSurveyOpenMedia.
		List<QuestionEntity.QuestionImage> questionImages = mQuestionEntity.getQuestionImages();
		if(null != questionImages && questionImages.size() > 0){
			TestTopicAdapter testTopicAdapter = new TestTopicAdapter(mContent, questionImages);
			mTitleGridView.setAdapter(testTopicAdapter);
			mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					QuestionEntity.QuestionImage questionImage = (QuestionEntity.QuestionImage) parent.getItemAtPosition(position);
					ExamOrSurveyOpenMedia mediaOpener = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
					mediaOpener.openMedia(questionImage.getImageCategory(), questionImage.getImageID(), questionImage.getImageUrl());
				}
			});
		}
		
		//设置问题的选择题面性
		if(!(ExamFilter.Type.SURVEY == mType || ExamFilter.Type.SURVEY_CHECK_ANSWER == mType)){
			// Exam modes show the label, the title and the formatted score, while survey modes
			// show the other label and the title, with the same text for optional and required
			// questions.
			mTitle.setText(mContent.getString(R.string.answer_subjective_other) + " " + mQuestionEntity.get_Title() 
					+ String.format(mContent.getString(R.string.answer_single), mQuestionEntity.get_Score()));
		}else{
			String tips = "";
			if(mQuestionEntity.isOptional()){
				//去掉选做题的红色提示
				tips = mContent.getString(R.string.answer_subjective_other2) + " " + mQuestionEntity.get_Title();
			}else{
				tips = mContent.getString(R.string.answer_subjective_other2) + " " + mQuestionEntity.get_Title();
			}
			mTitle.setText(tips);
		}
		
		mUploadLayout = (RelativeLayout) mRootLayout.findViewById(R.id.upload_layout);
		mAnswerLayout = (RelativeLayout) mRootLayout.findViewById(R.id.exam_answer_layout);
		mAnswerTv = (TextView) mRootLayout.findViewById(R.id.exam_answer_tv);
		mRightAnswerTv = (TextView) mRootLayout.findViewById(R.id.exam_right_answer_tv);
		mAnswerIcon = (ImageView) mRootLayout.findViewById(R.id.exam_answer_img);
		
		//录音文件存放路径
		recordFilePath = Environment.getExternalStorageDirectory()+"/gikoo_exam_record.mp3";
		mRecMicToMp3 = new RecMicToMp3(recordFilePath, 8000);
		// Must run after the recorder exists, since initRecord installs the message handler on it.
		initRecord();
		
	}
	
	/**
	 * 播放语音
	 */
	private void playRecord() {
		// mIsPlayRecord blocks a second start until the completion listener clears it. The reused
		// player is reset first, since a finished player takes no new source.
		if(!mIsPlayRecord) {
			if(mPlayer == null)
				mPlayer = new MediaPlayer();
			try {
				mPlayer.reset();
				// Plays the local recording at the same path as recordFilePath, not the uploaded
				// copy.
				mPlayer.setDataSource(Environment.getExternalStorageDirectory()+"/gikoo_exam_record.mp3");
				mPlayer.prepare();
				mPlayer.start();
				mIsPlayRecord = true;
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mIsPlayRecord = false;
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setAnswerData() {
		// Every media control routes through onClick; the duration label and its delete button
		// start hidden until a recording exists.
		mImageShow.setOnClickListener(this);
		mImageUpload.setOnClickListener(this);
		mVideoDeleteBtn.setOnClickListener(this);
		mVideoShow.setOnClickListener(this);
		mVideoUpload.setOnClickListener(this);
		mRecordTime.setOnClickListener(this);
		mRecordTime.setVisibility(View.GONE);
		mRecordDeleteBtn.setVisibility(View.GONE);
		mRecordDeleteBtn.setOnClickListener(this);
		// Non-Chinese locales get the English record button images, here and again in the touch
		// handler.
		if(!GeneralTools.isZh(mContent)) {
			mRecordUpload.setImageResource(R.drawable.ic_v4_do_voice_en);
		}
		// A long press starts the recorder, tells the listener recording is held, blocks other
		// clicks through mIsLongClickRecord and starts the icon animation.
		mRecordUpload.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				mRecordingIcon.setVisibility(View.VISIBLE);
				mListener.isLongClickRecord(true);
				mIsLongClickRecord = true;
				mRecMicToMp3.start();
				// Only mode 0 has a countdown that the listener pauses. Every mode-0 pause here is
				// matched by a resume on the upload result paths or on the recorder's failure.
				if(mListener != null && mType == ExamFilter.Type.EXAM) {
					mListener.pauseCountDown();
				}
				startAudioRecordAnim();
				mIsCancelRecord = false;
				return true;
			}
		});
		mRecordUpload.setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches with more than one pointer are consumed and ignored, so a second finger
				// neither starts nor ends a recording.
				if(event.getPointerCount() != 1){
	                return true;
	            }

	            switch(event.getAction()){
	                case MotionEvent.ACTION_DOWN:{
	                	// The duration is reset when the button is pressed only while no recording
	                	// is kept; a kept one keeps its duration until a new upload replaces it.
	                	if(TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) mQuestionEntity.setRecordTime(0);
	                	// Keeps the parent views from taking over the gesture while the button is
	                	// held, so a drag does not steal the touch from the recording.
	                	mRecordUpload.getParent().requestDisallowInterceptTouchEvent(true);
	                	if(!GeneralTools.isZh(mContent)) {
		                	mRecordUpload.setImageResource(R.drawable.ic_v4_do_voice_en_pre);
		                } else {
			                mRecordUpload.setImageResource(R.drawable.ic_v4_do_voice_cn_pre);
		                }
	                    break;
	                }

	                case MotionEvent.ACTION_UP:{
	                	// Releasing stops the recorder and clears the held flags; what happens
	                	// after the stop is decided by the message handler installed in
	                	// initRecord.
	                	mRecordUpload.getParent().requestDisallowInterceptTouchEvent(false);
	                	mRecordingIcon.setVisibility(View.GONE);
	                	mIsCancelRecord = false;
	                	mIsLongClickRecord = false;
	                	mRecMicToMp3.stop();
	                	mListener.isLongClickRecord(false);
	                	stopAudioRecordAnim();
	                	if(!GeneralTools.isZh(mContent)){
		                	mRecordUpload.setImageResource(R.drawable.ic_v4_do_voice_en);
		                } else {
			                mRecordUpload.setImageResource(R.drawable.ic_v4_do_voice_cn);
		                }
	                    break;
	                }
	            }
	            // 单指触摸不消费事件，以便长按录音生效
	            return false;
			}
		});
		
	    // Watches the answer text, stores it trimmed on the entity and tells the listener the
	    // answer changed.
	    final TextWatcher tw = new TextWatcher()
        {
			private int lastLength;
			private CharSequence temp; 
            private int editStart ;
            private int editEnd ;   
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                temp = s;
            }   

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            	// In the HOMEINNS_PACKAGE build, text that contains the clipboard's content is cut
            	// back to the length seen after the previous change, which undoes a paste; for
            	// example 10 characters plus a pasted 5 go back to 10. lastLength then records the
            	// new length.
            	if(AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
            		boolean contain = GeneralTools.isContainClipboardContent(getActivity(), s == null ? null : s.toString());
            		if(contain && s != null) {
            			s.delete(lastLength, s.length());
            		}
            		lastLength = s.length();
            	}else {
            		// Other builds cut the text at 600 characters; for example 620 characters
            		// become 600.
            		if(s.length() > 600){
                    	s.delete(600, s.length());
                    }
            	}
            	// Editing s here runs this watcher again on the new text; the two caught error
            	// types are logged so typing can go on.
            	try{
            		editStart = mEditText .getSelectionStart();
                    editEnd = mEditText .getSelectionEnd();
                    // When the text seen in beforeTextChanged is longer than 600 characters, a
                    // toast shows, the character just before the cursor is removed, and the text
                    // is set again with the cursor placed at the old end of the selection.
                    if (temp.length() > 600)
                    {
                    	Toast toast = Toast.makeText(mContent,mContent.getString(R.string.answer_subjective_tips_limit), Toast.LENGTH_SHORT);
                    	toast.setGravity(Gravity.CENTER, 0, 0);
        				toast.show();
                        s.delete(editStart-1, editEnd);
                        int tempSelection = editEnd;
                        mEditText.setText(s);
                        mEditText.setSelection(tempSelection);
                        
                    }
                    // The answer is stored trimmed, so an answer of only spaces stores an empty
                    // string, which getQuestionHasDo treats as no text.
                    mQuestionEntity.setSubAnswer(s.toString().trim());
            	}catch(StackOverflowError error){
            		error.printStackTrace();
            	}catch(IndexOutOfBoundsException e){
            		e.printStackTrace();
            	}
                notifyAnswerStatusChanged();
            }
        };
        
        mEditText.addTextChangedListener(tw);
		
		try {
			// Exam check mode hides the upload bar and shows the stored text read-only. A positive
			// my_score, such as 3, shows the right icon with the score in the first colour; 0 or
			// less shows the error icon and a score of 0.
			if(mType == ExamFilter.Type.EXAM_CHECK_ANSWER) {//考试结果查看
				mAnswerLayout.setVisibility(View.VISIBLE);
				mUploadLayout.setVisibility(View.GONE);
				mEditText.setText(mJsonObject.optString("my_answer"));
				mEditText.setEnabled(false);
				int myScore = mJsonObject.optInt("my_score");
				if(myScore > 0) {
					mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_right);
					mAnswerTv.setTextColor(Color.parseColor("#1ca7c6"));
					mAnswerTv.setText(getString(R.string.task_exam_socre_new, myScore));
				}else {
					mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_error);
					mAnswerTv.setTextColor(Color.parseColor("#E70834"));
					mAnswerTv.setText(getString(R.string.task_exam_socre_new, 0));
				}
				if(mIsShowAnswer) {
					// INVISIBLE rather than GONE keeps the right-answer line's space in the layout
					// while hiding it.
					mRightAnswerTv.setVisibility(View.VISIBLE);
				} else {
					mRightAnswerTv.setVisibility(View.INVISIBLE);
				}
				mRightAnswerTv.setText(getString(R.string.exam_the__open_right_answer) + ""+ mJsonObject.optString("answer"));
				try {
					// Stored materials are category 1 video, shown as a thumbnail loaded from its
					// URL with a query suffix, 2 the recording with its duration, and 3 images
					// collected into mImageList. A missing array makes the loop throw, and the
					// catch below ends this block.
					JSONArray materials = mJsonObject.optJSONArray("my_answer_material");
					mImageList.clear();
					for (int i = 0; i < materials.length(); i++) {
						int category = materials.getJSONObject(i).optInt("category");
						String urlString = materials.getJSONObject(i).optString("url");
						if(category == 1) {//视频
							mQuestionEntity.setVideoUrl(urlString);
							MPSImageLoader.showHttpImage(urlString+"?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
							mVideoShow.setVisibility(View.VISIBLE);
							mVideoPlay.setVisibility(View.VISIBLE);
						} else if(category == 2) {//录音
							int duration = materials.getJSONObject(i).optInt("duration");
							mRecordTime.setVisibility(View.VISIBLE);
							mRecordTime.setText(duration + " \"");
							mQuestionEntity.setRecordUrl(urlString);
							mQuestionEntity.setRecordTime(duration);
						} else if(category == 3){//图片
							QuestionEntity entity = new QuestionEntity();
							QuestionEntity.imageUrl iUrl = entity.new imageUrl();
							iUrl.setImageUrl(urlString);
							mImageList.add(iUrl);
						}
					}
					//选择显示第一张
					if(mImageList.size() > 0) {
						mQuestionEntity.setImageUrls(mImageList);
						MPSImageLoader.showHttpImage(mImageList.get(0).getImageUrl(), mImageShow);
						mImgNum.setVisibility(View.VISIBLE);
						mImgNum.setText(""+ mImageList.size());
						mImageShow.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			} else if(mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {//自主调研
				// Survey check mode shows, read-only, the reply that putSurveyAnswerToQuestion
				// filled into the entity, with the same thumbnail, duration and image badge as the
				// exam check mode.
				mUploadLayout.setVisibility(View.GONE);
				mEditText.setText(mQuestionEntity.getOpenAnswer());
				mEditText.setEnabled(false);
				if(!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
					MPSImageLoader.showHttpImage(mQuestionEntity.getVideoUrl()+"?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
					mVideoShow.setVisibility(View.VISIBLE);
					mVideoPlay.setVisibility(View.VISIBLE);
				}
				if(!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {
					mRecordTime.setVisibility(View.VISIBLE);
					mRecordTime.setText(mQuestionEntity.getRecordTime() + " \"");
				}
				if(mQuestionEntity.getImageUrls() != null && mQuestionEntity.getImageUrls().size() > 0) {
					mImageList.addAll(mQuestionEntity.getImageUrls());
					MPSImageLoader.showHttpImage(mImageList.get(0).getImageUrl(), mImageShow);
					mImgNum.setVisibility(View.VISIBLE);
					mImgNum.setText(""+ mImageList.size());
					mImageShow.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 判定开放题是否做过（任意上传提交部分就算做过）
	 */
	public boolean getQuestionHasDo() {
		//crtc版中选做题的题目不要求录入
		if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)
				&& mType == ExamFilter.Type.SURVEY){
			// For CRTC_PACKAGE surveys a missing entity or an optional question counts as done
			// without any input.
			if(null == mQuestionEntity) return true;
			boolean optional = mQuestionEntity.isOptional();
			if(optional) {
				return true;
			}
		}
		
		if(mQuestionEntity == null) {
			return false;
		} else {
			// Otherwise any text, video URL, recording URL or non-null image list makes the
			// question done; the delete actions set the URLs to empty strings and an emptied image
			// list to null, so they stop counting.
			if(TextUtils.isEmpty(mQuestionEntity.getSubAnswer())
				&& TextUtils.isEmpty(mQuestionEntity.getVideoUrl())
				&& TextUtils.isEmpty(mQuestionEntity.getRecordUrl())
				&& mQuestionEntity.getImageUrls() == null) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * 通知activtiy答题标签变化
	 */
	private void notifyAnswerStatusChanged() {
		// The HOMEINNS_PACKAGE build reports answer changes for surveys and exams, other builds
		// only for surveys.
		if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			if(mType == ExamFilter.Type.SURVEY || mType == ExamFilter.Type.EXAM) {
				if(mListener != null) {
					mListener.questionAnswerChanged();
				}
			}
		} else {
			if(mType == ExamFilter.Type.SURVEY) {
				if(mListener != null) {
					mListener.questionAnswerChanged();
				}
			}
		}
	}
	/**
	 * 选取主观题的答案
	 */
	public JSONObject getAnswerObject(JSONObject jsonObject) {
		// Builds the submission entry from the entity: question id, answer text ("" when empty)
		// and a materials array holding the video, then the recording with its duration, then each
		// image in order. The passed JSON is parsed only when no entity exists yet. For example,
		// the text "yes" and two images give answers "yes" and two materials of category 3.
		JSONObject object = new JSONObject();
		try {
			if(mQuestionEntity == null) {
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
			}
			object.put("question", mQuestionEntity.get_QuesitonID());
			if(TextUtils.isEmpty(mQuestionEntity.getSubAnswer())) {
				object.put("answers", "");
			} else {
				object.put("answers", mQuestionEntity.getSubAnswer());
			}
			JSONArray materJsonArray = new JSONArray();
			if(!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {//视频
				JSONObject videoObject = new JSONObject();
				videoObject.put("type", 2);
				videoObject.put("category", 1);
				videoObject.put("url", mQuestionEntity.getVideoUrl());
				materJsonArray.put(videoObject);
			}
			if(!TextUtils.isEmpty(mQuestionEntity.getRecordUrl())) {//录音
				JSONObject recordObject = new JSONObject();
				recordObject.put("type", 6);
				recordObject.put("category", 2);
				recordObject.put("url", mQuestionEntity.getRecordUrl());
				recordObject.put("duration", mQuestionEntity.getRecordTime());//设置播放时间长
				materJsonArray.put(recordObject);
			}
			if(mQuestionEntity.getImageUrls() != null) {//图片
				List<QuestionEntity.imageUrl> urls = mQuestionEntity.getImageUrls();
				for (int i = 0; i < urls.size(); i++) {
					JSONObject imageObject = new JSONObject();
					imageObject.put("type", 7);
					imageObject.put("category", 3);
					imageObject.put("url", urls.get(i).getImageUrl());
					materJsonArray.put(imageObject);
				}
			}
			object.put("materials", materJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	
	/**
	 * True while the record button is held after a long press; onClick refuses every action with a
	 * toast while it is set.
	 */
	private boolean mIsLongClickRecord;

	/**
	 * 压缩图片
	 */
	private String reduceImage(String path) {
		// Returns "" when the file is missing or resizing yields no bitmap, otherwise the path of
		// a scaled copy saved under the private images folder with the same file name.
		String realPath = "";
		File file = new File(path);
		if (!file.exists()) {
			GeneralTools.showToast(this.getActivity(),R.string.mps_qa_pic_not_exist);
		} else {
			int reqWidth = GeneralTools.getScreenWidth(getActivity());
			int reqHeight= GeneralTools.getScreenHeight(getActivity());
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode only reads the image's width and height without loading its
			// pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int imgWidth = options.outWidth ;
			int imgHeight = options.outHeight;
			
			
			
			// The side that overflows the screen more decides the fit; a 4000x3000 photo on a
			// 1080x1920 screen gives 3.70 against 1.56, so it is fitted to the width.
			double widthScale =  imgWidth / (double)reqWidth;
			double heightScale = imgHeight/ (double)reqHeight;
			
			Bitmap scaledBm = null;
			if(widthScale > heightScale){
				scaledBm = ImageResizer.resize(file,reqWidth,reqHeight, ResizeMode.FIT_TO_WIDTH);
			}else{
				scaledBm = ImageResizer.resize(file,reqWidth,reqHeight, ResizeMode.FIT_TO_HEIGHT);
			}
			// The rotation read for the file is applied to the scaled bitmap before saving when it
			// is not zero.
			int angle = GKImageUtils.getImageRoateDegree(path);
			
			if ( scaledBm != null) {
				if(angle != 0)
					scaledBm = GKImageUtils.rotateImage(angle,scaledBm);
				realPath = GKImageUtils.saveBitmap(scaledBm, Constants.GIKOO_PRIVATE_DIR + "images/", file.getName());
			}
		}
		
		return realPath;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		GeneralTools.dazhi("收到回掉-------"+mIsListenResult);
		// In the CRTC_PACKAGE build requests are started from the outermost parent fragment
		// through getRootFragment, which sets mIsListenResult; only a result that follows such a
		// start is handled, and the flag is cleared so the next result needs a new start.
		if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
			if(!mIsListenResult) {
				return;
			}else{
				mIsListenResult = false;
			}
		}
		// The user backed out, and data may be null. In mode 0 the countdown paused for the
		// camera, gallery or crop runs on again.
		if(resultCode==Activity.RESULT_CANCELED) {
			if(mListener != null && mType == ExamFilter.Type.EXAM && (requestCode == PHOTOHRAPH || requestCode == PHOTOCROP
					|| requestCode == PHOTORESULT || requestCode == TYPE_VIDEO)) {
				mListener.resumeCountDown();
			}
			return;
		}
		switch (requestCode) {
		case PHOTOHRAPH:
			// The camera writes to mCameraUri, set just before the capture was started, so that
			// file is cropped rather than anything in the returned data.
			if(mCameraUri != null) {
				startPhotoZoom(GeneralTools.getImageContentUri(mContent, mCameraUri));
			}
			break;
		case PHOTOCROP: 
			// A gallery pick returns the chosen image as the intent data, which is turned into a
			// content URI and cropped next.
			startPhotoZoom(GeneralTools.getImageContentUri(mContent, data.getData()));
			break;
		case PHOTORESULT:
			// The crop's output file is uploaded as type 0, an image; when the crop wrote no file,
			// nothing is uploaded.
			File file = new File(IMAGE_FILE_LOCATION);
			
			if (file.exists()) {
				mProgressDialog.show();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				getUploadToken(IMAGE_FILE_LOCATION, 0);
				
			}else{
				GeneralTools.dazhi("image---null");
			}
			break;
		case IMAGE_FRESH:
			// The image viewer returns the entity with its possibly edited image list, which
			// replaces mImageList. An empty list hides the preview and badge and sets the entity's
			// list to null so getQuestionHasDo sees no images; otherwise the last image is shown.
			QuestionEntity eQuestionEntity = (QuestionEntity) data.getSerializableExtra("image_refresh_data");
			mImageList.clear();
			mImageList.addAll(eQuestionEntity.getImageUrls());
			mQuestionEntity.setImageUrls(mImageList);
			mImgNum.setText(""+ mImageList.size());
			
			if(mImageList.size() == 0) {
				mImgNum.setVisibility(View.INVISIBLE);
				mImageShow.setVisibility(View.INVISIBLE);
				mQuestionEntity.setImageUrls(null);
			} else {
				MPSImageLoader.showHttpImage(mImageList.get(mImageList.size()-1).getImageUrl(), mImageShow);
			}
			notifyAnswerStatusChanged();
			if(mListener != null && mType == ExamFilter.Type.EXAM) {
				mListener.resumeCountDown();
			}
			break;
		case TYPE_VIDEO:
			// A recorded video's path comes back in video-path and is uploaded as type 1; an empty
			// path uploads nothing.
			String videoUrl = data.getStringExtra("video-path");
			GeneralTools.dazhi("拍摄视频地址-->" + videoUrl);
			if(!TextUtils.isEmpty(videoUrl)) {
				mProgressDialog.show();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setProgressTip("0%");
				getUploadToken(videoUrl, 1);
			}
			
			if(mListener != null && mType == ExamFilter.Type.EXAM) {
				mListener.resumeCountDown();
			}
			notifyAnswerStatusChanged();
			break;
		case CHOSE_VIDEO:
			// A video picked from local storage is uploaded from its real path as type 1; the
			// picker was started without pausing the countdown.
			SDCardChildBean bean = data.getParcelableExtra("video");
			if(bean != null) {
				mProgressDialog.show();
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setProgressTip("0%");
				getUploadToken(bean.getRealPath(), 1);
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public void startPhotoZoom(Uri uri) {
		// The crop is asked for a 1:1 image of 256 by 256 pixels written to a fixed file on
		// external storage, with return-data false so the picture comes back in that file rather
		// than in the result intent.
		IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gikoo_temp.jpg";
		File temp = new File(IMAGE_FILE_LOCATION);
		Uri photoUri = Uri.fromFile(temp);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
			getRootFragment().startActivityForResult(intent, PHOTORESULT);
		}else{
			startActivityForResult(intent, PHOTORESULT);
		}
	}
	
	private void getUploadToken(final String localPath,final int type){
		// The type argument is 0 for an image, 1 for a video and 2 for the recording; onCompletion
		// of the upload dispatches on it. The exam countdown is paused until the result paths
		// resume it.
		if(mListener != null && mType == ExamFilter.Type.EXAM) {
			mListener.pauseCountDown();
		}
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// The token is read from detail.token; a response without a detail object counts
				// as a failure and resumes the countdown.
				if(response != null && response.optJSONObject("detail") != null) {
					String token = response.optJSONObject("detail").optString("token");
					uploadExamResouce(token, localPath, type);
				} else {
					if(mListener != null && mType == ExamFilter.Type.EXAM) {
						mListener.resumeCountDown();
					}
					mProgressDialog.dismiss();
					GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
				}
			}
			
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(mListener != null && mType == ExamFilter.Type.EXAM) {
					mListener.resumeCountDown();
				}
				mDialog.dismiss();
				mProgressDialog.dismiss();
				GeneralTools.showToast(getActivity(), R.string.super_get_upload_failed);
			}
		};
		// The token is fetched with a GET to util/uptoken/ under the configured host.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost()+"util/uptoken/", 180000, true, success, error);
	}
	
	/**
	 * The storage key is the MD5 of the app token and the upload's time, plus the file extension.
	 * For example, "/sdcard/gikoo_exam_record.mp3" gives "<md5>.mp3". The path must contain a dot.
	 */
	private void uploadExamResouce(final String token,final String localPath,final int type){
		String keyName = EncryptUtil.getMD5String(AppConfig.getToken() + System.currentTimeMillis()) + localPath.substring(localPath.lastIndexOf("."));
		QiNiuUploadHelper uploadHelper = QiNiuUploadHelper.getInstance();
		uploadHelper.upload(localPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onProgress(int percent) {
				// The tip shows the same whole percent as the bar; for example, 42 gives 42 * 1.0
				// * 100 / 100 = 42 and the text "42%".
				mProgressDialog.setProgress(percent);
				int totalProgressPercent = Math.round(percent * 1.0f * 100 / 100);
				mProgressDialog.setProgressTip(totalProgressPercent+"%");
			}
			
			@Override
			public void onError() {
				mProgressDialog.dismiss();
				if(mListener != null && mType == ExamFilter.Type.EXAM) {
					mListener.resumeCountDown();
				}
				Toast.makeText(mContent, R.string.upload_video_failed, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onCancelled() {
				mProgressDialog.dismiss();
				if(mListener != null && mType == ExamFilter.Type.EXAM) {
					mListener.resumeCountDown();
				}
				Toast.makeText(mContent, R.string.upload_video_failed, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onCompletion(String refUrl) {
				mProgressDialog.dismiss();
				if(mListener != null && mType == ExamFilter.Type.EXAM) {
					mListener.resumeCountDown();
				}
				// Dispatches on the type passed to getUploadToken: 0 adds an image, 1 sets the
				// video and 2 sets the recording.
				if(type == 0){
					uploadImage(refUrl);
					
				}else if(type == 1){
					uploadVideo(refUrl);
				}else if(type == 2){
					uploadMP3(refUrl);
				}
			}
		});
		
	}
	
	/**
	 * Appends the new URL, shows it as the preview, so the newest upload is the one displayed, and
	 * updates the badge count.
	 */
	private void uploadImage(String refUrl) {
		GeneralTools.dazhi("图片返回地址--->" + refUrl);
		QuestionEntity entity = new QuestionEntity();
		QuestionEntity.imageUrl url = entity.new imageUrl();
		url.setImageUrl(refUrl);
		mImageList.add(url);
		mQuestionEntity.setImageUrls(mImageList);
		
		MPSImageLoader.showHttpImage(refUrl, mImageShow);
		mImgNum.setVisibility(View.VISIBLE);
		mImgNum.setText(""+ mImageList.size());
		mImageShow.setVisibility(View.VISIBLE);
		notifyAnswerStatusChanged();
	}
	
	private void uploadVideo(String refUrl) {
		// A new video URL replaces any earlier one; the delete button is made visible here and not
		// in the check modes.
		mQuestionEntity.setVideoUrl(refUrl);
		MPSImageLoader.showHttpImage(refUrl+"?vframe/jpg/offset/1/w/75/h/75", mVideoShow);
		mVideoShow.setVisibility(View.VISIBLE);
		mVideoDeleteBtn.setVisibility(View.VISIBLE);
		mVideoPlay.setVisibility(View.VISIBLE);
		notifyAnswerStatusChanged();
	}
	
	/**
	 * Shows the duration label and delete button and stores the URL and duration on the entity,
	 * replacing any earlier recording.
	 */
	private void uploadMP3(String refUrl) {
		mRecordTime.setVisibility(View.VISIBLE);
		mRecordDeleteBtn.setVisibility(View.VISIBLE);
		//录音时长至少记为1秒
		if(recordCountTime == 0) {
			recordCountTime = 1;
		}
		if(mListener != null && mType == ExamFilter.Type.EXAM) {
			mListener.resumeCountDown();
		}
		mRecordTime.setText(recordCountTime + " \"");
		mQuestionEntity.setRecordUrl(refUrl);
		mQuestionEntity.setRecordTime(recordCountTime);
		notifyAnswerStatusChanged();
	}
	
	private void initRecord() {
		mRecMicToMp3.setHandle(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Recorder messages: 0 marks the start, resetting both counters and starting the
                // one-second timer; 1 marks the stop, which uploads the file as type 2 unless
                // mIsCancelRecord is set; any other code is a failure. Both stop and failure end
                // the timer and clear the countdown text.
                switch (msg.what) {
                case 0:
                	Toast.makeText(mContent, R.string.record_start_record, Toast.LENGTH_SHORT).show();
            		recordCountTime = 0;
            		mTiming = true;  
                    mSecond = 0;  
                    mTimeHandler.postDelayed(mTimeTask, 1000);
                    break;
                case 1:
                	if(mIsCancelRecord) {
                		Toast.makeText(mContent, R.string.record_cancel_record, Toast.LENGTH_SHORT).show();
                	} else {
                		Toast.makeText(mContent, R.string.record_stop_record, Toast.LENGTH_SHORT).show();
                		mProgressDialog.show();
                		mProgressDialog.setMax(100);
                		getUploadToken(recordFilePath,2);
                	}
                	mTiming = false;  
        			mCountDownTv.setVisibility(View.GONE);
        			mCountDownTv.setText(null);
                    break;
                default:
                	Toast.makeText(mContent, R.string.record_failed, Toast.LENGTH_SHORT).show();
                	// The countdown paused by the long press runs on, as nothing is uploaded.
                	if(mListener != null && mType == ExamFilter.Type.EXAM) {
                		mListener.resumeCountDown();
                	}
                	mTiming = false;  
        			mCountDownTv.setVisibility(View.GONE);
        			mCountDownTv.setText(null);
                    break;
                }
            }
        });
	}

	protected void showChoseDialog() {
		// Builds the chooser dialog on first use; after that each call toggles it, dismissing it
		// when showing and showing it when hidden.
		if(null == mCustomDialog) {
			MPSCustom1BDialog.Builder builder=new MPSCustom1BDialog.Builder(mContent);
			builder.setCustomView(mImageChoseView);
			builder.setOnPositiveClickListener(R.string.edit_user_photo_cancel,  
					new MPSAlertInterface.PositiveClickListener() {
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
						}
					});
			mCustomDialog = builder.create();
			mCustomDialog.show();
		}else if(mCustomDialog.isShowing()) {
			mCustomDialog.dismiss();
		}else {
			mCustomDialog.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are dropped when GKUtils.isFastDoubleClick reports a fast repeat, and all actions
		// are refused while recording is held.
		if(!GKUtils.isFastDoubleClick()) {
			if(mIsLongClickRecord) {
				Toast.makeText(getActivity(), R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
			} else if (v == mImageShow) {
				Intent intent = new Intent();
				intent.putExtra("question_entity", mQuestionEntity);
				intent.setClass(mContent, MPSImagesShowPager.class);
				// In both check modes the image viewer opens for preview only.
				if(mType == ExamFilter.Type.EXAM_CHECK_ANSWER || mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
					intent.putExtra("isPreview", true);
					intent.putExtra("isCheckAnswer", true);
				}
				if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
					getRootFragment().startActivityForResult(intent, IMAGE_FRESH);
				}else{
					startActivityForResult(intent, IMAGE_FRESH);
				}
			}else if(v== mImageUpload) {
				// At most eight images: with 7 shown another may be added, with 8 the toast
				// refuses.
				if(mImageList.size() > 7) {
					Toast.makeText(mContent, mContent.getString(R.string.super_course_pictures_max), Toast.LENGTH_SHORT).show();
				} else {
					mIsChoseImge = true;
					mFromCamera.setText(R.string.edit_user_photo_camera);
					showChoseDialog();
				}
				
			}else if(v== mVideoUpload) {
				// The same chooser serves video, with the camera button relabelled; the flag sends
				// the buttons to their video branches.
				mIsChoseImge = false;
				mFromCamera.setText(R.string.image_video);
				showChoseDialog();
			}else if(v== mVideoShow) {
				// Opens the stored video URL in the network player; nothing happens without a
				// video.
				if(!TextUtils.isEmpty(mQuestionEntity.getVideoUrl())) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("video_url", mQuestionEntity.getVideoUrl());
					bundle.putString("play_type", "network");
					bundle.putBoolean("update_ratio_able", false);
					intent.putExtras(bundle);
					intent.setClass(mContent, ActivityVideoPlayer.class);
					startActivity(intent);
				}
				
			}else if(v== mVideoDeleteBtn) {
				// Deleting only hides the views and empties the URL; the uploaded file is left as
				// it is.
				mVideoShow.setVisibility(View.INVISIBLE);
				mVideoPlay.setVisibility(View.INVISIBLE);
				mVideoDeleteBtn.setVisibility(View.INVISIBLE);
				mQuestionEntity.setVideoUrl("");
				notifyAnswerStatusChanged();
			}else if(v== mRecordTime) {
				// In the check modes the recording's remote URL opens in the audio player,
				// otherwise the local file is played in place.
				if(mType == ExamFilter.Type.EXAM_CHECK_ANSWER || mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("video_url", mQuestionEntity.getRecordUrl());
					bundle.putBoolean("update_ratio_able", false);
					bundle.putBoolean("save_history_play", false);
					bundle.putBoolean("only_mp3", true);
					intent.putExtras(bundle);
					intent.setClass(getActivity(), ActivityAudioPlayer.class);
					startActivity(intent);
				}else{
					playRecord();
				}
				
			} else if(v== mRecordDeleteBtn) {
				// Playback is stopped before the recording is cleared, so it does not keep playing
				// after deletion.
				if(mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();//停止播放
				}
				mRecordTime.setVisibility(View.GONE);
				mRecordDeleteBtn.setVisibility(View.GONE);
				mQuestionEntity.setRecordUrl("");
				notifyAnswerStatusChanged();
			}else if(v == mFromCamera){
				if (mIsChoseImge) {
					// The photo file name is the current time from getStringToday, in the external
					// storage root.
					mImageName = "/" + getStringToday() + ".jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					mCameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), mImageName));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
					if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
						getRootFragment().startActivityForResult(intent, PHOTOHRAPH);
					}else{
						startActivityForResult(intent, PHOTOHRAPH);
					}
					if(mListener != null && mType == ExamFilter.Type.EXAM) {
						mListener.pauseCountDown();
					}
				} else {
					if(mListener != null && mType == ExamFilter.Type.EXAM) {
						mListener.pauseCountDown();
					}
					Intent intent = new Intent(mContent, MPSVideoCapturePager.class);
					if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
						getRootFragment().startActivityForResult(intent, TYPE_VIDEO);
					}else{
						startActivityForResult(intent, TYPE_VIDEO);
					}
				}
			}else if (v == mFromGallery){
				if (mIsChoseImge) {
					// Picks from the system image gallery; the PHOTOCROP result sends the chosen
					// image to the crop.
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
					if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
						getRootFragment().startActivityForResult(intent, PHOTOCROP);
					}else{
						startActivityForResult(intent, PHOTOCROP);
					}
					
					if(mListener != null && mType == ExamFilter.Type.EXAM) {
						mListener.pauseCountDown();
					}
				} else {
					// Opens the local resource picker in video mode; the chosen file returns with
					// CHOSE_VIDEO.
					Intent intent = new Intent(mContent, MPSSelectLocalResourcePager.class);
					intent.putExtra("isVideo", true);
					if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
						getRootFragment().startActivityForResult(intent, CHOSE_VIDEO);
					}else{
						startActivityForResult(intent, CHOSE_VIDEO);
					}
				}
			}
		}
	}
	
	private Fragment getRootFragment(){
		// Climbs to the outermost parent fragment, which must exist, since a null first parent is
		// not checked. It also sets mIsListenResult so that the matching result will be handled.
		Fragment result = getParentFragment();
		while(result.getParentFragment() != null){
			result = result.getParentFragment();
		}
		mIsListenResult = true;
		return result;
	}
	
	private void startAudioRecordAnim() {
		if(mRecordAnimator != null) {
			mRecordAnimator.start();
		}
	}
	private void stopAudioRecordAnim() {
		if(mRecordAnimator != null && mRecordAnimator.isRunning()) {
			// Shows the first frame again before stopping, so the icon rests on its initial frame.
			mRecordAnimator.selectDrawable(0);
			mRecordAnimator.stop();
		}
	}
	
	private Runnable mTimeTask = new Runnable() {  
        // Reposts itself each second while mTiming is set and counts one second per run. From 110
        // seconds the icon is replaced by the remaining time, 10 at 110 down to 1 at 119; at 120
        // the recorder is stopped and the countdown hidden.
        public void run() {  
            if (mTiming) {  
                mTimeHandler.postDelayed(this, 1000);  
                mSecond++;
                recordCountTime++;
                if(mSecond >= mMaxDuration - 10) {
                	mRecordingIcon.setVisibility(View.GONE);
                	mCountDownTv.setVisibility(View.VISIBLE);
                	mCountDownTv.setText(""+ (mMaxDuration - mSecond));
                }
                if(mSecond == mMaxDuration) {
                	mRecMicToMp3.stop();
                	stopAudioRecordAnim();
                	mCountDownTv.setVisibility(View.GONE);
                	mCountDownTv.setText(null);
                }
            }  
        }  
		
    }; 
	
	@SuppressLint("SimpleDateFormat")
	public String getStringToday() {
		// The file name stamp uses hours in 12-hour form, so for example 14:05:09 gives 02-05-09.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
		return sDateFormat.format(new Date());
	}

}
