/*
 * Shows a document as a sequence of page images described by a serialized PDFGkp, each loaded from
 * its prefix plus the page name, with an optional watermark text. The page label is updated on
 * every selection. When pdf_update_ratio_flag is set, reaching the last page reports progress
 * through MediaRatio.
 */
package com.ralrano.model.media;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.phone.crtc.R;

import java.util.List;

import gikoomlp.core.pdf.PDFGkp;

/**
 * @description: 图片文档：按.gkp描述逐页显示图片，可加水印
 */
public class MPSPDFImgPager extends BaseActivity {

	private TextView mPageText;
	private int mRatio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_img_pager);
		final PDFGkp gkp = (PDFGkp) getIntent().getSerializableExtra("pdf_gkp");
		final List<String> pages = gkp.getDetail();
		((TextView) findViewById(R.id.pdf_title)).setText(gkp.getTitle());
		((TextView) findViewById(R.id.pdf_water_mark)).setText(getIntent().getStringExtra("pdf_water_mark"));
		mPageText = (TextView) findViewById(R.id.pdf_page);
		findViewById(R.id.pdf_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.pdf_img_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(MPSPDFImgPager.this);
				// e.g. prefix .../doc and page p3.jpg load .../doc/p3.jpg.
				MPSApplication.getImageLoader().displayImage(gkp.getPre() + "/" + pages.get(position), image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position, pages.size());
			}
		});
		// Progress value passed to MediaRatio on the first report; defaults to 0.
		mRatio = getIntent().getIntExtra("pdf_current_ratio", 0);
		// The listener doesn't report the initial page, so it is labelled here; a single-page
		// document therefore reports completion immediately.
		showPage(0, pages.size());
	}

	private void showPage(int position, int count) {
		mPageText.setText((position + 1) + "/" + count);
		// Checked on every arrival at the last page, e.g. with 5 pages, position 4 triggers it.
		if (position == count - 1 && getIntent().getBooleanExtra("pdf_update_ratio_flag", false)) {
			MediaRatio.finished(getIntent().getStringExtra("pdf_id"), mRatio);
			// After the first report, later ones pass 100 instead of the initial value.
			mRatio = 100;
		}
	}
}
