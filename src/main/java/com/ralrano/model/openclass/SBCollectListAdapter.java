/*
 * List adapter for collected courses that shows each course's title and teacher. In edit mode
 * every row also shows a checkbox set from the item's checked flag. The overloaded
 * notifyDataSetChanged switches the edit flag and redraws all rows.
 */
package com.ralrano.model.openclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrano.modules.SBCollectEntity;
import com.ralrano.phone.crtc.R;

import java.util.List;

/**
 * 收藏课程列表；编辑状态下每行显示选中框
 */
public class SBCollectListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<SBCollectEntity.CollectResults> mList;
    /**
     * False until notifyDataSetChanged(true) is called; it applies to every row at once.
     */
    private boolean mIsEdit;

    public SBCollectListAdapter(Context context, List<SBCollectEntity.CollectResults> list) {
        mContext = context;
        mList = list;
    }

    public void notifyDataSetChanged(boolean isEdit) {
        mIsEdit = isEdit;
        // The flag is stored before notifying so the redraw already uses the new mode.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows have no holder, so the child views are looked up again on every bind.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sb_collect_list_item, parent, false);
        }
        SBCollectEntity.CollectResults item = mList.get(position);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.sb_item_check);
        check.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
        // The checked state is set on every bind, visible or not, so a recycled row never keeps
        // another item's tick.
        check.setChecked(item.getIsCheck());
        ((TextView) convertView.findViewById(R.id.sb_item_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.sb_item_teacher)).setText(item.getTeacher());
        return convertView;
    }
}
