/*
 * List adapter for news rows that recycles row views through a ViewHolder kept in each view's tag.
 * Each row shows the title, abstract, category label, date, browse count and cover, with a default
 * image when there is no cover URL. Entries with id 0 are blank placeholders: their browse count,
 * and their default cover when no URL is set, are hidden but keep their space.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.app.MPSApplication;
import com.ralrano.modules.NewsEntity;
import com.ralrano.phone.crtc.R;

import java.util.List;

/**
 * 新闻列表（全部新闻和分类新闻共用）
 */
public class NewsListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference; callers change this list and then notify the adapter.
     */
    private List<NewsEntity> mDatas;

    public NewsListAdapter(Context context, List<NewsEntity> datas) {
        this.mContext = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public NewsEntity getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay the same when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in; otherwise its holder comes
        // back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_news_list_item, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.news_item_cover);
            holder.title = (TextView) convertView.findViewById(R.id.news_item_title);
            holder.abstractText = (TextView) convertView.findViewById(R.id.news_item_abstract);
            holder.label = (TextView) convertView.findViewById(R.id.news_item_label);
            holder.time = (TextView) convertView.findViewById(R.id.news_item_time);
            holder.browseCount = (TextView) convertView.findViewById(R.id.news_item_browse_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 空白占位条目（无id）只占一行，不显示内容
        NewsEntity entity = getItem(position);
        boolean blank = entity.getId() == 0;
        holder.title.setText(entity.getName());
        holder.abstractText.setText(entity.getNewsAbstract());
        holder.label.setText(entity.getCategoryName());
        String time = entity.getCreateTime();
        // Keeps the first 10 characters, so a "yyyy-MM-dd HH:mm:ss" timestamp becomes
        // "yyyy-MM-dd"; null or shorter strings are shown unchanged.
        holder.time.setText(time != null && time.length() > 10 ? time.substring(0, 10) : time);
        holder.browseCount.setText(blank ? "" : String.valueOf(entity.getBrowseCount()));
        // INVISIBLE rather than GONE keeps a placeholder row the same height as a real one.
        holder.browseCount.setVisibility(blank ? View.INVISIBLE : View.VISIBLE);
        if (TextUtils.isEmpty(entity.getBigCover())) {
            // Visibility and image are set on every bind because a recycled view keeps the
            // previous row's state.
            holder.cover.setVisibility(blank ? View.INVISIBLE : View.VISIBLE);
            holder.cover.setImageResource(R.drawable.ic_v4_news_default_cover);
        } else {
            // Forced visible because the recycled view may have been hidden by a placeholder row.
            holder.cover.setVisibility(View.VISIBLE);
            MPSApplication.getImageLoader().displayImage(entity.getBigCover(), holder.cover);
        }
        return convertView;
    }

    /**
     * Caches the child views of one row so getView can skip findViewById on recycled rows.
     */
    private static class ViewHolder {
        ImageView cover;
        TextView title;
        TextView abstractText;
        TextView label;
        TextView time;
        TextView browseCount;
    }
}
