/*
 * Shows a collected course's title, teacher and description from a JSON string passed as the
 * "data" extra, with a back button that closes the screen using a custom exit animation.
 */
package com.ralrano.model.openclass;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏课程的详情：由列表传来的课程JSON(data)显示标题、讲师、简介
 */
public class SBCourseDetailPager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sb_course_detail);
        try {
            // A malformed string is caught and logged, leaving the fields at their layout
            // defaults; a missing key shows as empty text because optString is used.
            JSONObject course = new JSONObject(getIntent().getStringExtra("data"));
            ((TextView) findViewById(R.id.sb_detail_title)).setText(course.optString("title"));
            ((TextView) findViewById(R.id.sb_detail_teacher)).setText(course.optString("teacher"));
            ((TextView) findViewById(R.id.sb_detail_desc)).setText(course.optString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.sb_detail_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Called after finish() so this exit animation replaces the default one.
                overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
            }
        });
    }
}
