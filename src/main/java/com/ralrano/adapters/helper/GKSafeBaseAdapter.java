package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter over a list of data: each row gets its own {@link GKDataViewBinder}, made once per
 * row view and kept in its tag. A null list counts as empty.
 */
public abstract class GKSafeBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;

	public GKSafeBaseAdapter(Context context) {
		this(context, null);
	}

	public GKSafeBaseAdapter(Context context, List<T> initDatas) {
		mContext = context;
		mDatas = initDatas != null ? initDatas : new ArrayList<T>();
	}

	protected abstract GKDataViewBinder<T> getDataViewBinder(Context context);

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GKDataViewBinder<T> binder;
		if (convertView == null) {
			binder = getDataViewBinder(mContext);
			convertView = binder.inflate(parent);
			binder.initViewFields(convertView);
			convertView.setTag(binder);
		} else {
			binder = (GKDataViewBinder<T>) convertView.getTag();
		}
		binder.bindData(this, getItem(position), position);
		return convertView;
	}
}
