/*
 * Runs an exam or survey one question per page, and also shows past answers of either. onCreate
 * reads the mode and ids from the intent, builds the views, then asks ExamOrSurveyHttp for data.
 * handleHttpDatas turns each question into an MPSExamCRTCFragment page plus an entry for the
 * number window, and in an exam starts the countdown. Submitting gathers every page's answers into
 * one array; a finished countdown submits by itself. Question fragments report back through
 * ExamOrSurveyActionListener, which drives the timer, the submit button and the recording lock.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.exam.MPSExamAndSurveyPager.ExamFilter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ExamSelectWindow;
import com.ralrano.views.MyViewPager;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 中铁版考试和调查界面：每页一道题（MPSExamCRTCFragment 内嵌题目 fragment），题号窗口跳题
 */
public class MPSCRTCExamPager extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener, ExamOrSurveyActionListener, ExamSelectWindow.OnPopItemClickListener {

    public static final String TAG = MPSCRTCExamPager.class.getSimpleName();

    private ImageView mBackBtn;
    private TextView mCountDownTv;
    private TextView mSubmitBtn;
    private TextView mPreviousBtn;
    private TextView mNextBtn;
    private ToggleButton mPanelBtn;
    private TextView mSoonExpireTv;
    private MyViewPager mExamPagers;
    /**
     * Pages, entities and labels are parallel lists filled in one loop, so index i means the same
     * question in all three.
     */
    private ArrayList<MPSExamCRTCFragment> mPagers = new ArrayList<MPSExamCRTCFragment>();
    private ArrayList<QuestionEntity> mEntities = new ArrayList<QuestionEntity>();
    private List<String> mLabels = new ArrayList<String>();
    private ExamSelectWindow mSelectWindow;
    private ExamOrSurveyHttp mHttpHelper;

    private boolean mIsFireTask;
    private String mSingleTaskId;
    private String mDataId;
    private String mResult;
    private int mType; // 0-考试 1-调查 2-考试答案 3-调查答案
    private boolean mIsShowAnswer;
    private String mExpiredDate;
    /**
     * Set when any question has type 3; passed on to the submit call.
     */
    private boolean mContainOpenQues = false;
    /**
     * Null until data arrives; handleBackPressedAction treats null or empty as nothing to lose and
     * leaves directly.
     */
    private JSONArray mQuestions = null;

