/*
 * Draws one horizontal segment per adapter page, centred in the view, using the selected paint for
 * currentPage. setViewPager registers this view as a page-change listener on the pager. Each
 * callback then updates the highlight where needed and is forwarded to the single listener set by
 * setOnPageChangeListener. Until setViewPager is called the page count is zero and nothing is
 * drawn.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 新闻轮播图下方的线条指示器：每页一段线，当前页高亮；页面切换事件转给setOnPageChangeListener设置的监听。
 */
public class NewsLinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    /**
     * Segment length in px; it is 0 until setLineWidth is called, so segments start with zero
     * length.
     */
    private float lineWidth;

    public NewsLinePageIndicator(Context context) {
        this(context, null);
    }

    public NewsLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dip, so at density 2 the line is 6 px thick.
        float stroke = 3 * context.getResources().getDisplayMetrics().density;
        paintUnselected.setStrokeWidth(stroke);
        paintUnselected.setColor(0x88FFFFFF);
        paintSelected.setStrokeWidth(stroke);
        paintSelected.setColor(0xFFD9251C);
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        float y = getHeight() / 2f;
        // This start x centres the total length. For example, width 300 with 5 pages of 40 px
        // gives (300 - 200) / 2 = 50.
        float x = (getWidth() - count * lineWidth) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawLine(x + i * lineWidth, y, x + (i + 1) * lineWidth, y, i == currentPage ? paintSelected : paintUnselected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only this callback moves the highlight; scroll offsets do not.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
