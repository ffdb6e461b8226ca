/*
 * Builds the tool tab and owns the static entries builder that the find and open tabs reuse. While
 * its view exists it listens to MPSZhiliaoFragment.listeners, and it forwards each count to the
 * main screen's TabActionListener as a red-dot flag. The entries builder turns parallel arrays of
 * label ids and activity class names into tappable rows.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.phone.crtc.R;

/**
 * “工具”页：知了问答、全部任务；知了里有未读回答时tab显示红点
 */
public class TabToolFragment extends Fragment implements OnCountChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the removal in onDestroyView, so counts stop arriving once the view is gone.
        MPSZhiliaoFragment.listeners.addListener(this);
        return entries(this, inflater, R.string.tab_tool_crtc,
                new int[] { R.string.tab_tool_zhiliao, R.string.tab_tool_all_task },
                new String[] { "com.ralrano.model.main.MPSZhiLiaoPager", "com.ralrano.model.home.MPSHomeAllTaskPager" });
    }

    @Override
    public void onCountChanged(int count) {
        TabActionListener tabs = (TabActionListener) MPSMainPager.listeners.getListener();
        if (tabs != null) {
            // Maps the count to a flag: 3 shows the dot and 0 hides it; nothing happens when no
            // main-screen listener is registered.
            tabs.onTabToolStatusChanged(count > 0);
        }
    }

    @Override
    public void onDestroyView() {
        MPSZhiliaoFragment.listeners.removeListener(this);
        super.onDestroyView();
    }

    /**
     * 标题和一列入口，点击入口打开对应页面
     */
    static View entries(final Fragment fragment, LayoutInflater inflater, int title, int[] labels, String[] pagers) {
        View root = inflater.inflate(R.layout.tab_entry_fragment, null);
        ((TextView) root.findViewById(R.id.tab_entry_title)).setText(title);
        LinearLayout list = (LinearLayout) root.findViewById(R.id.tab_entry_list);
        // labels and pagers are parallel arrays; pagers must be at least as long as labels, or the
        // indexing fails.
        for (int i = 0; i < labels.length; i++) {
            // Inflated with the list as parent but not attached, so layout params apply; addView
            // below attaches it.
            TextView entry = (TextView) inflater.inflate(R.layout.tab_entry_item, list, false);
            entry.setText(labels[i]);
            // Copied into a final local so each click listener keeps its own class name.
            final String pager = pagers[i];
            entry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Started through the fragment so the intent resolves against its activity at
                    // click time.
                    fragment.startActivity(new Intent().setClassName(fragment.getActivity(), pager));
                }
            });
            list.addView(entry);
        }
        return root;
    }
}
