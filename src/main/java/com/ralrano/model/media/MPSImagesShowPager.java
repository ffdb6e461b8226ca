/*
 * Pages through the image list of a serialized QuestionEntity and, unless opened as a preview,
 * lets the user delete the current image. Deletions change only a local copy until back is
 * pressed; the remaining list is then written into the entity and returned as the result under
 * image_refresh_data. The adapter reports every item as changed so that a deletion rebuilds the
 * visible pages, and an index label tracks the position.
 */
package com.ralrano.model.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.QuestionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主观题已上传图片的浏览和删除；返回时带回剩下的图片（image_refresh_data）
 */
public class MPSImagesShowPager extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private QuestionEntity mQuestionEntity;
	/**
	 * Working copy; the entity keeps its original list until onBackPressed.
	 */
	private List<QuestionEntity.imageUrl> mImages = new ArrayList<QuestionEntity.imageUrl>();
	private boolean mIsPreview;
	private ViewPager mPager;
	private TextView mIndexTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images_show_pager);
		mQuestionEntity = (QuestionEntity) getIntent().getSerializableExtra("question_entity");
		mIsPreview = getIntent().getBooleanExtra("isPreview", false);
		if (mQuestionEntity != null && mQuestionEntity.getImageUrls() != null) {
			// A missing entity or image list leaves this empty, and the label then shows 0/0.
			mImages.addAll(mQuestionEntity.getImageUrls());
		}
		mIndexTv = (TextView) findViewById(R.id.images_show_index);
		View delete = findViewById(R.id.images_show_delete);
		delete.setVisibility(mIsPreview ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(this);
		findViewById(R.id.images_show_back).setOnClickListener(this);
		mPager = (ViewPager) findViewById(R.id.images_show_pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mImages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(MPSImagesShowPager.this);
				MPSImageLoader.showHttpImage(mImages.get(position).getImageUrl(), image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes notifyDataSetChanged recreate all pages, so removed images
				// don't linger as stale views.
				return POSITION_NONE;
			}
		});
		mPager.addOnPageChangeListener(this);
		showIndex();
	}

	private void showIndex() {
		// One-based index, e.g. the second of three images shows 2/3.
		mIndexTv.setText(mImages.isEmpty() ? "0/0" : (mPager.getCurrentItem() + 1) + "/" + mImages.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.images_show_delete) {
			if (!mImages.isEmpty()) {
				mImages.remove(mPager.getCurrentItem());
				mPager.getAdapter().notifyDataSetChanged();
				// Runs after notifyDataSetChanged so the label uses the pager's position after the
				// removal, e.g. deleting the last of three images leaves 2/2.
				showIndex();
			}
		} else {
			// The back arrow shares the back-key path, so the result is set either way.
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// 非预览时带回删除后剩下的图片
		if (!mIsPreview && mQuestionEntity != null) {
			// The entity receives the working list itself, e.g. three images with one deleted
			// return two.
			mQuestionEntity.setImageUrls(mImages);
			setResult(RESULT_OK, new Intent().putExtra("image_refresh_data", mQuestionEntity));
		}
		// The result is set before super finishes the activity, which is when the result is
		// delivered.
		super.onBackPressed();
	}

	@Override
	public void onPageSelected(int position) {
		showIndex();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
