/*
 * Receives start, per-second tick and finish events from the verification-code countdown.
 */
package com.ralrano.model.login;

/**
 * 找回密码验证码倒计时的回调
 */
public interface VerifyCodeTimerCallback {
    void onTimerStart();

    void onTimerTick(long seconds);

    void onTimerFinish();
}
