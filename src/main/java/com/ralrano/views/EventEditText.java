/*
 * An EditText that shows a clear icon on its right while it holds text and empties itself when
 * that area is tapped. A TextWatcher adds or removes the icon after every edit. A touch listener
 * handles the tap, and since clearing changes the text, the watcher then hides the icon.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralrano.phone.crtc.R;

public class EventEditText extends EditText {
	
	private Drawable searchClearIcon;
	
	public EventEditText (Context context) {
		super(context);
		setEventListener();
	}
	
	public EventEditText (Context context, AttributeSet attrs) {
		super(context, attrs);
		setEventListener();
	}
	public EventEditText (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEventListener();
	}
	 
	private void setEventListener() {
		searchClearIcon = getResources().getDrawable(R.drawable.edittext_clear_btn);
		int paddingTextAndIcon = (int) (getResources().getDimension(R.dimen.edit_padding_text_and_icon));
		this.setCompoundDrawablePadding(paddingTextAndIcon);
		// Every text change rebuilds the compound drawables: the icon is shown only for non-empty
		// text.
		addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					setCompoundDrawablesWithIntrinsicBounds(null, null,
							searchClearIcon, null);
				} else {
					setCompoundDrawablesWithIntrinsicBounds(null, null, null,
							null);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					int curX = (int) event.getX();
					// 点击右侧清除图标区域时清空内容
					if (curX > (v.getWidth() - 38)
							&& !TextUtils.isEmpty(EventEditText.this.getText())) {
						EventEditText.this.setText("");
						int cacheInputType = EventEditText.this.getInputType();
						// The event is passed on to onTouchEvent while the input type is
						// TYPE_NULL, and then the saved input type is restored.
						EventEditText.this.setInputType(InputType.TYPE_NULL);
						EventEditText.this.onTouchEvent(event);
						EventEditText.this.setInputType(cacheInputType);
						// Returning true stops the normal touch path from also handling this
						// release.
						return true;
					}
				}
				return false;
			}
		});
	}

}
