package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A {@link ListView} that refreshes when pulled down.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs) {
			@Override
			public void setEmptyView(View emptyView) {
				attachEmptyView(emptyView);
				super.setEmptyView(emptyView);
			}
		};
		// The list's own first header row, as the library's list extras give it: callers count their
		// rows from position 1 (MPSZhiLiaoDetailPager, SBCollectionPager).
		list.addHeaderView(new FrameLayout(context), null, false);
		return list;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}
