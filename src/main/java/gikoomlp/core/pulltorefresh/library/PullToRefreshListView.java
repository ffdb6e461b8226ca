/*
 * Wraps a plain ListView in the pull-to-refresh base. The list forwards each setEmptyView call to
 * the inherited attachEmptyView, and setAdapter hands an adapter straight to that inner list.
 */
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
		return new ListView(context, attrs) {
			@Override
			public void setEmptyView(View emptyView) {
				attachEmptyView(emptyView);
				super.setEmptyView(emptyView);
			}
		};
	}

	/**
	 * Lets callers set the adapter without fetching the inner list first.
	 */
	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}
