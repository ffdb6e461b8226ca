package com.ralrano.model.main;

import android.support.v4.app.Fragment;

import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;

/**
 * “我的”页。头像更换后经 listeners 通知它(OnHeadChangeListener)；页面本身由主界面部分(issue 12)补上。
 */
public class TabMineFragment extends Fragment {

	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnHeadChangeListener.class);
}
