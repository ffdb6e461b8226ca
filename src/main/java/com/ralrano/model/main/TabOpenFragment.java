/*
 * Builds the open-class tab as a titled list with a single entry, the collection page, using
 * TabToolFragment.entries, which starts that activity by class name on tap.
 */
package com.ralrano.model.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrano.phone.crtc.R;

/**
 * “公开课”页（其他包）：我收藏的课程
 */
public class TabOpenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TabToolFragment.entries(this, inflater, R.string.tab_open, new int[] { R.string.tab_open_collection },
                new String[] { "com.ralrano.model.openclass.SBCollectionPager" });
    }
}
