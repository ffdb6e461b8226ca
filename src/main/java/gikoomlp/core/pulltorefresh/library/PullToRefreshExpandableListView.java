/*
 * Supplies an ExpandableListView as the refreshable view of the inherited pull-to-refresh base,
 * and routes each setEmptyView call on that list through the inherited attachEmptyView first.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An {@link ExpandableListView} that refreshes when pulled down.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ExpandableListView(context, attrs) {
			@Override
			public void setEmptyView(View emptyView) {
				// Runs before the list's own empty-view handling, so the base sees every empty
				// view set on this instance.
				attachEmptyView(emptyView);
				super.setEmptyView(emptyView);
			}
		};
	}
}
