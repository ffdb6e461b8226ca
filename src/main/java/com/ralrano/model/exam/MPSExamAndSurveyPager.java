/*
 * Runs one exam, survey or answer review as a set of swipeable question pages, chosen by the type
 * passed in the launching intent. onCreate reads the extras and builds the views, then asks
 * ExamOrSurveyHttp for the paper. handleHttpDatas turns each question into a choice or
 * open-question fragment in mPagers, which the pager adapter and the index grid share. During an
 * exam, ExamCountDownTimer drives the on-screen clock and submits automatically at zero.
 * ExamJudgeTokenTimer polls the login token and stops everything once the server rejects it. Page
 * fragments report back through the ExamOrSurveyActionListener callbacks (answer changes,
 * recording state, countdown control).
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.MyViewPager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 考试和调查 viewpager 界面
 * </p>
 *
 */
public class MPSExamAndSurveyPager extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, ExamOrSurveyActionListener {

    /**
     * Also used as the tag when initViews asks AppConfig for the request helper.
     */
    public static final String TAG = MPSExamAndSurveyPager.class.getSimpleName();

    private TextView mGiveupBtn;
    private ImageView mBackBtn;
    private TextView mCountDownTv;
    private TextView mAnswerTv;
    private TextView mSubmitBtn;
    private TextView mPreviousBtn;
    private TextView mNextBtn;
    private ToggleButton mPanelBtn;
    private TextView mSoonExpireTv;
    private MyViewPager mExamPagers;
    /**
     * Single list shared by ExamPagerAdapter and ExamPanelAdapter, filled once in handleHttpDatas;
     * entry i is built from mQuestions entry i, and submitExamOrSurveyAnswer relies on that index
     * match.
     */
    private ArrayList<Fragment> mPagers = new ArrayList<>();
    private ExamPagerAdapter mPagerAdapter;
    private GridView mQuesPanelView;
    private ExamPanelAdapter mPanelAdapter;
    private ExamOrSurveyHttp mHttpHelper;


    private boolean mIsFireTask;
    private String mSingleTaskId;
    private String mDataId;
    private String mResult;
    private int mType; // 0-考试 1-调查 2-考试答案 3-调查答案
    private int mLeftSpentTime; // 剩余考试机会 255表示不限制
    private int mLeftAbandonTime; // 考试中途放弃次数 
    private boolean mContainOpenQues = false; // 题目中是否包含了主观题
    private String mExpiredDate; // 过期时间

    /**
     * Non-null only while a countdown runs; pauseCountDown and stopCountDown cancel it and set it
     * back to null.
     */
    private CountDownTimer mCountDownTimer;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private boolean mIsLongClickRecord; //是否点击开始录音
    private boolean mIsShowAnswer; //是否显示正确答案
    /**
     * Stays null until a response with questions arrives; handleBackPressedAction treats null or
     * empty as nothing to lose and exits at once.
     */
    private JSONArray mQuestions = null;
    /**
     * Updated on every countdown tick so resumeCountDown can restart from the last shown value; it
     * is still zero if no tick has happened yet.
     */
    private long mMillisUntilFinished;
    /**
     * Runs only in the HOMEINNS_PACKAGE exam branches of handleHttpDatas; cancelled by
     * stopJudgeToken.
     */
    private CountDownTimer mJudgeTokenTimer;

