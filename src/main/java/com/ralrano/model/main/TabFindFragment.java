/*
 * Builds a tab page with a single news entry by delegating to the shared TabToolFragment.entries
 * builder; tapping the entry starts the named activity class.
 */
package com.ralrano.model.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrano.phone.crtc.R;

/**
 * “发现”页（其他包）：新闻
 */
public class TabFindFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TabToolFragment.entries(this, inflater, R.string.tab_find_crtc, new int[] { R.string.tab_news },
                new String[] { "com.ralrano.model.main.MPSNewsPager" });
    }
}
