/*
 * A focusable popup with a grid of exam question labels. Each cell's background shows whether the
 * matching question is done. Labels come from the string list given to the constructor, and done
 * state comes from the QuestionEntity list given through setListDataChange. A tapped cell's
 * position goes to OnPopItemClickListener. Both lists are read by position.
 */
package com.ralrano.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.QuestionEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ExamSelectWindow extends PopupWindow{
	
	private int mHeight;
	private int mWidth;
	private GridView mPopList;
	private Context mContext;
	private List<String> mListData;
	private PopListAdapter mListAdapter;
	private OnPopItemClickListener listener;
	private ArrayList<QuestionEntity> mList;
	
	/**
	 * Only redraws the grid; the position argument does not change anything.
	 */
	public void setSelectedPosition(int selectPos) {
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Must be called before the grid first draws, because getView reads this list and fails while
	 * it is unset.
	 */
	public void setListDataChange(ArrayList<QuestionEntity> mList){
		this.mList = mList;
		
		mListAdapter.notifyDataSetChanged();
	}
	
	public ExamSelectWindow(Context context, List<String> listData
			,OnPopItemClickListener listener) {
		super(context);
		mContext = context;
		mListData = listData;
		this.listener = listener;
		initWindow();	
		initViews();
	}
	
	private void initWindow(){
		// The popup is the screen width minus 30 pixels wide, and the context must be an Activity
		// to get that width.
		mWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() - 30;
		mHeight = mContext.getResources().getDimensionPixelSize(R.dimen.exam_pop_window_height);
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.exam_pop_window, null);
		setContentView(contentView);
		setWidth(mWidth);
		setHeight(mHeight);
		// Focusable, so the popup takes touches and key events while it is shown.
		setFocusable(true);
		Drawable color = mContext.getResources().getDrawable(R.drawable.ic_v4_exam_pop_bg);
		setBackgroundDrawable(color);

	}
	
	private void initViews(){
		mPopList = (GridView) getContentView().findViewById(R.id.exam_pop_gird);
		mListAdapter = new PopListAdapter(mContext, mListData);
		mPopList.setAdapter(mListAdapter);
		mPopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(listener != null)
				{
					listener.onPopItemClick(position);
				}
				
			}
			
		}) ;
		
	}
	
	class PopListAdapter extends ArrayAdapter<String>{

		public PopListAdapter(Context context, List<String> list) {
			super(context, 0, list);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String rslt = getItem(position);
			// The entity list needs at least as many entries as the label list, since the same
			// position indexes both.
			QuestionEntity entity = mList.get(position);
			ViewHolder holder = null;
			// Reuses recycled cells and their holders, so the text and background must be set on
			// every call to replace stale values.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.exam_pop_window_item, null);
				holder.examText = (TextView) convertView
						.findViewById(R.id.exam_pop_list_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.examText.setText(rslt);
			// Picks the completed or not-done background from the entity at the same position as
			// the label.
			if(entity.isIfHasDo()){
				holder.examText.setBackgroundResource(R.drawable.ic_v4_exam_subject_completed);
			}else{
				holder.examText.setBackgroundResource(R.drawable.ic_v4_exam_subject_undo);
			}

			return convertView;
		}

	}
	
	class ViewHolder {
		TextView examText;
	}
	
	public interface OnPopItemClickListener{
		
		public void onPopItemClick(int position);
		
	}

}
