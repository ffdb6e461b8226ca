/*
 * Builds an exam or survey page from a JSON array of questions passed in the arguments. Each
 * question gets its own child fragment inside a generated container, and answers are collected
 * back from those children. onCreate parses the arguments and calls initData, which adds all the
 * children in one child-fragment transaction; onCreateView hands back the same root view each
 * time. Calling code then reads getAnswersObject for the answers and getQuestionsHasDo to check
 * that every question was done. Both walk mPagers, whose order matches mQuestions.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示试卷和测试题目
 * <p>
 * Fragment that stacks one child fragment per question in the "questions" JSON array, in array
 * order.
 */
public class MPSExamCRTCFragment extends Fragment {

    private LinearLayout mRootLayout;
    private Activity mContent;
    private JSONArray mQuestions = null;
    private int mType;
    private LinearLayout mFragmentContain;
    /**
     * Child fragments in question order; in getAnswersObject, index i here pairs with index i of
     * mQuestions.
     */
    private ArrayList<Fragment> mPagers = new ArrayList<Fragment>();
    /**
     * Base id for the per-question containers: question i gets id 100 + i, so the third question's
     * container is 102. This gives each replace call its own view.
     */
    private int mViewID = 100;
    private FragmentTransaction ft;
    private boolean mIsShowAnswer;
    private String mSurveyAnswer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = getActivity();
        Bundle bundle = getArguments();
        String json = "";
        if (bundle != null) {
            try {
                json = bundle.getString("questions");
                mQuestions = new JSONArray(json);
                mType = bundle.getInt("type");
                mIsShowAnswer = bundle.getBoolean("isShowAnswer");
                // survey_answer may be absent; initData forwards it only when it is non-empty.
                mSurveyAnswer = bundle.getString("survey_answer");
            } catch (Exception e) {
            }
        }
        // Inflated once, here rather than in onCreateView, so the children that initData adds stay
        // in the same root when the view is recreated.
        mRootLayout = (LinearLayout) LayoutInflater.from(mContent).inflate(R.layout.v4_exam_crtc_fragment, null);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is reused across onCreateView calls, so it must be detached from any earlier
        // parent before being returned. A view can have only one parent, so adding it again while
        // still attached would throw.
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }

    private void initData() {
        mFragmentContain = (LinearLayout) mRootLayout.findViewById(R.id.exam_contain_ll);
        ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < mQuestions.length(); i++) {
            JSONObject object = mQuestions.optJSONObject(i);
            int viewId = mViewID + i;
            Fragment frg = null;
            // The per-question type picks the child: 3 is an open answer, and 1, 2, 4 and 5 are
            // choice questions.
            int type = object.optInt("type");
            if (type == 1) {
                frg = new MPSExamChoiceFragment();
            } else if (type == 2) {
                frg = new MPSExamChoiceFragment();
            } else if (type == 3) {
                frg = new MPSExamOpenFragment();
            } else if (type == 4) {
                frg = new MPSExamChoiceFragment();
            } else if (type == 5) {
                frg = new MPSExamChoiceFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("question", object.toString());
            if (!TextUtils.isEmpty(mSurveyAnswer)) {
                bundle.putString("survey_answer", mSurveyAnswer);
            }
            // mType is the page's exam or survey type and is the same for every child, unlike the
            // per-question type read above.
            bundle.putInt("type", mType);
            bundle.putBoolean("isShowAnswer", mIsShowAnswer);
            frg.setArguments(bundle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout ll = new LinearLayout(mContent);
            ll.setLayoutParams(params);
            ll.setId(viewId);
            mFragmentContain.addView(ll);
            ft.replace(ll.getId(), frg);
            mPagers.add(frg);
        }
        // One commit for all children, made after every container is in the layout.
        ft.commit();
    }

    public JSONArray getAnswersObject() {
        JSONArray jsonArr = new JSONArray();
        // Any exception stops the loop, and the answers gathered so far are returned.
        try {
            for (int i = 0; i < mPagers.size(); i++) {
                Fragment fragment = mPagers.get(i);
                // Each child builds its answer from its own question object, fetched by the same
                // index.
                if (fragment instanceof MPSExamChoiceFragment) {
                    jsonArr.put(((MPSExamChoiceFragment)fragment).getAnswerObject(mQuestions.getJSONObject(i)));
                } else if (fragment instanceof MPSExamOpenFragment) {
                    jsonArr.put(((MPSExamOpenFragment)fragment).getAnswerObject(mQuestions.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArr;
    }

    /** 获取所有问题是否完成 */
    public boolean getQuestionsHasDo() {
        // With no questions there is nothing to submit, so an empty page counts as not done.
        if (mPagers.size() == 0) {
            return false;
        }
        for (Fragment fragment : mPagers) {
            // Defaults to true so that a child of any other kind never blocks completion. The
            // first unfinished question ends the check with false.
            boolean isHasDo = true;
            if (fragment instanceof MPSExamChoiceFragment) {
                isHasDo = ((MPSExamChoiceFragment)fragment).getQuestionHasDo();
            } else if (fragment instanceof MPSExamOpenFragment) {
                isHasDo = ((MPSExamOpenFragment)fragment).getQuestionHasDo();
            }
            if (!isHasDo) {
                return isHasDo;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs that the result reached this nested fragment level, then passes it to the default
        // handling.
        GeneralTools.dazhi("第二层回调");
        super.onActivityResult(requestCode, resultCode, data);
    }


}
