/*
 * Decides, per app package, whether the launch flow shows the boot image and how it checks the
 * token.
 */
package com.ralrano.model.flow;

import com.ralrano.utils.VolleyRequestHelper;

/**
 * 启动页流程按包区分的策略
 */
public interface FlowStrategyIf {
    boolean ifShowBootImage();

    void doTokenValidJudgeRequest(VolleyRequestHelper mRequestHelper);
}
