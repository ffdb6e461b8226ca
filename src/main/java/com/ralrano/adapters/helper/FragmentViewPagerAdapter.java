/*
 * Drives a ViewPager whose pages are fragments that stay attached once added. instantiateItem adds
 * a fragment the first time and shows it, and destroyItem does nothing, so page state survives
 * scrolling away. The constructor installs this object as both adapter and page listener, so
 * creating it is enough to wire the pager. changePageFragment swaps one page's fragment in the
 * shared list and relies on getItemPosition returning POSITION_NONE for the replaced one. Scroll
 * events go on to an optional OnExtraPageChangeListener.
 */
package com.ralrano.adapters.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的Fragment适配器：页面fragment加入后只显示/隐藏不销毁，可替换某一页的fragment，
 * 页面滑动通过OnExtraPageChangeListener通知
 */
public class FragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Page list shared with the caller; changePageFragment writes into it, so it must be a mutable
     * list.
     */
    private final List<Fragment> mFragments;
    private final FragmentManager mFragmentManager;
    private final ViewPager mViewPager;
    private OnExtraPageChangeListener mOnExtraPageChangeListener;

    public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
        mFragmentManager = fragmentManager;
        mViewPager = viewPager;
        mFragments = fragments;
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view, so a fragment with no view yet matches
        // nothing.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The isAdded check keeps the same fragment from being added twice when the pager asks
        // again for a kept page.
        if (!fragment.isAdded()) {
            ft.add(container.getId(), fragment);
        }
        ft.show(fragment);
        // Committed at once so the fragment's view exists before the pager calls isViewFromObject;
        // this variant also runs after state has been saved.
        ft.commitNowAllowingStateLoss();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 页面保留，不移除
    }

    @Override
    public int getItemPosition(Object object) {
        // A replaced fragment is no longer in the list and gets POSITION_NONE, so
        // notifyDataSetChanged makes the pager treat that page as gone.
        return mFragments.contains(object) ? mFragments.indexOf(object) : POSITION_NONE;
    }

    /**
     * 把第index页换成fragment，原fragment隐藏保留
     */
    public void changePageFragment(int index, Fragment fragment) {
        Fragment old = mFragments.get(index);
        // Same fragment already in place: nothing to swap.
        if (old == fragment) {
            return;
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (old.isAdded()) {
            ft.hide(old);
        }
        if (!fragment.isAdded()) {
            // The new fragment is added with the ViewPager's id as its container.
            ft.add(mViewPager.getId(), fragment);
        }
        ft.show(fragment);
        ft.commitNowAllowingStateLoss();
        // The list is updated after the commit and before notifyDataSetChanged, so getItemPosition
        // already sees the new fragment.
        mFragments.set(index, fragment);
        notifyDataSetChanged();
    }

    public void setOnExtraPageChangeListener(OnExtraPageChangeListener listener) {
        mOnExtraPageChangeListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnExtraPageChangeListener != null) {
            mOnExtraPageChangeListener.onExtraPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Empty default; only onPageScrolled is forwarded to it.
     */
    public static class OnExtraPageChangeListener {
        public void onExtraPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }
}