    /**
     * Order matters here: extras are read before initViews because initViews branches on mType,
     * and initViews runs before the HTTP helper is made because it creates mDialog and
     * mRequestHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v4_exam_and_survey_pager);

        // If extras exist but lack TYPE, mType becomes -1 and no fetch below fires; with no extras
        // at all the fields keep their Java defaults, so mType is 0, the EXAM value, and mDataId
        // is null.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            mIsFireTask = bundle.getBoolean(ExamFilter.FIRE_TASK, false);
            mSingleTaskId = bundle.getString(ExamFilter.SINGLE_TASK_ID, null);

            mDataId = bundle.getString(ExamFilter.DATA_ID, null);
            mResult = bundle.getString(ExamFilter.RESULT, null);
            mLeftSpentTime = bundle.getInt(ExamFilter.LEFT_SPENT_TIME, 0);
            mLeftAbandonTime = bundle.getInt(ExamFilter.LEFT_ABANDON_TIME, 0);
            mExpiredDate = bundle.getString(ExamFilter.EXPIRED_DATE, null);
            mType = bundle.getInt(ExamFilter.TYPE, -1);
            mIsShowAnswer = bundle.getBoolean(ExamFilter.IS_SHOW_ANSWER);
        }

        initViews();

        mHttpHelper = ExamOrSurveyHttp.getInstance(this, mDialog, mRequestHelper);

        if(mType == ExamFilter.Type.EXAM) { // 考试
            mHttpHelper.obtainExamDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject obj) {
                    handleHttpDatas(obj, null);
                }
            }, true, mDataId, mResult);
        }
        else if(mType == ExamFilter.Type.SURVEY) { // 调查
            mHttpHelper.obtainSurveyDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject obj) {
                    handleHttpDatas(obj, null);
                }
            }, true, mDataId);
        }
        else if(mType == ExamFilter.Type.EXAM_CHECK_ANSWER) { // 考试答案
            mHttpHelper.obtainExamAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject obj) {
                    handleHttpDatas(obj, null);
                }
            }, true, mDataId, mResult);
        }
        else if(mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) { // 调查答案
            // Answer review for a survey takes two requests: this first one (last argument false)
            // returns the questions, and getSurveyAnswer then fetches the answers (last argument
            // true).
            mHttpHelper.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
                @Override
                public void onResponse(JSONObject question) {
                    getSurveyAnswer(question);
                }
            }, true, mDataId, mResult, false);
        }

    }

    /**
     * Holds the question response from the first request in the closure, so both objects reach
     * handleHttpDatas together once the second response arrives.
     */
    private void getSurveyAnswer(final JSONObject question) {
        mHttpHelper.obtainSurveyAnswerDatas(new ExamOrSurveyHttp.OnDataResponse() {
            @Override
            public void onResponse(JSONObject obj) {
                handleHttpDatas(question, obj);
            }
        }, true, mDataId, mResult, true);
    }

    /**
     * Builds the shared wait dialog and request helper, then wires every button to this activity
     * and sets visibility for the current mType.
     */
    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the pending requests of mRequestHelper.
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mGiveupBtn = (TextView) findViewById(R.id.exam_giveup_btn);
        mBackBtn = (ImageView) findViewById(R.id.exam_back_btn);
        mCountDownTv = (TextView) findViewById(R.id.exam_countdown_tv);
        mAnswerTv = (TextView) findViewById(R.id.exam_answer_tv);
        mSubmitBtn = (TextView) findViewById(R.id.exam_submit_btn);
        mPreviousBtn = (TextView) findViewById(R.id.exam_previous_btn);
        mNextBtn = (TextView) findViewById(R.id.exam_next_btn);
        mSoonExpireTv = (TextView) findViewById(R.id.exam_expire_tips_tv);
        mPanelBtn = (ToggleButton) findViewById(R.id.exam_panel_btn);

        // Stays disabled until handleHttpDatas knows how many questions there are.
        mNextBtn.setEnabled(false);

        mGiveupBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mSoonExpireTv.setOnClickListener(this);
        mPanelBtn.setOnCheckedChangeListener(this);

