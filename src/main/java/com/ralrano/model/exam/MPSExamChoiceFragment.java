/*
 * Shows one exam or survey question (single choice, multiple choice, judge or sort) as a ListView.
 * A header row holds the title, the question images and the sort-answer strip, and each option
 * gets its own row. onCreate parses the "question" argument into mQuestionEntity, merges any saved
 * survey answers, inflates the root layout and calls initData to build every view before
 * onCreateView is reached. Option taps change the checked flags on mQuestionEntity's option list
 * and report the done state through notifyAnswerStatusChanged. getAnswerObject later reads those
 * same flags and sort data to build the submission JSON. mType selects an answering mode or a
 * read-only review mode.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrano.adapters.TestOptionPicsAdapter;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.model.exam.MPSExamAndSurveyPager.ExamFilter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.OptionEntity;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is the listener for answer changes and calls getQuestionHasDo and
 * getAnswerObject on each page. All state lives in mQuestionEntity, which is shared by the header,
 * the adapter and the submission builder.
 */
public class MPSExamChoiceFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = MPSExamChoiceFragment.class.getSimpleName();
    private Activity mContent;
    private LinearLayout mRootLayout;
    private QuestionEntity mQuestionEntity;
    private JSONObject mJsonObject;
    private JSONObject surveyAnswerObject;
    private ListView mListView;
    private TextView mTitle;
    private GridView mTitleGridView;
    private ExamSingleAdapter mAdapter;
    /**
     * Stays null when the activity is not the expected type; notifyAnswerStatusChanged checks for
     * null before each call.
     */
    private ExamOrSurveyActionListener mListener;
    /**
     * One of the ExamFilter.Type values. EXAM and SURVEY accept input; EXAM_CHECK_ANSWER and
     * SURVEY_CHECK_ANSWER show stored answers, and option taps are ignored in those two modes.
     */
    private int mType;
    /**
     * Only used in exam review, to decide whether the correct answer text is shown under a wrong
     * answer.
     */
    private boolean mIsShowAnswer;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private RelativeLayout mSortAnswerlayout;
    private TextView mSortAnswer;
    private Button mSortClear;
    /**
     * Created again on each image tap from ExamOrSurveyOpenMedia.getInstance, using the shared
     * dialog and request helper.
     */
    private ExamOrSurveyOpenMedia mMediaOpener;

    @Override
    public void onAttach(Activity activity) {
        try {
            // In the CRTC package the activity is accepted only when it is an MPSCRTCExamPager.
            // Otherwise any ExamOrSurveyActionListener is accepted. If neither test matches, no
            // listener is set.
            if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
                if (activity != null && activity instanceof MPSCRTCExamPager)
                    mListener = (MPSCRTCExamPager) activity;
            }else {
                if (activity != null && activity instanceof ExamOrSurveyActionListener) {
                    mListener = (ExamOrSurveyActionListener) activity;
                }
            }
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement ExamOrSurveyActionListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = getActivity();
        // Expected arguments are "question" (question JSON text), "type" (mode), "isShowAnswer"
        // and, in survey review, "survey_answer" (saved answer JSON text).
        Bundle args = getArguments();
        if (args != null) {
            String jsonString = args.getString("question");
            mType = args.getInt("type");
            mIsShowAnswer = args.getBoolean("isShowAnswer");
            // Any parse failure is swallowed here, so the fields parsed before the failure keep
            // their values.
            try {
                mJsonObject = new JSONObject(jsonString);
                mQuestionEntity = GeneralTools.getJsontoQuestionEntity(mJsonObject);
                if (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
                    String answerString = args.getString("survey_answer");
                    // A survey being reviewed with no saved answer is marked as not done, so no
                    // option is pre-selected.
                    if (!TextUtils.isEmpty(answerString)) {
                        surveyAnswerObject = new JSONObject(answerString);
                        putSurveyAnswerToQuestion();
                    } else {
                        mQuestionEntity.setIfHasDo(false);
                    }
                }
            } catch (Exception e) {
            }
        }
        // The root is inflated without a parent and kept for the fragment's lifetime, so initData
        // can fill it in onCreate before any view is requested.
        if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
            mRootLayout = (LinearLayout) LayoutInflater.from(mContent).inflate(R.layout.v4_exam_single_fragment_crtc, null);
        }else {
            mRootLayout = (LinearLayout) LayoutInflater.from(mContent).inflate(R.layout.v4_exam_single_fragment, null);
        }
        initData();
    }

    /**
     * Copies the saved survey answer for this question into mQuestionEntity. Only entries whose
     * "question_id" equals this question's ID are applied. "order" is 1-based: order 2 checks and
     * marks option index 1. Order 0 or a missing order checks nothing.
     */
    private void putSurveyAnswerToQuestion() {
        JSONArray answerJsonList = surveyAnswerObject.optJSONArray("answers");
        // The question is flagged done as soon as a saved answer object exists, even when no entry
        // in it matches this question.
        mQuestionEntity.setIfHasDo(true);
        for (int j = 0; j < answerJsonList.length(); j++) {
            JSONObject answerJson = answerJsonList.optJSONObject(j);
            String jsonId = answerJson.optString("question_id");
            int order = answerJson.optInt("order");
            if (mQuestionEntity.get_QuesitonID().equals(jsonId)) {
                String answerStr = answerJson.optString("answers");
                if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT) {
                    // For sort questions the raw "answers" string is kept; initData shows it in
                    // the sort strip in survey review.
                    mQuestionEntity.setSortAnswer(answerStr);
                }
                if (order > 0) {
                    mQuestionEntity.getOptions().get(order - 1).setChecked(true);
                    mQuestionEntity.getOptions().get(order - 1).set_correctOrder(true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same mRootLayout instance is returned each time the view is recreated. It must be
        // detached from its old parent first, because a View with a parent cannot be added to
        // another one.
        ViewGroup group = (ViewGroup) mRootLayout.getParent();
        if (group != null)
            group.removeView(mRootLayout);
        return mRootLayout;
    }

    private void initData() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // The wait dialog is shared with the media opener. Cancelling it cancels the pending
        // requests of mRequestHelper.
        mDialog = new MPSWaitDialog(mContent, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mListView = (ListView) mRootLayout.findViewById(R.id.exam_single_lv);
        View headView = LayoutInflater.from(mContent).inflate(R.layout.v4_exam_single_head, null);
        mTitle = (TextView) headView.findViewById(R.id.topic_content);
        mTitleGridView = (GridView) headView.findViewById(R.id.topic_imgs);
        mSortAnswerlayout = (RelativeLayout) headView.findViewById(R.id.sort_layout);
        mSortAnswer = (TextView) headView.findViewById(R.id.sort_text);
        mSortClear = (Button) headView.findViewById(R.id.sort_clear);
        mSortClear.setOnClickListener(this);
        // Sort questions show the answer strip while answering. The clear button stays hidden
        // until the first option is picked. Exam review sets this strip up itself further down.
        if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT && mType != ExamFilter.Type.EXAM_CHECK_ANSWER) {
            mSortAnswerlayout.setVisibility(View.VISIBLE);
            mSortClear.setVisibility(View.INVISIBLE);
        }
        String title = "";
        // In exam modes the title is the type label, the question text and the score formatted
        // through the answer_single string. In survey modes no score is added.
        if (mType != ExamFilter.Type.SURVEY && mType != ExamFilter.Type.SURVEY_CHECK_ANSWER) {
            if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SINGLE_CHOICE) {
                title = mContent.getString(ralrano.core.R.string.answer_single_other) + " " + mQuestionEntity.get_Title() + String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score());
            } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.MULTIPLE_CHOICE) {
                title = mContent.getString(ralrano.core.R.string.answer_multiply_other) + " " + mQuestionEntity.get_Title() + String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score());
            } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.JUDGE) {
                title = mContent.getString(ralrano.core.R.string.answer_judge_other) + " " + mQuestionEntity.get_Title() + String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score());
            } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT) {
                // Unlike the other branches, the sort label here is joined to the title without a
                // space.
                title = mContent.getString(ralrano.core.R.string.answer_sort_other) + mQuestionEntity.get_Title() + String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score());
            }
            mTitle.setText(title);
        } else {
            if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SINGLE_CHOICE) {
                title = mContent.getString(ralrano.core.R.string.answer_single_other) + " " + mQuestionEntity.get_Title();
            } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.MULTIPLE_CHOICE) {
                title = mContent.getString(ralrano.core.R.string.answer_multiply_other) + " " + mQuestionEntity.get_Title();
            } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.JUDGE) {
                title = mContent.getString(ralrano.core.R.string.answer_judge_other) + " " + mQuestionEntity.get_Title();
            } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT) {
                title = mContent.getString(ralrano.core.R.string.answer_sort_other) + " " + mQuestionEntity.get_Title();
            }

            // In the CRTC package, required survey questions end with " *". Only the final
            // character (the asterisk) is coloured red, covering the range length-1 to length.
            if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {

                boolean isOptional = mQuestionEntity.isOptional();
                if (isOptional) {
                    mTitle.setText(title);
                }else {
                    // mark required questions with a red asterisk
                    title = title + " *";
                    SpannableString ss = new SpannableString(title);
                    ss.setSpan(new ForegroundColorSpan(Color.RED), title.length() - 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTitle.setText(ss);
                }
            }else {
                mTitle.setText(title);
            }
        }
        // The header and the optional review footer are added before setAdapter is called at the
        // end of this method.
        mListView.addHeaderView(headView);
        try {
            // Exam review compares the stored "my_answer" string with "answer". Equal strings show
            // the right icon and hide the correct-answer line; otherwise the error icon is shown,
            // and the correct answer is shown only when mIsShowAnswer is set.
            if (mType == ExamFilter.Type.EXAM_CHECK_ANSWER) {
                View answerView = LayoutInflater.from(mContent).inflate(R.layout.exam_answer_foot, null);
                TextView answerTv = (TextView) answerView.findViewById(R.id.exam_answer_tv);
                TextView rightAnswerTv = (TextView) answerView.findViewById(R.id.exam_right_answer_tv);
                ImageView answerIcon = (ImageView) answerView.findViewById(R.id.exam_answer_img);
                mListView.addFooterView(answerView);

                String myAnswer = mJsonObject.optString("my_answer");
                String rightAnswer = mJsonObject.optString("answer");
                if (myAnswer.equals(rightAnswer)) {
                    answerIcon.setImageResource(R.drawable.ic_v4_exam_answer_right);
                    answerTv.setTextColor(Color.parseColor("#1ca7c6"));
                    answerTv.setText(ralrano.core.R.string.exam_do_right_answer);
                    rightAnswerTv.setVisibility(View.INVISIBLE);
                } else {
                    answerIcon.setImageResource(R.drawable.ic_v4_exam_answer_error);
                    answerTv.setTextColor(Color.parseColor("#E70834"));
                    answerTv.setText(ralrano.core.R.string.exam_do_error_answer);
                    rightAnswerTv.setText(getString(ralrano.core.R.string.exam_the_right_answer) + rightAnswer);
                    if (mIsShowAnswer)
                        rightAnswerTv.setVisibility(View.VISIBLE);
                    else
                        rightAnswerTv.setVisibility(View.INVISIBLE);
                }

                // A sort answer is shown as text in the strip with the clear button removed. All
                // option checks are reset so that no earlier selection carries over into the
                // option rows.
                if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT) {
                    mSortAnswerlayout.setVisibility(View.VISIBLE);
                    mSortAnswer.setText(myAnswer);
                    mSortClear.setVisibility(View.GONE);
                    for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
                        mQuestionEntity.getOptions().get(i).setChecked(false);
                    }
                } else {
                    // "my_answer_orders" holds 1-based option orders. For example, [1, 3] checks
                    // the options whose order is 0 and 2 and unchecks all others. If the array is
                    // absent, the exception is printed and the checked flags are left as they
                    // were.
                    JSONArray answerOrders = mJsonObject.optJSONArray("my_answer_orders");
                    try {
                        for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
                            boolean isChose = false;
                            for (int j = 0; j < answerOrders.length(); j++) {
                                if (mQuestionEntity.getOptions().get(i).get_OptionOrder() + 1 == answerOrders.getInt(j)) {
                                    isChose = true;
                                }
                            }
                            mQuestionEntity.getOptions().get(i).setChecked(isChose);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (mType == ExamFilter.Type.SURVEY_CHECK_ANSWER) {
                mSortAnswerlayout.setVisibility(View.VISIBLE);
                mSortAnswer.setText(mQuestionEntity.getSortAnswer());
                mSortClear.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        // The image grid in the header is only given an adapter when the question has at least one
        // image. Each tap opens that image's media through a newly obtained opener.
        List<QuestionEntity.QuestionImage> questionImages = mQuestionEntity.getQuestionImages();
        if (questionImages != null && questionImages.size() > 0) {
            TestTopicAdapter adapter = new TestTopicAdapter(mContent, questionImages);
            mTitleGridView.setAdapter(adapter);
            mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    QuestionEntity.QuestionImage entity = (QuestionEntity.QuestionImage) parent.getItemAtPosition(position);
                    mMediaOpener = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
                    mMediaOpener.openMedia(entity.getImageCategory(), entity.getImageID(), entity.getImageUrl());
                }
            });
        }
        // The adapter is given the same option list object that the click handlers and
        // getAnswerObject use, so a change to a checked flag is seen by all of them.
        mAdapter = new ExamSingleAdapter(mContent, mQuestionEntity.getOptions());
        mListView.setAdapter(mAdapter);
    }

    /**
     * Tells the host whether this page counts as answered. For CRTC surveys, optional questions
     * and a missing entity count as answered, so only required questions can block progress. In
     * every other case a missing entity counts as unanswered.
     */
    public boolean getQuestionHasDo() {
        if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE) && mType == ExamFilter.Type.SURVEY) {
            if (mQuestionEntity == null) {
                return true;
            }else {
                boolean isOptional = mQuestionEntity.isOptional();
                if (isOptional) {
                    return true;
                }else {
                    return mQuestionEntity.isIfHasDo();
                }
            }
        }else {
            if (mQuestionEntity == null)
                return false;
        }
        return mQuestionEntity.isIfHasDo();
    }

    /**
     * Always records the done flag on the entity. The listener is told only in SURVEY mode, or in
     * SURVEY and EXAM mode for the HOMEINNS package, so it can refresh its progress.
     */
    private void notifyAnswerStatusChanged(boolean done) {
        mQuestionEntity.setIfHasDo(done);
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            if ((mType == ExamFilter.Type.SURVEY
                    || mType == ExamFilter.Type.EXAM)
                    && mListener != null) {
                mListener.questionAnswerChanged();
            }
        } else {
            if (mType == ExamFilter.Type.SURVEY && mListener != null) {
                mListener.questionAnswerChanged();
            }
        }
    }

    /**
     * Builds this question's submission as {"question": id, ...}. When onCreate has not yet filled
     * mQuestionEntity, the entity is parsed from the given JSON instead, so a page that was never
     * shown still gives a result. In review modes, non-sort questions produce only the "question"
     * key.
     */
    public JSONObject getAnswerObject(JSONObject jsonObject) {
        JSONObject object = new JSONObject();
        try {
            if (mQuestionEntity == null)
                mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
            object.put("question", mQuestionEntity.get_QuesitonID());
            if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT) {
                // Sort questions send the picked option IDs in pick order under "answers", taken
                // from the entity's sort list.
                object.put("answers", mQuestionEntity.getSortList());
            } else {
                JSONArray orderJsonArray = new JSONArray();
                // Exams send the IDs of the checked options under "ids". Surveys send 1-based
                // orders under "orders": checked orders 0 and 2 give [1, 3]. In both cases
                // "answers" is an empty string, and an empty selection is sent as [""] rather than
                // [].
                if (mType == ExamFilter.Type.EXAM) {
                    for (OptionEntity optionEntity : mQuestionEntity.getOptions()) {
                        if (optionEntity.isChecked()) {
                            orderJsonArray.put(optionEntity.getOptionID());
                        }
                    }
                    object.put("answers", "");
                    if (orderJsonArray.length() == 0)
                        orderJsonArray.put("");
                    object.put("ids", orderJsonArray);
                } else if (mType == ExamFilter.Type.SURVEY) {
                    for (OptionEntity optionEntity : mQuestionEntity.getOptions()) {
                        if (optionEntity.isChecked()) {
                            orderJsonArray.put(optionEntity.get_OptionOrder() + 1);
                        }
                    }
                    object.put("answers", "");
                    if (orderJsonArray.length() == 0)
                        orderJsonArray.put("");
                    object.put("orders", orderJsonArray);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped.
        if (GKUtils.isFastDoubleClick())
            return;
        // Clearing a sort answer empties the strip, the sort list and its text, and hides the
        // button. It then marks the question not done and unchecks every option so each one can be
        // picked again.
        if (v == mSortClear) {
            mSortAnswer.setText("");
            mQuestionEntity.clearSortList();
            mQuestionEntity.setSortListText("");
            mSortClear.setVisibility(View.INVISIBLE);
            notifyAnswerStatusChanged(false);
            for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
                mQuestionEntity.getOptions().get(i).setChecked(false);
            }
        }
    }

    /**
     * Caches the row's child views on the row through setTag, so a recycled row needs no further
     * findViewById calls.
     */
    private class ViewHolder {
        TextView content;
        TextView answer_icon;
        LinearLayout item_ll;
        LinearLayout answer_bg;
        GridView answerSinglePics;
    }

    public class ExamSingleAdapter extends ArrayAdapter<OptionEntity> {

        public ExamSingleAdapter(Context context, ArrayList<OptionEntity> options) {
            super(context, 0, options);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContent, R.layout.answer_selection_cell, null);
                viewHolder.content = (TextView) convertView.findViewById(R.id.answer_content);
                viewHolder.answer_icon = (TextView) convertView.findViewById(R.id.answer_icon);
                viewHolder.answerSinglePics = (GridView) convertView.findViewById(R.id.answer_pics);
                viewHolder.answer_bg = (LinearLayout) convertView.findViewById(R.id.answer_bg);
                viewHolder.item_ll = (LinearLayout) convertView.findViewById(R.id.answer_bg_ll);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.content.setText(mQuestionEntity.getOptions().get(position).get_OptionValue());
            // option order 0 is shown as 'A', 1 as 'B', ...
            viewHolder.answer_icon.setText((char) (mQuestionEntity.getOptions().get(position).get_OptionOrder() + 65) + "");
            // Checked options are highlighted only for non-sort questions. Sort picks are shown in
            // the header strip instead of on the rows.
            if (mQuestionEntity.getOptions().get(position).isChecked() && mQuestionEntity.get_Type() != ExamFilter.QuestionType.SORT) {
                viewHolder.answer_bg.setBackgroundColor(mContent.getResources().getColor(R.color.test_light_blue));
                viewHolder.answer_icon.setBackgroundResource(R.drawable.exam_icon_bg);
            } else {
                viewHolder.answer_bg.setBackgroundColor(mContent.getResources().getColor(com.zf.myzxing.R.color.white));
                viewHolder.answer_icon.setBackgroundResource(R.drawable.exam_icon_unbg);
            }
            // The listener is bound again on every bind because it captures this row's position,
            // and recycled rows move between positions.
            viewHolder.answer_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GKUtils.isFastDoubleClick())
                        return;
                    if (mType == ExamFilter.Type.EXAM_CHECK_ANSWER || mType == ExamFilter.Type.SURVEY_CHECK_ANSWER)
                        return;

                    // In a sort question each option can be picked once. Later taps on it are
                    // ignored until the clear button resets the picks. Each new pick adds the
                    // option ID to the sort list and its letter to the sort text, then shows the
                    // clear button.
                    if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.SORT) {
                        notifyAnswerStatusChanged(true);
                        if (!mQuestionEntity.getOptions().get(position).isChecked()) {
                            mQuestionEntity.getOptions().get(position).setChecked(true);
                            mSortAnswerlayout.setVisibility(View.VISIBLE);
                            mSortClear.setVisibility(View.VISIBLE);
                            mQuestionEntity.setSortList(mQuestionEntity.getOptions().get(position).getOptionID());
                            mQuestionEntity.setSortListText((char) (mQuestionEntity.getOptions().get(position).get_OptionOrder() + 65) + "");
                            mSortAnswer.setText(mQuestionEntity.getSortListText());
                        }
                    } else if (mQuestionEntity.get_Type() == ExamFilter.QuestionType.MULTIPLE_CHOICE) {
                        // Multiple choice toggles the tapped option. After an uncheck, the
                        // question stays done only if some other option is still checked. For
                        // example, with A and C checked, unchecking C leaves it done, and
                        // unchecking A afterwards makes it not done.
                        if (mQuestionEntity.getOptions().get(position).isChecked()) {
                            mQuestionEntity.getOptions().get(position).setChecked(false);
                            boolean isOtherCheck = false;
                            for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
                                if (mQuestionEntity.getOptions().get(i).isChecked()) {
                                    isOtherCheck = true;
                                }
                            }
                            notifyAnswerStatusChanged(isOtherCheck);
                        } else {
                            mQuestionEntity.getOptions().get(position).setChecked(true);
                            notifyAnswerStatusChanged(true);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // Single choice and judge questions check only the tapped option and
                        // uncheck all others. The done notice fires once, for the tapped option.
                        for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
                            if (i == position) {
                                mQuestionEntity.getOptions().get(i).setChecked(true);
                                notifyAnswerStatusChanged(true);
                            } else {
                                mQuestionEntity.getOptions().get(i).setChecked(false);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Rows with option images show the picture grid, and rows without images hide it.
            // Because rows are recycled, both branches must set the visibility. The inner click's
            // position is the image index, not the option row.
            List<OptionEntity.ImageUrl> images = mQuestionEntity.getOptions().get(position).getImageUrls();
            if (images != null && images.size() > 0) {
                viewHolder.item_ll.setVisibility(View.VISIBLE);
                final TestOptionPicsAdapter picsSingleAdapter = new TestOptionPicsAdapter(mContent, images);
                viewHolder.answerSinglePics.setAdapter(picsSingleAdapter);
                viewHolder.answerSinglePics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        OptionEntity.ImageUrl entity = (OptionEntity.ImageUrl) parent.getItemAtPosition(position);
                        mMediaOpener = ExamOrSurveyOpenMedia.getInstance(mContent, mDialog, mRequestHelper);
                        mMediaOpener.openMedia(entity.getImageCategory(), entity.getImageID(), entity.getImageUrl());
                    }
                });
            } else {
                viewHolder.item_ll.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
