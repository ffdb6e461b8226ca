/*
 * Pager adapter for the news banner. Each page is a full-size ImageView showing one headline's big
 * cover, or a default image when the cover URL is empty, and tapping it passes that entity to the
 * listener. The adapter reads the caller's list directly, so the caller changes that list and
 * calls notifyDataSetChanged to refresh.
 */
package com.ralrano.model.news;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrano.app.MPSApplication;
import com.ralrano.modules.NewsEntity;
import com.ralrano.phone.crtc.R;

import java.util.List;

/**
 * 新闻轮播图，每页显示一条头条的封面
 */
public class NewsHeaderAdapter extends PagerAdapter {

    public interface OnHeadItemClickListener {
        void onHeadItemClick(NewsEntity entity);
    }

    private Context mContext;
    /**
     * Held by reference, so getCount always reads the list's current size.
     */
    private List<NewsEntity> mDatas;
    private OnHeadItemClickListener mListener;

    public NewsHeaderAdapter(Context context, List<NewsEntity> datas, OnHeadItemClickListener listener) {
        this.mContext = context;
        this.mDatas = datas;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the ImageView itself, so plain identity matches a view to its
        // page.
        return view == object;
    }

    // 数据在原列表中清空后重填，每次刷新都重建页面
    @Override
    public int getItemPosition(Object object) {
        // With POSITION_NONE, ViewPager destroys every live page and calls instantiateItem again
        // on each notifyDataSetChanged, so the covers load again.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The final local lets the click listener keep this page's headline.
        final NewsEntity entity = mDatas.get(position);
        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (TextUtils.isEmpty(entity.getBigCover())) {
            image.setImageResource(R.drawable.ic_v4_news_default_cover);
        } else {
            MPSApplication.getImageLoader().displayImage(entity.getBigCover(), image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps on the banner do nothing.
                if (mListener != null) {
                    mListener.onHeadItemClick(entity);
                }
            }
        });
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem added and returned.
        container.removeView((View) object);
    }
}
