/*
 * Shows one mobile task's name, description, the learner's answer and the last update time, taken
 * from a learn-record result passed as the "results" extra; nothing on the screen can be edited.
 */
package com.ralrano.model.mobiletask;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.phone.crtc.R;

/**
 * 移动任务详情：任务名称、说明和我的提交（从学习记录打开时只读）
 */
public class MPSMobileTaskDetailPager extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_mobile_task_detail);
		findViewById(R.id.mobile_task_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// When the extra is missing or its content list is empty, every field keeps its layout
		// default, including the time.
		LearnRecordEntity.Results results = (LearnRecordEntity.Results) getIntent().getSerializableExtra("results");
		if (results == null || results.content == null || results.content.isEmpty()) {
			return;
		}
		// Only the first content entry is shown; a null detail skips the three text fields but
		// still fills the time.
		LearnRecordEntity.Detail detail = results.content.get(0).content;
		if (detail != null) {
			((TextView) findViewById(R.id.mobile_task_name)).setText(detail.name);
			((TextView) findViewById(R.id.mobile_task_description)).setText(detail.description);
			((TextView) findViewById(R.id.mobile_task_answer)).setText(detail.answer);
		}
		((TextView) findViewById(R.id.mobile_task_time)).setText(results.last_update_time);
	}
}
