/*
 * Collects a question title, holds a description and a list of chosen subjects that are set from
 * outside, and posts all of them together as one JSON request. The host activity must implement
 * SendQuestionCallback. Through it, the fragment asks for the description page (1) or the subject
 * page (2) and reports cancel and completion. A TextWatcher caps the title at 50 units, with ASCII
 * counting as half, by deleting characters before the cursor. When the view is created, a subject
 * query decides whether the subject button is shown. A failed submit offers a retry with the same
 * parameters.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 让用户输入问题

/**
 * 第一个页面
 */
public class MPSSendQuestionFragment1 extends Fragment implements View.OnClickListener {
    public static final String TAG = MPSSendQuestionFragment1.class.getSimpleName();

    // 标题框的字数限制
    private final int MAX_TITLE_COUNT = 50;

    private EditText mInputEdit;
    private TextView mInputCountTips;
    private TextView mAddDesBtn;
    private TextView mAddMavenBtn;
    private ImageView mTitleLeftBtn;
    private TextView mTitleRightBtn;
    private InputMethodManager mInputManager;
    /**
     * Host activity, cast in onAttach. All navigation away from this page goes through it.
     */
    private SendQuestionCallback mSendCallback;

    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;

    /**
     * ASCII字符算半个字，其他字符算一个字
     */
    private long calculateLength(CharSequence c) {
        // Characters 1 to 126 add 0.5 each, and all others, including 0 and 127, add 1. The total
        // is floored, so "abc" gives 1 and "ab中" gives 2.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }

        // 使确定按钮的可行性跟随输入框的内容变化
        String content = mInputEdit.getText().toString().trim();
        // Side effect of every count: the confirm button is enabled only while the box holds
        // non-blank text. This text is read from the EditText itself, not from the argument.
        if (content != null && content.trim().length() > 0) {
            mTitleRightBtn.setEnabled(true);
        } else {
            mTitleRightBtn.setEnabled(false);
        }

        return (long) Math.floor(len);
    }

    private void calculateLeftCount() {
        // Shows how many units remain. For example, a count of 12 displays 50 - 12 = 38 through
        // the format string.
        mInputCountTips.setText(String.format(getString(R.string.mps_qa_send_input), MAX_TITLE_COUNT - calculateInputCount()));
    }

    private long calculateInputCount() {
        return calculateLength(mInputEdit.getText().toString());
    }