    private CountDownTimer mCountDownTimer;
    /**
     * Remaining time saved on each tick so resumeCountDown can restart from it.
     */
    private long mMillisUntilFinished;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    /**
     * While true, button taps and the number window only show the recording toast.
     */
    private boolean mIsLongClickRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_exam_and_survey_pager);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsFireTask = bundle.getBoolean(ExamFilter.FIRE_TASK, false);
            mSingleTaskId = bundle.getString(ExamFilter.SINGLE_TASK_ID, null);
            mDataId = bundle.getString(ExamFilter.DATA_ID, null);
            mResult = bundle.getString(ExamFilter.RESULT, null);
            mExpiredDate = bundle.getString(ExamFilter.EXPIRED_DATE, null);
            mType = bundle.getInt(ExamFilter.TYPE, -1);
            mIsShowAnswer = bundle.getBoolean(ExamFilter.IS_SHOW_ANSWER);
        }
        // initViews must run before getInstance, because it creates mDialog and mRequestHelper,
        // which are handed over here.
        initViews();
        mHttpHelper = ExamOrSurveyHttp.getInstance(this, mDialog, mRequestHelper);

        ExamOrSurveyHttp.OnDataResponse show = new ExamOrSurveyHttp.OnDataResponse() {
            @Override
            public void onResponse(JSONObject obj) {
                handleHttpDatas(obj, null);
            }
        };
        // Each mode loads its own data; the three single-request modes share one callback that
        // passes no survey answer.
        if (mType == ExamFilter.Type.EXAM) {
            mHttpHelper.obtainExamDatas(show, true, mDataId, mResult);
        } else if (mType == ExamFilter.Type.SURVEY) {
            mHttpHelper.obtainSurveyDatas(show, true, mDataId);
        } else if (mType == ExamFilter.Type.EXAM_CHECK_ANSWER) {
            mHttpHelper.obtainExamAnswerDatas(show, true, mDataId, mResult);
        } else if (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
            // The survey answer view chains two calls that differ only in the last flag; the first
            // result is kept as question, the second as answer, and both go to handleHttpDatas
            // together.
            mHttpHelper.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(final JSONObject question) {
                    mHttpHelper.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
                        @Override
                        public void onResponse(JSONObject answer) {
                            handleHttpDatas(question, answer);
                        }
                    }, true, mDataId, mResult, true);
                }
            }, true, mDataId, mResult, false);
        }
    }

    private void initViews() {
        // The helper is made here so the wait dialog's cancel callback can call cancelRequest on
        // it.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mBackBtn = (ImageView) findViewById(R.id.exam_back_btn);
        mCountDownTv = (TextView) findViewById(R.id.exam_countdown_tv);
        mSubmitBtn = (TextView) findViewById(R.id.exam_submit_btn);
        mPreviousBtn = (TextView) findViewById(R.id.exam_previous_btn);
        mNextBtn = (TextView) findViewById(R.id.exam_next_btn);
        mSoonExpireTv = (TextView) findViewById(R.id.exam_expire_tips_tv);
        mPanelBtn = (ToggleButton) findViewById(R.id.exam_panel_btn);
        mExamPagers = (MyViewPager) findViewById(R.id.exam_detail_viewpager);

        // Both stay disabled until onPageSelected sets them for the loaded pages.
        mNextBtn.setEnabled(false);
        mPreviousBtn.setEnabled(false);
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mSoonExpireTv.setOnClickListener(this);
        mPanelBtn.setOnCheckedChangeListener(this);

        mExamPagers.setScrollble(true);
        mExamPagers.setOnPageChangeListener(this);
        // The adapter reads mPagers on each call, so pages added later appear after
        // notifyDataSetChanged.
        mExamPagers.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mPagers.get(position);
            }

            @Override
            public int getCount() {
                return mPagers.size();
            }
        });

        // Only a live exam shows the countdown and hides the back button; every other mode gets
        // the survey text on the submit button.
        boolean isExam = mType == ExamFilter.Type.EXAM;
        mCountDownTv.setVisibility(isExam ? View.VISIBLE : View.GONE);
        mBackBtn.setVisibility(isExam ? View.GONE : View.VISIBLE);
        mSubmitBtn.setText(isExam ? ralrano.core.R.string.test_detail_submit_btn : ralrano.core.R.string.test_detail_survey_txt);
        // Answer views hide submit and show the answer label instead.
        if (mType == ExamFilter.Type.EXAM_CHECK_ANSWER || mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
            mSubmitBtn.setVisibility(View.GONE);
            findViewById(R.id.exam_answer_tv).setVisibility(View.VISIBLE);
        }
    }

    /** 每道题一页，页与题同序 */
    private void handleHttpDatas(JSONObject jsonObj, JSONObject surveyAnswerObj) {
        JSONObject dataObj = jsonObj == null ? null : jsonObj.optJSONObject("detail");
        if (dataObj == null) {
            return;
        }
        // time_limit is in minutes, e.g. 90 gives 90*60*1000 = 5400000 ms; a missing value gives
        // 0.
        long timeLimitMillis = dataObj.optInt("time_limit") * 60 * 1000;
        mQuestions = dataObj.optJSONArray("questions");
        if (mQuestions == null || mQuestions.length() == 0) {
            return;
        }
        for (int i = 0; i < mQuestions.length(); i++) {
            JSONObject obj = mQuestions.optJSONObject(i);
            // Type 3 marks an open question; this is remembered for the submit call.
            if (obj.optInt("type") == 3) {
                mContainOpenQues = true;
            }
            Bundle bundle = new Bundle();
            // Each page gets a one-element questions array holding its own question, the same JSON
            // shape as the full list.
            bundle.putString("questions", new JSONArray().put(obj).toString());
            if (surveyAnswerObj != null) {
                // The whole survey answer object goes to every page.
                bundle.putString("survey_answer", surveyAnswerObj.toString());
            }
            bundle.putInt("type", mType);
            bundle.putBoolean("isShowAnswer", mIsShowAnswer);
            MPSExamCRTCFragment page = new MPSExamCRTCFragment();
            page.setArguments(bundle);
            mPagers.add(page);
            mEntities.add(GeneralTools.getJsontoQuestionEntity(obj));
            // Labels are 1-based, e.g. index 0 shows as "1".
            mLabels.add(String.valueOf(i + 1));
        }
        // The pager was set up before any pages existed, so it is told about them here.
        mExamPagers.getAdapter().notifyDataSetChanged();
        // 所有页都保留，提交时每页都能给出答案
        mExamPagers.setOffscreenPageLimit(mPagers.size());
        // Called directly to set the buttons and the title for page 0.
        onPageSelected(0);
        if (mType == ExamFilter.Type.EXAM) {
            // Submit starts enabled only for a one-question exam; otherwise onPageSelected enables
            // it on the last page, or questionAnswerChanged once all are answered.
            mSubmitBtn.setEnabled(mQuestions.length() == 1);
            startCountDown(timeLimitMillis);
            // Shows the expiry tip when the deadline is no further off than the time limit, e.g.
            // 30 minutes left with a 60-minute limit.
            if (mExpiredDate != null && GeneralTools.convertStr2Millis(mExpiredDate) - System.currentTimeMillis() <= timeLimitMillis) {
                mSoonExpireTv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeat taps are dropped before any other check.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        // During a recording every button only shows the toast.
        if (mIsLongClickRecord) {
            Toast.makeText(this, ralrano.core.R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
        } else if (v == mSubmitBtn) {
            submitExamOrSurveyAnswer(false);
        } else if (v == mPreviousBtn) {
            // No bounds check here: onPageSelected disables previous on the first page and next on
            // the last.
            mExamPagers.setCurrentItem(mExamPagers.getCurrentItem() - 1, false);
        } else if (v == mNextBtn) {
            mExamPagers.setCurrentItem(mExamPagers.getCurrentItem() + 1, false);
        } else if (v == mBackBtn) {
            handleBackPressedAction();
        } else if (v == mSoonExpireTv) {
            mSoonExpireTv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 从任务列表进入时，通知任务列表刷新
        if (!GeneralTools.isEmpty(mSingleTaskId)) {
            // getListener returns null when no listener is registered, and the notice is then
            // skipped.
            OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
            if (listener != null) {
                // A fire task asks for a full refresh; any other task reports only its own id.
                if (mIsFireTask) {
                    listener.onSingleTaskConfigChanged(true, false, 0, null);
                } else {
                    listener.onSingleTaskChanged(mSingleTaskId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressedAction();
    }

    private void handleBackPressedAction() {
        // Leaving is direct outside a live exam or before questions load; in an exam with network
        // the dialog only informs and the screen stays, without network the user may force quit.
        if (mType != ExamFilter.Type.EXAM || mQuestions == null || mQuestions.length() == 0) {
            mHttpHelper.finishContext();
        } else if (GeneralTools.isNetworkConnected()) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.exam_quit_tip);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
            builder.create().show();
        } else {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.exam_force_quit);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    dialog.dismiss();
                    mHttpHelper.finishContext();
                }
            });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
        }
    }

    /** 题号按钮打开题号窗口，选中题号即跳到该题 */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the checked state opens the window; unchecking comes from its dismiss listener.
        if (!isChecked || mPagers.isEmpty()) {
            return;
        }
        if (mIsLongClickRecord) {
            Toast.makeText(this, ralrano.core.R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
            // Reset so the toggle does not stay checked with no window shown.
            mPanelBtn.setChecked(false);
            return;
        }
        // The window is made once and reused; its dismiss listener unchecks the toggle.
        if (mSelectWindow == null) {
            mSelectWindow = new ExamSelectWindow(this, mLabels, this);
            mSelectWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPanelBtn.setChecked(false);
                }
            });
        }
        for (int i = 0; i < mPagers.size(); i++) {
            // Done marks are refreshed before each show; in the survey answer view every question
            // counts as done.
            mEntities.get(i).setIfHasDo(mType == ExamFilter.Type.SURVEY_CHECK_ANSWER || mPagers.get(i).getQuestionsHasDo());
        }
        mSelectWindow.setListDataChange(mEntities);
        mSelectWindow.showAsDropDown(mPanelBtn);
    }

    @Override
    public void onPopItemClick(int position) {
        mExamPagers.setCurrentItem(position, false);
        // Dismissing also unchecks the toggle through the dismiss listener.
        mSelectWindow.dismiss();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // e.g. with 5 pages, page 0 disables previous and page 4 disables next.
        mPreviousBtn.setEnabled(position != 0);
        mNextBtn.setEnabled(position != mPagers.size() - 1);
        mPanelBtn.setText(getResources().getString(ralrano.core.R.string.exam_title_item, position + 1));
        // Reaching the last page enables exam submit even with unanswered questions; whether all
        // are answered is passed to the submit call separately.
        if (mType == ExamFilter.Type.EXAM && position == mPagers.size() - 1) {
            mSubmitBtn.setEnabled(true);
        }
    }

    /**
     * Returns true for an empty page list.
     */
    private boolean isAllQuestionCompleted() {
        for (MPSExamCRTCFragment page : mPagers) {
            if (!page.getQuestionsHasDo()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 提交考试或调查的答案
     * @param doTimeout 时间是否到了
     */
    private void submitExamOrSurveyAnswer(final boolean doTimeout) {
        final JSONArray answer = new JSONArray();
        // Answers are flattened in page order into one array, e.g. pages with 1 and 2 entries give
        // 3.
        for (MPSExamCRTCFragment page : mPagers) {
            JSONArray one = page.getAnswersObject();
            for (int i = 0; i < one.length(); i++) {
                answer.put(one.opt(i));
            }
        }
        // A timeout submits right away, online or not; a manual submit asks first only when
        // offline.
        if (doTimeout || GeneralTools.isNetworkConnected()) {
            mHttpHelper.submitExamOrSurvey(answer, mResult, mType, doTimeout, isAllQuestionCompleted(), mContainOpenQues);
            return;
        }
        // 网络未连接时，提示是直接提交还是保存到本机
        AlertHelper.show2BAlert(this, ralrano.core.R.string.exam_submit_nonetwork_message,
                new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        mHttpHelper.submitExamOrSurvey(answer, mResult, mType, doTimeout, isAllQuestionCompleted(), mContainOpenQues);
                    }
                },
                ralrano.core.R.string.exam_submit_nonetwork_ok,
                new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                        // Saving locally stores the answers and closes the screen without sending
                        // them.
                        mHttpHelper.addToCache(answer, mResult, mType);
                        mHttpHelper.finishContext();
                    }
                },
                ralrano.core.R.string.exam_submit_nonetwork_cancel,
                ralrano.core.R.string.exam_submit_nonetwork_title);
    }

    /** 题目 fragment 经最外层 fragment 发起的请求，结果转给各主观题（它们自己判断是否在等结果） */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (MPSExamCRTCFragment page : mPagers) {
            if (page.isAdded()) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    if (child instanceof MPSExamOpenFragment) {
                        // requestCode & 0xffff drops the fragment index the support library keeps
                        // in the upper 16 bits, giving the code the child used.
                        child.onActivityResult(requestCode & 0xffff, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void startCountDown(long millisInFuture) {
        // Ticks once a second; each tick records the remaining time and updates the display.
        mCountDownTimer = new ExamCountDownTimer(millisInFuture, 1000);
        mCountDownTimer.start();
    }

    @Override
    public void pauseCountDown() {
        // Pausing cancels the timer; the remaining time stays in mMillisUntilFinished.
        stopCountDown();
    }

    @Override
    public void resumeCountDown() {
        stopCountDown();
        // Restarts from the last tick, e.g. paused with 120000 ms left, a new timer of 120000 ms
        // starts.
        startCountDown(mMillisUntilFinished);
    }

    @Override
    public void stopCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void questionAnswerChanged() {
        // Any answer change sets submit to whether every page is answered.
        mSubmitBtn.setEnabled(isAllQuestionCompleted());
    }

    @Override
    public void isLongClickRecord(boolean isLongClick) {
        mIsLongClickRecord = isLongClick;
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so onFinish cannot submit after the screen is gone.
        stopCountDown();
        mHttpHelper.finishContext();
        super.onDestroy();
    }

    class ExamCountDownTimer extends CountDownTimer {

        public ExamCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mMillisUntilFinished = millisUntilFinished;
            // e.g. 3725000 ms is 3725 s, shown as 01:02:05.
            long seconds = millisUntilFinished / 1000;
            mCountDownTv.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        }

        @Override
        public void onFinish() {
            // Shows zero before the automatic submit, since the last tick may still show one
            // second.
            mCountDownTv.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            // 倒计时结束，考试由系统自动提交
            submitExamOrSurveyAnswer(true);
        }
    }
}
