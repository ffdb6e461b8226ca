/*
 * A main-thread Runnable advances one page and then reposts itself every interval milliseconds.
 * startAutoScroll removes any pending post before posting, so repeated calls keep a single timer.
 * A touch down pauses scrolling, and up or cancel resumes it only if that touch caused the pause.
 * In to-parent border mode, a drag past either end lets the parent intercept; any other touch
 * blocks the parent from intercepting.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自动轮播的ViewPager：每隔interval毫秒翻到下一页，末页后回到首页；手指按下时暂停，抬起后继续。
 * 滑动边界模式SLIDE_BORDER_MODE_TO_PARENT时，在首页右滑或末页左滑交给父控件处理。
 */
public class AutoScrollViewPager extends ViewPager {

    public static final int SLIDE_BORDER_MODE_NONE = 0;
    public static final int SLIDE_BORDER_MODE_CYCLE = 1;
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    private long interval = 1500;
    private int slideBorderMode = SLIDE_BORDER_MODE_NONE;
    private boolean isAutoScroll = false;
    private boolean isStopByTouch = false;
    private float downX;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            // Reposting after each step keeps the loop going until stopAutoScroll or detaching
            // removes it.
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With fewer than two pages there is nothing to rotate, but the task still reposts.
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        // The wrap back to the first page is not animated. With 3 pages, from page 2 next is 3, so
        // it jumps to 0 at once; from page 0 it animates to 1.
        setCurrentItem(next >= count ? 0 : next, next < count);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
            isStopByTouch = true;
            stopAutoScroll();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStopByTouch) {
            isStopByTouch = false;
            startAutoScroll();
        }

        if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT) {
            float touchX = ev.getX();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = touchX;
            }
            int current = getCurrentItem();
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            // downX <= touchX is a rightward or still drag on the first page; downX >= touchX is a
            // leftward drag on the last page.
            if ((current == 0 && downX <= touchX) || (current == count - 1 && downX >= touchX)) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return super.dispatchTouchEvent(ev);
            }
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only pending posts are dropped; isAutoScroll keeps its value.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