    /**
     * 用于处理字数限制
     */
    private TextWatcher TitleTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Selection bounds before trimming. With nothing selected, both equal the cursor
            // position.
            editStart = mInputEdit.getSelectionStart();
            editEnd = mInputEdit.getSelectionEnd();
            // The watcher detaches itself while it edits, because deleting from s would otherwise
            // call it again inside its own callback.
            mInputEdit.removeTextChangedListener(TitleTextWatcher);
            // Each pass deletes the character before the selection start, together with any
            // selected range, until the text fits or the cursor reaches the start. For example, if
            // a paste brings the count to 52 with the cursor at the end, two CJK characters or
            // four ASCII characters are removed from the end.
            while (calculateLength(s.toString()) > MAX_TITLE_COUNT && editStart > 0) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the cursor where the deletion stopped, and only then reattaches the watcher.
            mInputEdit.setSelection(editStart);
            mInputEdit.addTextChangedListener(TitleTextWatcher);
            calculateLeftCount();
        }
    };
    private String mDescription;
    /**
     * Chosen subject objects. Only their "id" values are sent when the question is submitted.
     */
    private List<JSONObject> mMavens = new ArrayList<JSONObject>();
    private String mKeyWords;// 用于将搜索关键字带过来，直接设置给
                             // mInputEdit

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement the callback fails at attach time with a message
            // naming the activity.
            mSendCallback = (SendQuestionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SendQuestionCallback");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The optional "keywords" argument fills the title box in initViews.
            mKeyWords = bundle.getString("keywords");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view.
        return inflater.inflate(com.ralrano.phone.crtc.R.layout.v4_send_question_frg1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        switchMavenVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the keyboard open each time the fragment resumes. showKeyboard returns early
        // until the views and the input manager exist.
        showKeyboard();
    }

    private void showKeyboard() {
        if (mInputEdit == null) {
            return;
        }

        if (mInputManager == null) {
            return;
        }

        mInputEdit.requestFocus();
        mInputManager.showSoftInput(mInputEdit, InputMethodManager.SHOW_FORCED);
    }

    private void hiddleKeyboard() {
        if (mInputEdit == null) {
            return;
        }

        if (mInputManager == null) {
            return;
        }

        mInputManager.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
    }

    protected void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // One wait dialog is reused for every submit. Cancelling it cancels the helper's pending
        // request.
        mDialog = new MPSWaitDialog(getActivity(), R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleLeftBtn = (ImageView) getView().findViewById(com.ralrano.phone.crtc.R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(com.ralrano.phone.crtc.R.id.titlebar_right_btn);
        mAddDesBtn = (TextView) getView().findViewById(com.ralrano.phone.crtc.R.id.add_description_btn);
        mAddMavenBtn = (TextView) getView().findViewById(com.ralrano.phone.crtc.R.id.add_maven_btn);
        mInputCountTips = (TextView) getView().findViewById(com.ralrano.phone.crtc.R.id.input_edit_count_tip);
        mInputEdit = (EditText) getView().findViewById(com.ralrano.phone.crtc.R.id.question_input_edit);

        // The keywords are set before the watcher is attached, so the filled-in text is not
        // trimmed. The tip is computed once at the end, which also sets the confirm button's
        // state.
        mInputEdit.setText(mKeyWords);
        mInputEdit.setLongClickable(false);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mAddDesBtn.setOnClickListener(this);
        mAddMavenBtn.setOnClickListener(this);

        mInputEdit.addTextChangedListener(TitleTextWatcher);
        // Places the cursor after any filled-in text.
        mInputEdit.setSelection(mInputEdit.length());
        calculateLeftCount();
    }

    /**
     * maven入口只有当后台返回了maven后，才显示。
     */
    private void switchMavenVisibility() {
        // A non-null response with a non-empty "results" array shows the subject button, and an
        // empty or missing array hides it. A null response leaves the button as it is.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() > 0) {
                        mAddMavenBtn.setVisibility(View.VISIBLE);
                    } else {
                        mAddMavenBtn.setVisibility(View.GONE);
                    }
                }

            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors other than 401 or 403 are ignored, so the button keeps the visibility
                // from the layout.
                if (error != null && error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    if (status == 401 || status == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String url = AppConfig.getHostV2() + "social/plane/subject/?count=20";
        // GET for up to 20 subjects, with a three-minute timeout.
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }

        if (v == mTitleLeftBtn) {
            if (getActivity() != null) {
                hiddleKeyboard();
                if (mSendCallback != null) {
                    mSendCallback.onSendCanceled();
                }
            }
        } else if (v == mTitleRightBtn) {
            hiddleKeyboard();

            // 在这个提问时直接提交所有信息
            Map<String, Object> params = new HashMap<String, Object>();
            // The title is trimmed. Content and subjects are added only when present, so with
            // neither chosen the body holds only the title. Subjects with ids 3 and 7 give
            // "subjects": [3,7]. An object without an "id" is sent as 0 by optInt.
            params.put("title", mInputEdit.getText().toString().trim());
            if (!GeneralTools.isEmpty(mDescription)) {
                params.put("content", mDescription);
            }
            JSONArray mavens = new JSONArray();
            if (mMavens != null && mMavens.size() > 0) {
                for (JSONObject object : mMavens) {
                    mavens.put(object.optInt("id"));
                }
            }
            if (mavens.length() > 0) {
                params.put("subjects", mavens);
            }
            submitQuestion(params);
        } else if (v == mAddDesBtn) {
            if (mSendCallback != null) {
                // Index 1 asks the host for the description page. Here the keyboard is left open,
                // unlike the subject page.
                mSendCallback.onFragmentSwitch(1);
            }
        } else if (v == mAddMavenBtn) {
            hiddleKeyboard();
            if (mSendCallback != null) {
                mSendCallback.onFragmentSwitch(2);
            }
        }
    }

    /**
     * Called from outside this fragment. A non-blank description switches the icon to its finished
     * state, and a blank one switches it back.
     */
    public void setDescriptionInfo(String description) {
        mDescription = description;
        if (description != null && description.trim().length() > 0) {
            mAddDesBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_send_question_des_finish);
        } else {
            mAddDesBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_send_question_des_normal);
        }
    }

    /**
     * Replaces the previous selection with the elements of the given list. The icon shows the
     * finished state only when at least one subject is chosen.
     */
    public void setMavenInfo(List<JSONObject> mavens) {
        if (mMavens == null) {
            mMavens = new ArrayList<JSONObject>();
        }
        mMavens.clear();
        mMavens.addAll(mavens);
        if ((mMavens == null) || (mMavens.size() == 0)) {
            mAddMavenBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_send_question_maven_normal);
        } else {
            mAddMavenBtn.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_send_question_maven_finish);

        }
    }

    /**
     * 提交问题
     */
    private void submitQuestion(final Map<String, Object> params) {
        // The dialog is shown before the request, and both listeners dismiss it first.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();

                if (response != null) {
                    // 40201: 输入有误
                    String code = response.optString("code");
                    // Code "40201" in the body shows an input-error dialog and keeps the user on
                    // the page. Any other body, or a null response, is treated as success.
                    if ("40201".equals(code)) {
                        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_general_title);
                        builder.setMessage(R.string.send_question_input_error2);
                        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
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

                if (error != null && error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    if (status == 401 || status == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                        return;
                    }
                }

                // Errors other than 401 or 403 open a retry dialog that submits the same params
                // map again.
                showDialogWhenSubmitFailed(params);
            }
        };

        String url = AppConfig.getHostV2() + "social/plane/";
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
    }

    /**
     * 成功的弹出框
     */
    private void showDialogWhenSubmitSuccessed() {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.mps_send_question_success);
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dlg) {
                dlg.dismiss();
                if (mSendCallback != null) {
                    // The host gets onSendCompleted only after the user confirms the success
                    // dialog.
                    mSendCallback.onSendCompleted();
                }
            }
        });
        builder.create().show();
    }

    // 提交失败后的对话框
    private void showDialogWhenSubmitFailed(final Map<String, Object> params) {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage(R.string.mps_send_question_failed);
        builder.setOnPositiveClickListener(R.string.mps_send_question_again, new MPSAlertInterface.PositiveClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                submitQuestion(params);
            }
        });
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        builder.create().show();
    }

    /**
     * Contract for the host activity. This fragment calls onFragmentSwitch with 1 for the
     * description page and 2 for the subject page, onSendCanceled from the title-bar left button,
     * and onSendCompleted after a successful submit is confirmed.
     */
    public interface SendQuestionCallback {
        public void onDescriptionChanged(String description);

        public void onMavenChanged(List<JSONObject> selectedMavens);

        public void onFragmentSwitch(int index);

        public void onSendCanceled();

        public void onSendCompleted();
    }
}
