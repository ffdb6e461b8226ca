/*
 * Shows a category list, hidden at first, that the host opens and closes; the host owns the list
 * of JSON items, each read by "id" and "name". The view keeps the host's own list object, so the
 * host's changes show after notifyDataSetChanged. A tap records the item's id as selected, hides
 * the list and reports the id and name, and the adapter paints the selected row red and the others
 * dark grey.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import java.util.List;

/**
 * 分类下拉列表：标题栏下方展开/收起的分类项，点中一项后收起并回调分类id和名称。
 * 分类数据由宿主页面加载，宿主改动列表后调用notifyDataSetChanged。
 */
public class TaskCategoryView extends LinearLayout {

	public interface OnItemSelectedListener {
		void onItemSelected(String categoryId, String categoryName);
	}

	private List<JSONObject> mDatas;
	private OnItemSelectedListener mListener;
	private ListView mListView;
	private CategoryAdapter mAdapter;
	/**
	 * Compared with each item's id when colouring rows; starts as the first item's id, or null for
	 * an empty list, in which case no row is highlighted.
	 */
	private String mSelectedId;

	/**
	 * @param categoryUrl 分类接口地址（宿主自己请求，这里只保留）
	 */
	public TaskCategoryView(Context context, String categoryUrl, List<JSONObject> datas,
			VolleyRequestHelper requestHelper, OnItemSelectedListener listener) {
		super(context);
		mDatas = datas;
		mListener = listener;
		if (!datas.isEmpty()) {
			mSelectedId = datas.get(0).optString("id");
		}

		mListView = new ListView(context);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setVisibility(View.GONE);
		mAdapter = new CategoryAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the shared list directly, so a list changed without
				// notifying can hand the tap a different item than the one shown.
				JSONObject item = mDatas.get(position);
				mSelectedId = item.optString("id");
				setListviewGone();
				if (mListener != null) {
					// Reported after hiding, so the listener finds the list already closed.
					mListener.onItemSelected(mSelectedId, item.optString("name"));
				}
			}
		});
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/** 展开时收起，收起时展开 */
	public void getViewShowOrMiss() {
		if (mListView.getVisibility() == View.VISIBLE) {
			setListviewGone();
		} else {
			setListViewShow();
		}
	}

	public void setListViewShow() {
		mListView.setVisibility(View.VISIBLE);
	}

	public void setListviewGone() {
		mListView.setVisibility(View.GONE);
	}

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain TextViews made here, so a recycled view casts back safely; padding is
			// 12 dp in pixels, 36 at density 3.
			TextView text = (TextView) convertView;
			if (text == null) {
				text = new TextView(getContext());
				int pad = (int) (12 * getResources().getDisplayMetrics().density);
				text.setPadding(pad, pad, pad, pad);
				text.setGravity(Gravity.CENTER);
				text.setTextSize(15);
			}
			JSONObject item = mDatas.get(position);
			text.setText(item.optString("name"));
			// An item without an id reads as empty text and matches no selection.
			text.setTextColor(item.optString("id").equals(mSelectedId) ? 0xFFD9251C : 0xFF333333);
			return text;
		}
	}
}
