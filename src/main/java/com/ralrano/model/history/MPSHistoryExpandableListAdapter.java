/*
 * Feeds an ExpandableListView of study records from a list of JSON objects, each group being one
 * record and its "content" array the child tasks. Counts, items and views all read through
 * children(), so a record without "content" simply has no children. Every row is tagged with its
 * group and child position, with -1 marking a group row. Child rows get their own click listener,
 * built from the whole group object, the child index and the shared request helper.
 */
package com.ralrano.model.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 学习记录列表：组为一条记录（计划），子项为其下的任务项。
 * 每行都带tag_group/tag_child（组行的tag_child为-1），子项点击交给HistoryItemClickListener。
 */
public class MPSHistoryExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private List<JSONObject> mGroups;
	private VolleyRequestHelper mRequestHelper;

	public MPSHistoryExpandableListAdapter(Context context, List<JSONObject> groups, VolleyRequestHelper requestHelper) {
		this.mContext = context;
		this.mGroups = groups;
		this.mRequestHelper = requestHelper;
	}

	/**
	 * Falls back to an empty array, so a record missing "content" counts 0 children instead of
	 * failing.
	 */
	private JSONArray children(int groupPosition) {
		JSONArray content = mGroups.get(groupPosition).optJSONArray("content");
		return content == null ? new JSONArray() : content;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children(groupPosition).length();
	}

	@Override
	public JSONObject getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {
		// optJSONObject gives null when the entry at that index is not an object.
		return children(groupPosition).optJSONObject(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are not stable when the data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_history_group_item, parent, false);
		}
		JSONObject group = getGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.history_group_name)).setText(group.optString("name"));
		((TextView) convertView.findViewById(R.id.history_group_time)).setText(group.optBoolean("invalid")
				? mContext.getString(R.string.history_record_invalid) : group.optString("last_update_time"));
		convertView.setTag(R.id.tag_group, groupPosition);
		convertView.setTag(R.id.tag_child, -1);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_history_child_item, parent, false);
		}
		JSONObject child = getChild(groupPosition, childPosition);
		// The task's display name sits in the child's own nested "content" object; when that is
		// missing the name is blank.
		JSONObject content = child.optJSONObject("content");
		((TextView) convertView.findViewById(R.id.history_child_name)).setText(content == null ? "" : content.optString("name"));
		((TextView) convertView.findViewById(R.id.history_child_ratio)).setText(child.optInt("ratio") + "%");
		convertView.setTag(R.id.tag_group, groupPosition);
		convertView.setTag(R.id.tag_child, childPosition);
		// A new listener is set on every bind, so a recycled row always points at the record and
		// task it currently shows.
		convertView.setOnClickListener(new HistoryItemClickListener(mContext, getGroup(groupPosition), childPosition, mRequestHelper));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
