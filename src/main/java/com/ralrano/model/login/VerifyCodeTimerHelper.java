/*
 * Holds one process-wide 60-second countdown and a stored code string, and reports timer events to
 * whatever listener FindPasswordPager.listeners currently returns. The timer lives in a static
 * singleton rather than a view, so it keeps running when no page is listening; the null checks
 * then skip the callbacks. A non-null timer field means a countdown is active.
 */
package com.ralrano.model.login;

import android.os.CountDownTimer;

/**
 * 找回密码验证码的60秒倒计时（全局一个，页面关闭后继续计时）与已输入的验证码
 */
public class VerifyCodeTimerHelper {

    /**
     * Eagerly created singleton; all state below is shared through getInstance.
     */
    private static VerifyCodeTimerHelper instance = new VerifyCodeTimerHelper();

    private String mFindPasswordMaskCode;
    private FindPasswordVerifyCodeTimer mFindPasswordTimer;

    public static VerifyCodeTimerHelper getInstance() {
        return instance;
    }

    public String getFindPasswordMaskCode() {
        return mFindPasswordMaskCode;
    }

    public void setFindPasswordMaskCode(String code) {
        mFindPasswordMaskCode = code;
    }

    public void startFindPasswordTimer() {
        // 60000 ms in total, ticking every 1000 ms.
        mFindPasswordTimer = new FindPasswordVerifyCodeTimer(60 * 1000, 1000);
        mFindPasswordTimer.start();
        VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) FindPasswordPager.listeners.getListener();
        if (callback != null) {
            callback.onTimerStart();
        }
    }

    /**
     * Cancels and clears the timer so isFindPasswordTimerStart reports false; does nothing when
     * none is running.
     */
    public void stopFindPasswordTimer() {
        if (mFindPasswordTimer != null) {
            mFindPasswordTimer.cancel();
            mFindPasswordTimer = null;
        }
    }

    public boolean isFindPasswordTimerStart() {
        return mFindPasswordTimer != null;
    }

    public FindPasswordVerifyCodeTimer getFindPasswordVerifyCodeTimer() {
        return mFindPasswordTimer;
    }

    public class FindPasswordVerifyCodeTimer extends CountDownTimer {

        /**
         * Seconds remaining, 60 before the first tick; integer division floors, e.g. 59400 ms
         * gives 59.
         */
        public long seconds = 60;

        public FindPasswordVerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            seconds = millisUntilFinished / 1000;
            VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) FindPasswordPager.listeners.getListener();
            if (callback != null) {
                callback.onTimerTick(seconds);
            }
        }

        @Override
        public void onFinish() {
            // Clearing the outer field on finish lets isFindPasswordTimerStart return false and
            // lets a new countdown start.
            mFindPasswordTimer = null;
            VerifyCodeTimerCallback callback = (VerifyCodeTimerCallback) FindPasswordPager.listeners.getListener();
            if (callback != null) {
                callback.onTimerFinish();
            }
        }
    }
}
