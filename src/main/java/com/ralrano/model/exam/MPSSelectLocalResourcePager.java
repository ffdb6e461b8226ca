/*
 * Lists every video file found under external storage and returns the one the user taps. onCreate
 * runs the recursive scan into mFiles first, then builds a parallel list of names for the
 * ListView, so a row's position is also its index in mFiles. A tap puts that bean into the result
 * under "video" and closes the screen; the back button closes it with no result.
 */
package com.ralrano.model.exam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrano.app.BaseActivity;
import com.ralrano.modules.SDCardChildBean;
import com.ralrano.phone.crtc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从SD卡选择本地视频，返回所选文件（video，SDCardChildBean）
 */
public class MPSSelectLocalResourcePager extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Compared against the lowercased file name, so "CLIP.MP4" matches ".mp4".
	 */
	private static final String[] VIDEO_SUFFIXES = {".mp4", ".3gp", ".mov", ".avi", ".mkv"};
	private List<SDCardChildBean> mFiles = new ArrayList<SDCardChildBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_local_resource_pager);
		// The whole tree is scanned before the adapter exists, so the names list and mFiles end up
		// in the same order.
		findVideos(Environment.getExternalStorageDirectory());
		List<String> names = new ArrayList<String>();
		for (SDCardChildBean bean : mFiles) {
			names.add(bean.getName());
		}
		ListView list = (ListView) findViewById(R.id.local_resource_lv);
		list.setEmptyView(findViewById(R.id.local_resource_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		findViewById(R.id.local_resource_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void findVideos(File dir) {
		// listFiles gives null for a directory it cannot read; a null root also stops here,
		// leaving mFiles empty and the empty view shown.
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				findVideos(f);
			} else {
				for (String suffix : VIDEO_SUFFIXES) {
					if (f.getName().toLowerCase().endsWith(suffix)) {
						mFiles.add(new SDCardChildBean(f.getName(), f.getAbsolutePath()));
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mFiles directly, which holds because the names were copied from it in
		// the same order.
		setResult(RESULT_OK, new Intent().putExtra("video", mFiles.get(position)));
		finish();
	}
}
