/*
 * Lists plain strings, one per row, by giving GKSafeBaseAdapter a binder that uses the list_item
 * layout and writes each string into its TextView.
 */
package com.ralrano.adapters.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;

import java.util.List;

public class MyAdapter extends GKSafeBaseAdapter<String>{
	public MyAdapter(Context context) {
		super(context);
	}
	public MyAdapter(Context context, List<String> initDatas) {
		super(context, initDatas);
	}

	@Override
	protected GKDataViewBinder<String> getDataViewBinder(Context context) {				
		// Each call creates a new binder tied to the list_item layout.
		return new DataViewBinder(context, R.layout.list_item);
	}
	
	
	/**
	 * 数据v－Bindering
	 */
	static class DataViewBinder extends GKDataViewBinder<String>{
		private TextView tv;
		protected DataViewBinder(Context context, int layoutResId) {
			super(context, layoutResId);
		}
		
		@Override
		public void initViewFields(View bindView) {
			// The row's TextView is cached here so bindData can set text without another lookup;
			// bindData depends on this having run for the same view.
			tv = (TextView)bindView.findViewById(R.id.list_item);
		}

		@Override
		public void bindData(GKSafeBaseAdapter<String> adapter, String data,
				int position) {
			tv.setText(data);
		}
	}
}
