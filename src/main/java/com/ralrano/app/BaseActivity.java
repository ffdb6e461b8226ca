/*
 * Base class for the app's activities: it hides the title bar, registers each activity with
 * AppManager on creation and unregisters it on destruction. Subclasses can opt into a
 * swipe-to-close container by overriding isUseGestureView. Closing by gesture or by close always
 * runs prepareDestroy before finish.
 */
package com.ralrano.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseActivity extends FragmentActivity {
	
	private GestureCloseView myGestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content view is set, so this runs ahead of
        // a subclass's setContentView call after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        
        AppManager.getAppManager().pushActivity(this);
    }
    
    /**
     * 需要使用手势返回的Activity继承
     */
    @Override
    public void setContentView(int layoutResID) {
    	// When enabled, the inflated layout is wrapped in a GestureCloseView whose close callback
    	// goes through close, so prepareDestroy also runs on a swipe.
    	if (isUseGestureView()) {
    		myGestureView = new GestureCloseView(this);
    		myGestureView.setMyGestureViewChanged(new GestureCloseView.MyGestureViewChanged() {
				@Override
				public void onClosed() {
					BaseActivity.this.close();
				}
			});
    		View oneView = LayoutInflater.from(this).inflate(layoutResID, null);
    		myGestureView.addOneView(oneView);
    		myGestureView.setAsGestureViewScale(getAsGestureViewScale());
    		// This resolves to the framework's setContentView(View) overload, not this int
    		// version, so there is no recursion.
    		setContentView(myGestureView);
    	} else {
    		super.setContentView(layoutResID);
    	}
    	
    }
    
    /**
     * 设置是否可用手势返回，结构为myGestureView非null时
     */
    public void setIsGestureViewEnable(boolean isEnable) {
    	// Does nothing unless setContentView has built the gesture container, so this must be
    	// called after setContentView.
    	if (myGestureView != null) {
    		myGestureView.setGestureViewEnable(isEnable);
    	}
    }
    
    /**
     * 用于设置是否使用手势返回功能
     */
    public boolean isUseGestureView() {
    	return false;
    }
    
    public boolean isGotoSlideGuide() {
    	return true;
    }
    
    /**
     * 用于设置结束时的偏移比例
     */
    public int getAsGestureViewScale() {
    	return 1;
    }
    
    /**
     * 设置窗口显示在锁屏上面
     */
    public void setWindowShowWhenLocked() {
    	Window win = getWindow();
    	WindowManager.LayoutParams params = win.getAttributes();
		// ORs the show-when-locked bit into the window's current attribute flags and keeps the
		// other bits.
		params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }
    

    /**
     * 关闭前的清理，子类可重写
     */
    protected void prepareDestroy () {}
    
    /**
     * 关闭该activity
     */
    protected void close() {
    	prepareDestroy();
    	this.finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the push in onCreate, so AppManager drops the activity once it is destroyed.
        AppManager.getAppManager().finishActivity(this);
    }
}
