/*
 * Loads the details of one application-system entry for a task, shows them, and lets the learner
 * apply for the activity or withdraw an application. initUI reads the intent extras, wires the
 * buttons and calls initData. initData GETs the entry and stores it in allData, then posts
 * INIT_DATA so the handler can render it. The rendered state depends on the activity "status" and
 * the learner's "apply" value; for audited entries, formatInfos collects per-level results into
 * mLevelInfos and initInfosViews draws them as colored bars. Apply and withdraw POST to the same
 * endpoint with different apply_type values, update the views in place, and notify other screens
 * through refreshTaskList.
 */
package com.ralrano.model.applysystem;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.Trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the anonymous Handler subclass below, which holds an implicit
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class TaskAttendPager extends BaseActivity {
    public static final String TAG = TaskAttendPager.class.getSimpleName();
    /**
     * The only message the handler reacts to; initData sends it once the entry details are stored
     * in allData.
     */
    private static final int INIT_DATA = 0;
    private ImageButton back;
    private Button attendBtn;
    private Button withDraw;
    private String task_id;
    private String apply_id;
    private TextView courseTitle;
    private TextView attendNum;
    private TextView taskStartTime;
    private TextView taskEndTime;
    private TextView attendDescription;
    private TextView attendStatus;
    private Context context;
    private JSONObject allData;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    /**
     * Values of the entry's "status" field: 20 not begun, 30 running, 40 ended; any other value
     * leaves the button and withdraw views as the layout defines them.
     */
    private static final int STATUS_NOT_BEGIN = 20;
    private static final int STATUS_HAS_END = 40;
    private static final int STATUS_HAS_BEGON = 30;
    /**
     * Values of the learner's "apply" field and of each level's "apply_status"; several names
     * share a value (100, 300 and 10 each appear twice), so comparisons under either name match
     * the same number.
     */
    private static final int APPLY_CAN_APPLAY = 0;
    private static final int APPLY_HAS_WITHDRAW = 20;
    private static final int APPLY_REVIEW = 100;
    private static final int APPLY_REVIEW2 = 200;
    private static final int APPLY_STATUS_REVIEWING = 100;
    private static final int APPLY_STATUS_SUCCESS = 300;
    private static final int APPLY_HAS_SINGED = 300;
    private static final int APPLY_STATUS_REVIEWING2 = 200;
    private static final int APPLY_BE_REJECTED1 = 1;
    private static final int APPLY_STATUS_REJECTED = 10;
    private static final int APPLY_BE_REJECTED2 = 10;
    /**
     * The "apply" value from the last detail response; initInfosViews reads it to decide whether a
     * red rejection bar is drawn, so it must be set before that method runs.
     */
    private int baseApply;
    /**
     * Number of audit levels reported by the server; initInfosViews pads the bar row with
     * placeholder bars up to this count.
     */
    private int auditLevel;
    /**
     * Read from the "task_is_fire" extra (false when absent) and used only to pick which task-list
     * callback refreshTaskList fires.
     */
    private boolean mIsFireTask;
    private String mTaskRootId;

    /**
     * Horizontal container for the audit progress bars; it is made visible only in states that
     * call initInfosViews.
     */
    private LinearLayout mLevelInfosView;

    /**
     * Keys are Integers 0, 1, 2… in insertion order and values are the level string followed by
     * the status number, e.g. level "2" with status 100 gives "2100"; initInfosViews walks the
     * keys by index and relies on them being contiguous.
     */
    private HashMap<Object, Object> mLevelInfos;

    /**
     * Renders allData on the thread that created the activity; every branch reads fields that
     * initUI must have bound first.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case INIT_DATA:
                    // The audit entries are gathered before any branch below calls initInfosViews,
                    // which only reads mLevelInfos and never fills it.
                    boolean isAudit = allData.optBoolean("is_audit");
                    if(isAudit){
                        auditLevel = allData.optInt("auditor_level");
                        formatInfos(allData);
                    }
                    courseTitle.setText(allData.optString("name"));
                    taskStartTime.setText(allData.optString("begin_time"));
                    taskEndTime.setText(allData.optString("end_time"));
                    attendNum.setText(allData.optString("current_apply_user")+"/"+allData.optString("max_user"));
                    attendDescription.setText(allData.optString("comments"));
                    // Assigned before the branches because initInfosViews, reached from several of
                    // them, reads baseApply.
                    baseApply = allData.optInt("apply");
                    int status = allData.optInt("status");
                    // Whatever the apply value, a not-yet-started activity gets a disabled button
                    // and no withdraw button.
                    if(STATUS_NOT_BEGIN == status){
                        //活动还未开始
                        attendBtn.setText(R.string.task_attend_havnt_begin);
                        attendBtn.setPadding(0, 0, 0, 0);
                        attendBtn.setClickable(false);
                        withDraw.setVisibility(View.GONE);
                        attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                    }else if(STATUS_HAS_END == status){
                        withDraw.setVisibility(View.GONE);
                        if(APPLY_HAS_SINGED == baseApply){
                            attendBtn.setText(R.string.task_attend_wana_signed);
                            attendBtn.setClickable(false);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.signed_bg);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else if(APPLY_HAS_WITHDRAW == baseApply){
                            attendBtn.setText(R.string.task_attend_has_withdrawed);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendStatus.setText(R.string.task_attend_has_withdrawed);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                        }else if(APPLY_REVIEW == baseApply || APPLY_REVIEW2 == baseApply){
                            attendBtn.setText(R.string.task_attend_review);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendStatus.setText(R.string.task_attend_review);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else if(APPLY_BE_REJECTED1 == baseApply){
                            attendBtn.setText(R.string.task_attend_rejected);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendStatus.setText(R.string.task_attend_over_num);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else if(APPLY_BE_REJECTED2 == baseApply){
                            attendBtn.setText(R.string.task_attend_rejected);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendStatus.setText(R.string.task_attend_review_reject);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else{
                            attendBtn.setText(R.string.task_attend_havnt_finish);
                            attendStatus.setText(R.string.task_attend_havnt_signed);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            withDraw.setVisibility(View.GONE);
                        }
                    }else if(STATUS_HAS_BEGON  == status){
                        if(APPLY_HAS_SINGED == baseApply){
                            attendBtn.setText(R.string.task_attend_wana_signed);
                            attendBtn.setClickable(false);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.signed_bg);
                            withDraw.setVisibility(View.GONE);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else if(APPLY_HAS_WITHDRAW == baseApply){
                            attendBtn.setText(R.string.task_attend_has_withdrawed);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendBtn.setPadding(0, 0, 0, 0);
                        }else if(APPLY_CAN_APPLAY == baseApply){
                            attendBtn.setText(R.string.task_attend_wanna_sign);
                            attendBtn.setClickable(true);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.wanna_sing_bg);
                        }else if(APPLY_REVIEW == baseApply || APPLY_REVIEW2 == baseApply){
                            attendBtn.setText(R.string.task_attend_review);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendStatus.setText(R.string.task_attend_review);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else if(APPLY_BE_REJECTED2 == baseApply){
                            attendBtn.setText(R.string.task_attend_rejected);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            withDraw.setVisibility(View.GONE);
                            attendStatus.setText(R.string.task_attend_review_reject);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                        }else if(APPLY_BE_REJECTED1 == baseApply){
                            attendBtn.setText(R.string.task_attend_rejected);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            attendBtn.setPadding(0, 0, 0, 0);
                            attendStatus.setText(R.string.task_attend_over_num);
                            if (isAudit) {
                                mLevelInfosView.setVisibility(View.VISIBLE);
                                initInfosViews(mLevelInfos);
                            }
                            withDraw.setVisibility(View.GONE);
                        }else{
                            attendBtn.setText(R.string.task_attend_havnt_finish);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendBtn.setClickable(false);
                            withDraw.setVisibility(View.GONE);
                            attendBtn.setPadding(0, 0, 0, 0);
                        }
                    }
                    break;
            }
        }
    };

    // 收集活动报名各审核等级的状态
    protected void formatInfos(JSONObject data) {
        // A missing or empty "apply_level_infos" array leaves mLevelInfos unchanged, so
        // initInfosViews then draws only placeholder bars.
        JSONArray levelInfosArray = data.optJSONArray("apply_level_infos");
        if(levelInfosArray != null && levelInfosArray.length() > 0){
            for (int i = 0, j = 0; i < levelInfosArray.length(); i++){
                JSONObject levelInfosObject = levelInfosArray.optJSONObject(i);
                String level = levelInfosObject.optString("level");
                int status = levelInfosObject.optInt("apply_status");

                // j advances only when an entry is stored, so skipped duplicates leave no gaps in
                // the keys that initInfosViews reads by index.
                if (!mLevelInfos.containsValue(level + status)) {
                    // 相同的等级与状态组合只记录一次
                    mLevelInfos.put(j++, level + status);
                }
            }
        }
    }

    /**
     * Draws one bar per collected level in key order, each followed by a white 15×15 px spacer,
     * then adds placeholder bars until auditLevel bars exist. Example: auditLevel 3 with entries
     * "1300" and "2100" gives a green bar, an orange bar and one gray bar. With a null map nothing
     * is drawn.
     */
    protected void initInfosViews(HashMap<Object, Object> levelInfos) {
        if (levelInfos != null) {
            boolean ifHasRed = false;
            for (int i = 0; i < levelInfos.size(); i++) {
                // The int index is boxed to an Integer, which matches the keys formatInfos stores,
                // so the lookup finds the i-th entry.
                String value = "" + levelInfos.get(i);
                int status = 0;
                try {
                    // level come first
                    status = Integer.parseInt(value.substring(1, value.length()));

                    TextView textView = new TextView(context);
                    TextView line = new TextView(context);
                    // The spacer and bar sizes below are raw pixel values, not density-independent
                    // units.
                    line.setWidth(15);
                    line.setHeight(15);
                    line.setBackgroundColor(Color.WHITE);

                    // 审核中
                    if (APPLY_REVIEW2 == status || APPLY_REVIEW == status) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 10);
                        textView.setLayoutParams(lp);
                        textView.setBackgroundResource(com.ralrano.phone.crtc.R.color.orange_default);
                    } else if(APPLY_BE_REJECTED2 == status) {
                        ifHasRed = true;

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);
                        textView.setLayoutParams(lp);
                        textView.setBackgroundResource(com.ralrano.phone.crtc.R.color.red);
                    } else if (APPLY_STATUS_SUCCESS == status) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);
                        textView.setLayoutParams(lp);
                        textView.setBackgroundResource(com.ralrano.phone.crtc.R.color.green_guy);
                    } else {
                        Trace.e(TAG, "the last level info == " + baseApply);
                        if (i == levelInfos.size() - 1 && baseApply == APPLY_STATUS_REJECTED) {
                            ifHasRed = true;
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);
                            textView.setLayoutParams(lp);
                            textView.setBackgroundResource(com.ralrano.phone.crtc.R.color.red);
                        } else {
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 5);
                            textView.setLayoutParams(lp);
                            textView.setBackgroundResource(com.zf.myzxing.R.color.gray);
                        }
                    }

                    // Bar and spacer are added as a pair, so the row alternates bar, gap, bar,
                    // gap.
                    mLevelInfosView.addView(textView);
                    mLevelInfosView.addView(line);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // 默认进行完当前等级之后灰色
            for(int i = 0; i < auditLevel - levelInfos.size(); i++){
                TextView textView = new TextView(context);
                TextView line = new TextView(context);
                line.setWidth(15);
                line.setHeight(15);
                line.setBackgroundColor(Color.WHITE);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35, 7);
                textView.setLayoutParams(lp);

                // Only the first placeholder can turn red, and only when the overall apply value
                // is 10 and no red bar was drawn above. Example: auditLevel 3 with a single "1300"
                // entry and baseApply 10 gives green, red, gray. When auditLevel is not larger
                // than the entry count, this loop adds nothing.
                if (i == 0 && baseApply == APPLY_STATUS_REJECTED && !ifHasRed) {
                    textView.setBackgroundResource(com.ralrano.phone.crtc.R.color.red);
                } else {
                    textView.setBackgroundResource(com.zf.myzxing.R.color.gray);
                }
                mLevelInfosView.addView(textView);
                mLevelInfosView.addView(line);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because initUI looks up every view by id.
        setContentView(com.ralrano.phone.crtc.R.layout.activity_task_attend);
        initUI();
    }

    private void initUI(){
        // Stored first because the dialog builders, the dynamically created bar views and
        // showToast all use it.
        context = this;
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this,R.string.aq_wait_msg,false,null);

        // Created before initData starts the request, since the rendering path writes into it.
        mLevelInfos = new HashMap<Object, Object>();

        // The activity expects extras; "task_id" and "apply_system_id" must be numeric strings
        // because the apply, withdraw and fetch paths use them, and "task_root_id" may be empty,
        // which only skips the task-list callback.
        Bundle bundle = getIntent().getExtras();
        task_id = bundle.getString("task_id");
        mTaskRootId = bundle.getString("task_root_id");
        apply_id = bundle.getString("apply_system_id");
        mIsFireTask = bundle.getBoolean("task_is_fire");
        courseTitle = (TextView) findViewById(com.ralrano.phone.crtc.R.id.course_title);
        attendBtn = (Button) findViewById(com.ralrano.phone.crtc.R.id.attend_btn);
        attendNum = (TextView) findViewById(com.ralrano.phone.crtc.R.id.attend_num);
        taskStartTime = (TextView) findViewById(com.ralrano.phone.crtc.R.id.task_start_time);
        taskEndTime = (TextView) findViewById(com.ralrano.phone.crtc.R.id.task_end_time);
        attendDescription = (TextView) findViewById(com.ralrano.phone.crtc.R.id.attent_description);
        mLevelInfosView =  (LinearLayout)findViewById(com.ralrano.phone.crtc.R.id.level_infos_ll);
        // Setting a click listener makes the button clickable, so until the detail response is
        // rendered the button accepts taps; the handler's later setClickable calls decide the
        // final state.
        attendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Repeated taps are filtered so that only one confirmation dialog opens.
                if (!GKUtils.isFastDoubleClick()) {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
                    builder.setTitle(R.string.alert_title1);
                    builder.setMessage(R.string.task_attend_joined_worn);
                    builder.setOnPositiveClickListener(R.string.alert_forward, new MPSAlertInterface.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            // The dialog is dismissed before the request starts so that the wait
                            // dialog shown by attendTask is not stacked under it.
                            attendTask();
                        }
                    });
                    builder.setOnNegativeClickListener(R.string.alert_no1, new MPSAlertInterface.NegativeClickListener() {

                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        back = (ImageButton)findViewById(com.ralrano.phone.crtc.R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GKUtils.isFastDoubleClick()) {
                    // Closes the screen; other screens are told about changes only through
                    // refreshTaskList after a request returns.
                    TaskAttendPager.this.finish();
                }
            }
        });
        attendStatus = (TextView) findViewById(com.ralrano.phone.crtc.R.id.attend_status);
        withDraw = (Button) findViewById(com.ralrano.phone.crtc.R.id.cancel_task);
        // Withdrawal goes through the same confirmation step as applying, with a different warning
        // text.
        withDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!GKUtils.isFastDoubleClick()) {
                    MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
                    builder.setTitle(R.string.alert_title1);
                    builder.setMessage(R.string.task_attend_withdraw_worn);
                    builder.setOnPositiveClickListener(R.string.alert_forward, new MPSAlertInterface.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();
                            withDrawAttend();
                        }
                    });
                    builder.setOnNegativeClickListener(R.string.alert_no1, new MPSAlertInterface.NegativeClickListener() {

                        @Override
                        public void onNegativeClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        });
        // Runs last so the request starts only after every view and field the response path
        // touches is set up.
        initData();
    }

    /**
     * POSTs a withdrawal for this entry and task; on success the button is locked in the withdrawn
     * state without reloading the details.
     */
    protected void withDrawAttend() {
        // Closing any visible wait dialog before showing it again keeps a single wait dialog on
        // screen.
        if(mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        // Both ids are parsed here, so a non-numeric or missing extra throws before any request is
        // sent.
        params.put("apply_system", Integer.parseInt(apply_id));
        params.put("usertask", Integer.parseInt(task_id));
        // Withdrawal is sent as apply_type 20, the same number the detail response uses as the
        // withdrawn apply value.
        params.put("apply_type", 20);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                Trace.i(TAG, "withdraw  task data === "+response);
                if(response != null){
                    // optInt returns 0 when "code" is absent, so a response without a code takes
                    // the success branch.
                    int 	code 		= response.optInt("code");
                    if (code == 0) {
                        refreshTaskList();
                        attendBtn.setText(R.string.task_attend_has_withdrawed);
                        withDraw.setVisibility(View.GONE);
                        attendBtn.setClickable(false);
                        attendBtn.setPadding(0, 0, 0, 0);
                        attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                        attendStatus.setText(R.string.task_attend_has_withdrawed);
                        Toast.makeText(TaskAttendPager.this, R.string.task_attend_withdraw_success, Toast.LENGTH_SHORT).show();
                    }else{
                        // Any non-zero code goes to handleErrorCode. That method itself refreshes
                        // the lists and reacts only to 40800 to 40802.
                        handleErrorCode(code);
                    }
                }else{
                    // A null body only shows a failure toast; the screen's state is left
                    // unchanged.
                    Toast.makeText(TaskAttendPager.this, R.string.task_attend_withdraw_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Only HTTP 401 and 403 produce a visible reaction (the expired-login alert);
                // other failures, including ones without a network response, just close the wait
                // dialog.
                if(error != null){
                    if(error.networkResponse != null){
                        int errorCode = error.networkResponse.statusCode;
                        if(errorCode == 401 || errorCode == 403 ){
                            LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                        }
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "survey/applysystem/learner/";
        // Withdraw and apply share this endpoint and differ only in apply_type.
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
    }

    /**
     * Notifies other screens through listeners stored in static holders; a holder returning null
     * means that screen has nothing registered, and it is skipped.
     */
    protected void refreshTaskList(){
        //任务广场
        OnTaskRefreshListener onTaskRefreshListener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
        if (onTaskRefreshListener != null) {
            onTaskRefreshListener.onTaskRefresh();
        }
        //任务列表
        if(!GeneralTools.isEmpty(mTaskRootId)){
            OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
            if (listener != null) {
                // Tasks flagged by "task_is_fire" get the config-changed callback with fixed
                // arguments; all others get the single-task-changed callback with the same root
                // id.
                if (mIsFireTask) {
                    listener.onSingleTaskConfigChanged(false, false, 100, mTaskRootId);
                } else {
                    listener.onSingleTaskChanged(mTaskRootId);
                }
            }
        }
    }

    /**
     * POSTs an application with apply_type 50 and, on success, moves the button to either the
     * reviewing or the signed state without reloading the details.
     */
    protected void attendTask(){

        if(mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("apply_system", Integer.parseInt(apply_id));
        params.put("usertask", Integer.parseInt(task_id));
        params.put("apply_type", 50);
        Trace.i(TAG, "attend task params  === "+params);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                Trace.i(TAG, "attend  task data === "+response);
                if(response != null){
                    int 	code 		= response.optInt("code");
                    if (code == 0) {
                        refreshTaskList();
                        boolean isAudit = false;
                        // If the details have not loaded, the entry is treated as not audited and
                        // the success path shows the signed state.
                        if(allData != null){
                            isAudit = allData.optBoolean("is_audit");
                        }
                        if(isAudit){
                            attendBtn.setText(R.string.task_attend_review);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
                            attendStatus.setText(R.string.task_attend_review);
                        }else {
                            attendBtn.setText(R.string.task_attend_wana_signed);
                            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.signed_bg);
                            attendStatus.setText("");
                        }
                        // After applying, withdrawal is hidden and the button stays disabled in
                        // both the audited and non-audited branches.
                        withDraw.setVisibility(View.GONE);
                        attendBtn.setClickable(false);
                        attendBtn.setPadding(0, 0, 0, 0);
                        Toast.makeText(TaskAttendPager.this, R.string.task_attend_joined_success, Toast.LENGTH_SHORT).show();
                    }else{
                        handleErrorCode(code);
                    }
                }else{
                    Toast.makeText(TaskAttendPager.this, R.string.tast_attend_joined_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if(error != null){
                    if(error.networkResponse != null){
                        int errorCode = error.networkResponse.statusCode;
                        if(errorCode == 401 || errorCode == 403 ){
                            LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                        }
                    }
                }
            }
        };
        String url = AppConfig.getHost() + "survey/applysystem/learner/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
    }

    /**
     * Refreshes the other screens first, whichever code arrived; 40800 only shows a toast, while
     * 40801 and 40802 also lock the button in the rejected state with different status texts.
     */
    protected void handleErrorCode(int code){
        refreshTaskList();
        if(40800 == code){
            Toast.makeText(TaskAttendPager.this, R.string.task_attend_not_found, Toast.LENGTH_SHORT).show();
        }else if(40801 == code){
            attendBtn.setText(R.string.task_attend_rejected);
            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
            attendBtn.setClickable(false);
            attendBtn.setPadding(0, 0, 0, 0);
            attendStatus.setText(R.string.task_attend_over_num);
            Toast.makeText(TaskAttendPager.this, R.string.task_attend_over_num, Toast.LENGTH_SHORT).show();
            // The withdraw button is disabled rather than hidden here, unlike the other paths that
            // set View.GONE.
            withDraw.setEnabled(false);
        }else if(40802 == code){
            attendBtn.setText(R.string.task_attend_rejected);
            attendBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.sign_finish);
            attendBtn.setClickable(false);
            attendBtn.setPadding(0, 0, 0, 0);
            // This code leaves the withdraw button as it was.
            attendStatus.setText(R.string.task_attend_has_record);
            Toast.makeText(TaskAttendPager.this, R.string.task_attend_has_record, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the entry details once per screen creation; rendering happens through the handler
     * rather than directly in the response callback.
     */
    private void initData(){
        if(mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Trace.i(TAG, "task attend init data == "+response);
                mDialog.dismiss();
                if(response != null){
                    // The response is kept in allData because attendTask later reads "is_audit"
                    // from it.
                    allData = response;
                    if(allData != null){
                        handler.sendEmptyMessage(INIT_DATA);
                    }else{
                        showToast(R.string.get_data_fail);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if(error != null){
                    if(error.networkResponse != null){
                        int errorCode = error.networkResponse.statusCode;
                        if(errorCode == 401 || errorCode == 403 ){
                            LogicUtils.getInstance().showAlertAfterTokenExpired(TaskAttendPager.this);
                        }
                    }
                }
            }
        };
        // The entry id is placed in the path, so a null apply_system_id becomes part of the URL as
        // text.
        String url = AppConfig.getHost() + "survey/learner/applysystem/"+apply_id+"/";
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    /**
     * Uses the context stored in initUI, so it must not be called before initUI runs.
     */
    protected void showToast(int id){
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }
}
