/*
 * Reuses the whole "mine" page but routes head-change notifications through its own static
 * dispatcher instead of the parent's.
 */
package com.ralrano.model.main;

import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;

/**
 * 本包的“我的”页，头像更换通知经它自己的 listeners
 */
public class TabMineCRTCFragment extends TabMineFragment {

    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnHeadChangeListener.class);

    @Override
    protected MPSMonitorProxy headListeners() {
        return listeners;
    }
}
