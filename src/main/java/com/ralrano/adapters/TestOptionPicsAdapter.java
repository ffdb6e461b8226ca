/*
 * Fills a grid with one fixed-size, FIT_XY image for each option attachment. Categories 1, 2 and 4
 * show a bundled icon, category 3 loads the image from its URL through
 * MPSImageLoader.showHttpImageNotAnim, and any other category hides the cell's image.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.OptionEntity;

import ralrano.core.component.RoundedImageView;

import java.util.List;

/**
 * 题目的选项图片显示
 */
public class TestOptionPicsAdapter extends ArrayAdapter<OptionEntity.ImageUrl> {
	private LayoutInflater mInflater;
	private int width;
	private int height;

	public TestOptionPicsAdapter(Context context,
			List<OptionEntity.ImageUrl> data) {
		super(context, 0, data);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getDimension returns pixels as a float and the cast drops the fraction; these two sizes
		// are applied to every cell in getView.
		width = (int) context.getResources().getDimension(
				R.dimen.airplane_gridview_item_width);
		height = (int) context.getResources().getDimension(
				R.dimen.airplane_gridview_item_height);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		OptionEntity.ImageUrl entity = getItem(position);

		GridHolder holder;
		if (v == null) {
			holder = new GridHolder();
			v = mInflater.inflate(R.layout.airplane_pics_item, null);
			holder.picImg = (RoundedImageView) v.findViewById(R.id.pic_item);
			v.setTag(holder);
		} else {
			holder = (GridHolder) v.getTag();
		}

		// Layout params are set on every call, so recycled cells all end up the same size.
		holder.picImg.setLayoutParams(new AbsListView.LayoutParams(width,
				height));
		holder.picImg.setScaleType(ImageView.ScaleType.FIT_XY);
		loadImage(entity, holder.picImg);

		return v;
	}

	private void loadImage(OptionEntity.ImageUrl entity, ImageView imageView) {
		String picImgUrl = entity.getImageUrl();
		int picCategory = entity.getImageCategory();

		// Each branch sets visibility, because a recycled cell may have been hidden by an earlier
		// item of an unknown category.
		if (1 == picCategory) {// 视频
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.exam_video);
		} else if (2 == picCategory) {// 音频
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.exam_audio);
		} else if (4 == picCategory) {// pdf
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.exam_pdf);
		} else if (3 == picCategory) {
			imageView.setVisibility(View.VISIBLE);
			MPSImageLoader.showHttpImageNotAnim(picImgUrl, imageView);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	private class GridHolder {
		RoundedImageView picImg;
	}
}
