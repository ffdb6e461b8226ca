package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes one row view of a {@link GKSafeBaseAdapter} from a layout and fills it with a data item.
 */
public abstract class GKDataViewBinder<T> {

	protected Context mContext;
	private final int mLayoutResId;

	protected GKDataViewBinder(Context context, int layoutResId) {
		mContext = context;
		mLayoutResId = layoutResId;
	}

	View inflate(ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
	}

	/** Looks up the row's views, once per row view. */
	public abstract void initViewFields(View bindView);

	/** Shows the data of the row at position. */
	public abstract void bindData(GKSafeBaseAdapter<T> adapter, T data, int position);
}