        mExamPagers = (MyViewPager) findViewById(R.id.exam_detail_viewpager);
        // In a HOMEINNS_PACKAGE exam the previous button is hidden and swiping is off, so the next
        // button is the only way forward; questionAnswerChanged controls it.
        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) && mType == ExamFilter.Type.EXAM) {
            mPreviousBtn.setVisibility(View.GONE);
            mExamPagers.setScrollble(false);
        }else{
            mExamPagers.setScrollble(true);
        }
        mExamPagers.setOnPageChangeListener(this);
        // Both adapters work on mPagers itself, so they only need notifyDataSetChanged once the
        // list is filled.
        mPagerAdapter = new ExamPagerAdapter(getSupportFragmentManager(), mPagers);
        mExamPagers.setAdapter(mPagerAdapter);

        mQuesPanelView = (GridView) findViewById(R.id.exam_index_panel_gv);
        mPanelAdapter = new ExamPanelAdapter(this, mPagers);
        mQuesPanelView.setAdapter(mPanelAdapter);
        mQuesPanelView.setOnItemClickListener(this);

        if(mType == ExamFilter.Type.EXAM) {
            mCountDownTv.setVisibility(View.VISIBLE);
            mGiveupBtn.setVisibility(View.VISIBLE);
            mBackBtn.setVisibility(View.GONE);
            mSubmitBtn.setText(ralrano.core.R.string.test_detail_submit_btn);
        }else{
            mCountDownTv.setVisibility(View.GONE);
            mGiveupBtn.setVisibility(View.GONE);
            mBackBtn.setVisibility(View.VISIBLE);
            mSubmitBtn.setText(ralrano.core.R.string.test_detail_survey_txt);
        }

        // 查看答案和调查结果与考试时显示同一个界面，所以其中有些页面需要显示和隐藏
        if(mType == ExamFilter.Type.EXAM_CHECK_ANSWER || mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
            // Review modes show the answer label in place of submitting.
            mSubmitBtn.setVisibility(View.GONE);
            mAnswerTv.setVisibility(View.VISIBLE);
        }else{
            mSubmitBtn.setVisibility(View.VISIBLE);
        }

        // Runs after the exam branch above has shown the give-up button, so for this package it
        // stays hidden in every mode.
        if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
            mGiveupBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, and while a page reports recording, every button only
        // shows a toast.
        if(!GKUtils.isFastDoubleClick()) {
            if (mIsLongClickRecord) {
                Toast.makeText(this, ralrano.core.R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
                return;
            }
            if (v == mGiveupBtn) {
                giveupExam();
            } else if (v == mSubmitBtn) {
                submitExamOrSurveyAnswer(false);
            } else if (v == mPreviousBtn) {
                // Unchecking the panel toggle goes through onCheckedChanged, which hides the index
                // grid after paging.
                mExamPagers.setCurrentItem(mExamPagers.getCurrentItem() - 1, true);
                mPanelBtn.setChecked(false);
            } else if (v == mNextBtn) {
                mExamPagers.setCurrentItem(mExamPagers.getCurrentItem() + 1, true);
                mPanelBtn.setChecked(false);
            } else if (v == mBackBtn) {
                handleBackPressedAction();
            } else if (v == mSoonExpireTv) {
                dismissSoonExpireAlert();
            }

        }
    }

    /**
     * When the page belongs to a single task, the task screen's registered listener is told on
     * each pause: tasks from the home page request a full config refresh, others report only this
     * task id.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(!GeneralTools.isEmpty(mSingleTaskId)) {
            OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
            if(listener != null) {
                if(mIsFireTask) { // 从首页来的任务，onPause的时候刷新数据
                    listener.onSingleTaskConfigChanged(true, false, 0, null);
                }else{
                    listener.onSingleTaskChanged(mSingleTaskId);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes the open question grid and unchecks its toggle, and only a second
        // press starts the exit flow.
        if(mQuesPanelView.getVisibility() == View.VISIBLE) {
            mQuesPanelView.setVisibility(View.GONE);
            mPanelBtn.setChecked(false);
        }else{
            handleBackPressedAction();
        }
    }

    /**
     * Reviews and surveys exit straight away; an exam with questions loaded is not left silently.
     */
    private void handleBackPressedAction(){
        // 如果是查看答案或者调查,直接退出
        if(mType == ExamFilter.Type.EXAM_CHECK_ANSWER || mType == ExamFilter.Type.SURVEY ||  mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
            mHttpHelper.finishContext();
            return;
        }

        // 如果没有题目直接退出
        if (mQuestions == null || mQuestions.length() == 0) {
            mHttpHelper.finishContext();
            return;
        }

        boolean isNetworkOk = GeneralTools.isNetworkConnected();

        // 网络连接正常退出时，给出提示
        if(isNetworkOk) {
            MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
            builder.setTitle(ralrano.core.R.string.dialog_general_title);
            builder.setMessage(ralrano.core.R.string.exam_quit_tip);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
            builder.create().show();
        }else {// 网络未连接正常退出时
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
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,  null);
            builder.create().show();
        }
    }

    /**
     * Resetting the toggle to false inside this callback triggers it again with isChecked false,
     * which hides the grid.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mIsLongClickRecord){
            Toast.makeText(this, ralrano.core.R.string.exam_is_recording, Toast.LENGTH_SHORT).show();
            mPanelBtn.setChecked(false);
            return;
        }
        if(isChecked) {
            // Refreshing first lets each grid cell show the current answered state; in
            // HOMEINNS_PACKAGE the grid is never shown and the toggle only carries the page
            // counter.
            mPanelAdapter.notifyDataSetChanged();
            if (!AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
               mQuesPanelView.setVisibility(View.VISIBLE);
           }

        }else{
            mQuesPanelView.setVisibility(View.GONE);
        }
    }

    /**
     * A tap on a grid cell jumps to that question, since cell positions match mPagers indexes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mExamPagers.setCurrentItem(position, true);
        mPanelBtn.setChecked(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Updates the nav buttons and the page label for the new page; e.g. in a HOMEINNS_PACKAGE
     * exam, position 2 of 5 pages shows "3/5", with both nav buttons disabled until
     * questionAnswerChanged runs.
     */
    @Override
    public void onPageSelected(int position) {
        // 该包的考试不能左右翻页
        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) && mType == ExamFilter.Type.EXAM){
            mPreviousBtn.setEnabled(false);
            mPanelBtn.setText(position + 1 + "/" + mPagers.size());
            mNextBtn.setEnabled(false);

        }else{
            mPreviousBtn.setEnabled(position != 0);
            mPanelBtn.setText(getResources().getString(ralrano.core.R.string.exam_title_item, position + 1));
            // Reaching the last exam page enables submit; this method never disables it, while
            // questionAnswerChanged may.
            if (mType == ExamFilter.Type.EXAM && position == mPagers.size() - 1){
                mSubmitBtn.setEnabled(true);
            }
            mNextBtn.setEnabled(!(position == mPagers.size() - 1));
        }

    }

    /**
     * 解析试题和调查数据
     * @param jsonObj
     */
    private void handleHttpDatas(JSONObject jsonObj, JSONObject surveyAnswerObj) {
        // A null response does nothing, and a missing "detail" object makes the next lines throw
        // into the catch at the end, leaving the pager empty; survey answers, when given, are
        // handed to every page.
        if(jsonObj != null) {
            GeneralTools.dazhi("考试调查获取的json--->" + jsonObj.toString());
            try {
                JSONObject dataObj = jsonObj.optJSONObject("detail");
                // 考试限制时间,毫秒
                long timeLimitMillis = dataObj.optInt("time_limit") * 60 * 1000;

                mQuestions = dataObj.optJSONArray("questions");
                // With no questions nothing is built, and the buttons keep the states initViews
                // gave them.
                if(mQuestions != null && mQuestions.length() > 0) {
                    if(mType == ExamFilter.Type.EXAM && !AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)){
                        // For a single question the last page is also the first, so onPageSelected
                        // would never enable submit; with more questions it starts disabled.
                        mSubmitBtn.setEnabled(mQuestions.length() == 1); // 只有一道题时提交按钮默认就可以点击了
                    }

                    if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) && mType == ExamFilter.Type.EXAM){
                        mNextBtn.setEnabled(false);
                    }else {
                        mNextBtn.setEnabled(mQuestions.length() > 1);
                    }

                    // Question types 1, 2, 4 and 5 get a choice page and type 3 an open page; any
                    // open page sets mContainOpenQues, which is sent on submit.
                    for(int i=0; i<mQuestions.length(); i++) {
                        JSONObject obj = mQuestions.optJSONObject(i);
                        int quesType = obj.optInt("type");

                        Fragment pager = null;

                        if(quesType == 1) {
                            pager = new MPSExamChoiceFragment();
                        }else if(quesType == 2) {
                            pager = new MPSExamChoiceFragment();
                        }else if(quesType == 3) { // 主观题
                            mContainOpenQues = true;
                            pager = new MPSExamOpenFragment();
                        }else if(quesType == 4) {
                            pager = new MPSExamChoiceFragment();
                        }else if(quesType == 5) {
                            pager = new MPSExamChoiceFragment();
                        }

                        // Each page gets its question JSON, the optional survey answers, the
                        // screen mode and the show-answer flag as arguments.
                        Bundle bundle = new Bundle();
                        bundle.putString("question", obj.toString());
                        if (surveyAnswerObj != null) {
                            bundle.putString("survey_answer", surveyAnswerObj.toString());
                        }
                        bundle.putInt("type", mType);
                        bundle.putBoolean("isShowAnswer",mIsShowAnswer);
                        pager.setArguments(bundle);

                        mPagers.add(pager);
                    }
                    mPagerAdapter.notifyDataSetChanged();

                    if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) && mType == ExamFilter.Type.EXAM){
                        mPreviousBtn.setEnabled(false);
                        mPanelBtn.setText("1" + "/" + mPagers.size());
                    }else{
                        mPanelBtn.setText(getResources().getString(ralrano.core.R.string.exam_title_item, 1));
                    }

                    // 如果是考试要给予倒计时,不是考试就不需要倒计时了
                    if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) && mType == ExamFilter.Type.EXAM){
                        if(dataObj.optBoolean("is_limited")){
                            long timeLimitMillis2 = dataObj.optInt("custom_time_limit",0) * 60 * 1000;
                            if(timeLimitMillis2 > 0) {

                                startCountDown(timeLimitMillis2);
                                // 自定义时限短于考试时限时显示提前收卷提示
                                if(timeLimitMillis2 < timeLimitMillis){
                                    showSoonExpireAlert();
                                }

                                mJudgeTokenTimer = new ExamJudgeTokenTimer(timeLimitMillis2, 60000);
                                mJudgeTokenTimer.start();

                                return;
                            }
                        }
                    }

                    // Only exams are timed; surveys and reviews start no clock.
                    if(mType == ExamFilter.Type.EXAM) {
                        startCountDown(timeLimitMillis);

                        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                            mJudgeTokenTimer = new ExamJudgeTokenTimer(timeLimitMillis, 60000);
                            mJudgeTokenTimer.start();
                        }
                    }

                    // 考试限制时间到期时间
                    if(mExpiredDate != null) {
                        // 考试过期时间
                        long expiredDateMillis = GeneralTools.convertStr2Millis(mExpiredDate);
                        // 当前完成浏览时间
                        long nowDateMillis = System.currentTimeMillis();
                        // 如果考试过期倒计时小于等于考试限制时间
                        if(expiredDateMillis - nowDateMillis <= timeLimitMillis) {
                            // 显示即将过期的提示
                            showSoonExpireAlert();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交考试或调查的答案
     * @param doTimeout 时间是否到了
     */
    private void submitExamOrSurveyAnswer(final boolean doTimeout) {
        // Answers are gathered in page order, each from its fragment with the matching question;
        // an exception stops gathering, and what was gathered so far is still submitted.
        final JSONArray answer = new JSONArray();
        try {
            for(int i=0; i<mPagers.size(); i++) {
                Fragment pager = mPagers.get(i);
                if (pager instanceof MPSExamChoiceFragment) {
                    answer.put(((MPSExamChoiceFragment) pager).getAnswerObject(mQuestions.getJSONObject(i)));
                } else if (pager instanceof MPSExamOpenFragment) {
                    answer.put(((MPSExamOpenFragment) pager).getAnswerObject(mQuestions.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Online, answers go out at once; offline, a timeout submits anyway, while a manual submit
        // asks whether to send now or cache the answers and leave.
        boolean isNetworkConnected = GeneralTools.isNetworkConnected();
        if(isNetworkConnected) {
            mHttpHelper.submitExamOrSurvey(answer, mResult, mType, doTimeout, isAllQuestionCompleted(), mContainOpenQues);
        }else { // 网络未连接状态下
            // 考试时间到期,系统直接提交不给提示
            if(doTimeout) {
                mHttpHelper.submitExamOrSurvey(answer, mResult, mType, doTimeout, isAllQuestionCompleted(), mContainOpenQues);
            }else{ // 用户手动提交时，提示是否将其加入到后台
                AlertHelper.show2BAlert(MPSExamAndSurveyPager.this,
                        ralrano.core.R.string.exam_submit_nonetwork_message,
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
                                // The cache choice stores the answers through the helper and
                                // closes the screen.
                                mHttpHelper.addToCache(answer, mResult, mType);
                                mHttpHelper.finishContext();
                            }
                        },
                        ralrano.core.R.string.exam_submit_nonetwork_cancel,
                        ralrano.core.R.string.exam_submit_nonetwork_title
                );
            }
        }
    }

    // 判断登陆的token是否已经过期了
    private void doTokenJudgeRequest() {
        // A successful response means the token is still accepted, so nothing happens.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // 如果 token 没有过期do nothing
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // token 过期的话，停止考试倒计时，给出过期提示
                if (volleyError != null && "java.io.IOException: No authentication challenges found".equals(volleyError.getMessage())) {
                    stopCountDown();
                    stopJudgeToken();
                    LogicUtils.getInstance().showAlertAfterTokenExpired(MPSExamAndSurveyPager.this);
                }else{
                    if (volleyError != null && volleyError.networkResponse != null) {
                        // 401 或 403 认证失败
                        int statusCode = volleyError.networkResponse.statusCode;
                        if(statusCode == 401 || statusCode == 403) {
                            stopCountDown();
                            stopJudgeToken();
                            LogicUtils.getInstance().showAlertAfterTokenExpired(MPSExamAndSurveyPager.this);
                        }
                    }
                }
            }
        };

        String url = AppConfig.getHost() + "user/login/token/";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Counts down in one-second ticks; called from handleHttpDatas and through
     * ExamOrSurveyActionListener.
     */
    @Override
    public void startCountDown(long millisInFuture) {
        mCountDownTimer = new ExamCountDownTimer(millisInFuture, 1000);
        mCountDownTimer.start();
    }

    /**
     * 暂停倒计时
     */
    @Override
    public void pauseCountDown() {
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * 恢复倒计时
     */
    @Override
    public void resumeCountDown() {
        // Restarts from the time saved by the last tick of the cancelled timer.
        mCountDownTimer = new ExamCountDownTimer(mMillisUntilFinished, 1000);
        mCountDownTimer.start();
    }

    /**
     * 停止倒计时
     */
    @Override
    public void stopCountDown() {
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Safe to call repeatedly: a null timer is skipped.
     */
    public void stopJudgeToken(){
        if(mJudgeTokenTimer != null){
            mJudgeTokenTimer.cancel();
            mJudgeTokenTimer = null;
        }
    }

    /**
     * Called when a page's answer changes; submit follows whether every page is answered.
     */
    @Override
    public void questionAnswerChanged() {
        mSubmitBtn.setEnabled(isAllQuestionCompleted());

        // 该包的考试中当前题没做完时不能翻到下一题
        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) && mType == ExamFilter.Type.EXAM){
            // On the last page there is no next question, so the next button is left alone.
            if(!(mExamPagers.getCurrentItem() == mPagers.size() - 1)) {
                Fragment pager = mPagers.get(mExamPagers.getCurrentItem());
                boolean hasDo = false;
                if (pager instanceof MPSExamChoiceFragment) {
                    hasDo = ((MPSExamChoiceFragment) pager).getQuestionHasDo();
                } else if (pager instanceof MPSExamOpenFragment) {
                    hasDo = ((MPSExamOpenFragment) pager).getQuestionHasDo();
                }
                mNextBtn.setEnabled(hasDo);
            }
        }
    }

    /**
     * 考试即将到期的提示
     */
    private void showSoonExpireAlert(){
        // Fades the tip in over 300 ms; a separate two-second timer then fades it out, and tapping
        // the tip hides it sooner through onClick.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mSoonExpireTv, "alpha", 0, 1).setDuration(300);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mSoonExpireTv.setVisibility(View.VISIBLE);
            }
        });
        alphaAnim.start();

        CountDownTimer timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dismissSoonExpireAlert();
            }
        };
        timer.start();
    }

    /**
     * 隐藏提前收卷提示
     */
    private void dismissSoonExpireAlert() {
        // The tip only becomes GONE after the 300 ms fade ends.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mSoonExpireTv, "alpha", 1, 0).setDuration(300);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSoonExpireTv.setVisibility(View.GONE);
            }
        });
        alphaAnim.start();
    }

    /**
     * Shows the remaining time as hh:mm:ss and stores it for resumeCountDown.
     */
    class ExamCountDownTimer extends CountDownTimer {

        private long hours;
        private long minutes;
        private long seconds;

        public ExamCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mMillisUntilFinished = millisUntilFinished;
            // E.g. 3,725,000 ms gives hours 1, minutes (3,725,000 - 3,600,000) / 60,000 = 2,
            // seconds (125,000 - 120,000) / 1000 = 5, shown as "01:02:05".
            hours = (millisUntilFinished) / (60 * 60 * 1000);
            minutes = (millisUntilFinished - (hours * 60 * 60 * 1000)) / (60 * 1000);
            seconds = (millisUntilFinished - (hours * 60 * 60 * 1000) - minutes * 60 * 1000) / 1000;

            mCountDownTv.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }

        @Override
        public void onFinish() {
            // The final tick may not reach zero, so the label is forced to all zeros here.
            mCountDownTv.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            // 倒计时结束时，考试由系统自动提交；调查则等待用户提交
            if (mType == ExamFilter.Type.EXAM) {
                submitExamOrSurveyAnswer(true);
            }
        }
    }

    /**
     * Fires doTokenJudgeRequest on each one-minute tick and once more when the period ends.
     */
    class ExamJudgeTokenTimer extends CountDownTimer{

        public ExamJudgeTokenTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            doTokenJudgeRequest();
        }

        @Override
        public void onFinish() {
            doTokenJudgeRequest();
        }
    }

    /**
     * 判断试题是否已经完成了
     */
    private boolean isAllQuestionCompleted() {
        // Pages that are neither choice nor open count as done, and an empty list counts as
        // complete; the loop stops at the first unanswered page.
        boolean isCompleted = true;
        for(Fragment fragment : mPagers) {
            boolean hasDo = true;
            if(fragment instanceof MPSExamChoiceFragment) {
                hasDo = ((MPSExamChoiceFragment) fragment).getQuestionHasDo();
            }else if(fragment instanceof MPSExamOpenFragment){
                hasDo = ((MPSExamOpenFragment) fragment).getQuestionHasDo();
            }
            if(!hasDo) {
                isCompleted = hasDo;
                break;
            }
        }
        return isCompleted;
    }

    /**
     * Builds the give-up warning from the remaining counts: unlimited attempts (255), no give-ups
     * left, or the count of give-ups left; confirming only closes the screen.
     */
    private void giveupExam() {
        String msg;
        if(mLeftSpentTime == 255) { // 255 表示不限制考试次数
            msg = getString(ralrano.core.R.string.task_exam_drop_description1);
        }else{
            if(mLeftAbandonTime == 0) {
                msg = getString(ralrano.core.R.string.task_exam_drop_description4);
            }else{
                msg = String.format(getString(ralrano.core.R.string.task_exam_drop_description), mLeftAbandonTime);
            }
        }

        AlertHelper.show2BAlert(this, msg, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                mHttpHelper.finishContext();
            }
        }, ralrano.core.R.string.task_exam_drop_description2, ralrano.core.R.string.task_exam_drop_description3);
    }

    /**
     * Timers are cancelled before the screen closes so neither ticks into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopCountDown();
        stopJudgeToken();
        mHttpHelper.finishContext();
        super.onDestroy();
    }

    /**
     * Recording state reported by a page; while true, clicks and the panel toggle are refused.
     */
    @Override
    public void isLongClickRecord(boolean isLongClick) {
        mIsLongClickRecord = isLongClick;
    }

    /**
     * Reads the mPagers field directly rather than the list passed to the constructor.
     */
    class ExamPagerAdapter extends FragmentPagerAdapter {

        public ExamPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mPagers == null ? null : mPagers.get(position);
        }

        @Override
        public int getCount() {
            return mPagers == null ? 0 : mPagers.size();
        }
    }

    /**
     * Draws one numbered cell per page, highlighted once that page reports an answer.
     */
    class ExamPanelAdapter extends ArrayAdapter<Fragment> {

        public ExamPanelAdapter(Context context, List<Fragment> fragments) {
            super(context, 0, fragments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txt;
            // A new cell is a plain 100x100 white centred TextView; recycled cells keep themselves
            // as their tag.
            if(convertView == null) {
                txt = new TextView(MPSExamAndSurveyPager.this);
                txt.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                txt.setTextColor(Color.WHITE);
                txt.setTextSize(20);
                txt.setGravity(Gravity.CENTER);

                convertView = txt;
                convertView.setTag(txt);
            }else{
                txt = (TextView) convertView.getTag();
            }
            txt.setText("" + (position + 1));

            boolean hasDone = false;
            Fragment fragment = getItem(position);
            if(fragment != null) {
                if(fragment instanceof MPSExamChoiceFragment) {
                    hasDone = ((MPSExamChoiceFragment) fragment).getQuestionHasDo();
                }else if(fragment instanceof MPSExamOpenFragment) {
                    hasDone = ((MPSExamOpenFragment) fragment).getQuestionHasDo();
                }
            }
            // In survey answer review every cell is shown as answered, whatever the page reports.
            if(mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
                hasDone = true;
            }
            txt.setBackgroundResource(hasDone ? R.drawable.v4_exam_panel_item_checked : R.drawable.v4_exam_panel_item_normal);

            return convertView;
        }
    }

    /**
     * Intent extra keys that onCreate reads, with the mode and question type codes.
     */
    public interface ExamFilter {

        public String TYPE = "exam_filter_type";
        public String SINGLE_TASK_ID = "single_task_id";
        public String RESULT = "result";
        public String DATA_ID = "data_id";
        public String LEFT_SPENT_TIME = "left_spent_time";
        public String LEFT_ABANDON_TIME = "left_abandon_time";
        public String EXPIRED_DATE = "expired_date";
        public String FIRE_TASK = "fire_task";
        public String IS_SHOW_ANSWER = "exam_filter_is_show_answer";

        /**
         * Values of mType, used to pick the request in onCreate and the layout in initViews.
         */
        public interface Type {
            public static final int EXAM = 0;
            public static final int SURVEY = 1;
            public static final int EXAM_CHECK_ANSWER = 2;
            public static final int SURVEY_CHECK_ANSWER = 3;
        }

        public interface QuestionType {
            public static final int SINGLE_CHOICE = 5;
            public static final int MULTIPLE_CHOICE = 6;
            public static final int FILL = 7;
            public static final int JUDGE = 8;
            public static final int SORT = 9;
        }
    }
}
