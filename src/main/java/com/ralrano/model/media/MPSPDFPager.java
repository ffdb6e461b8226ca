/*
 * Displays one section of a sectioned PDF, opened from the file in the intent data, with buttons
 * that move one page at a time. Moving past the first or last page opens the previous or next
 * section through PDFOpenHelper. The static PDFConfig.currentSlideMode records the direction, so
 * the new screen starts at its last page when moving backward. Each page shown saves the section
 * and page under keys built from the base URL, and reaching the final page of the final section
 * reports progress; the opened file is deleted when the screen is destroyed.
 */
package com.ralrano.model.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

import java.io.File;

import org.ebookdroid.core.PdfPageView;
import org.ebookdroid.ui.viewer.PDFConfig;

/**
 * @description: PDF分节阅读：显示解密后的一节，翻到节首节尾时打开上一节或下一节，记住读到的节和页
 */
public class MPSPDFPager extends BaseActivity implements View.OnClickListener {

	private PDFParams mParams;
	private PdfPageView mPdfView;
	private TextView mPageText;
	private int mSectionCount;
	private int mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_pager);
		mParams = (PDFParams) getIntent().getSerializableExtra("pdf_params");
		// The section count comes from the detail list; section indexes run from 0 to count-1.
		mSectionCount = mParams.getManlist().getDetail().size();
		mIndex = mParams.getSegmentIndex();
		mPdfView = (PdfPageView) findViewById(R.id.pdf_view);
		mPageText = (TextView) findViewById(R.id.pdf_page);
		findViewById(R.id.pdf_back).setOnClickListener(this);
		findViewById(R.id.pdf_prev).setOnClickListener(this);
		findViewById(R.id.pdf_next).setOnClickListener(this);
		((TextView) findViewById(R.id.pdf_title)).setText(
				getString(R.string.pdf_section_title, mIndex + 1, mSectionCount));
		// A failed open shows a dialog and returns before any page or position is saved.
		if (!mPdfView.open(new File(getIntent().getData().getPath()))) {
			PDFOpenHelper.showDialog(this, R.string.pdf_download_failed);
			return;
		}
		// 从后一节翻回来时停在本节最后一页
		int page = PDFConfig.currentSlideMode == PDFConfig.Direct.ToPrevious
				? mPdfView.getPageCount() - 1 : mParams.getSegmentPage();
		// Clamps the start page into range, e.g. a saved page 12 in a 10-page section shows index
		// 9; an empty document gives 0.
		showPage(Math.max(0, Math.min(page, mPdfView.getPageCount() - 1)));
	}

	private void showPage(int page) {
		mPdfView.showPage(page);
		mPageText.setText((page + 1) + "/" + mPdfView.getPageCount());
		// commit writes synchronously, so the position is stored before the next page is shown.
		getSharedPreferences("pdf_cache.pref", Context.MODE_PRIVATE).edit()
				.putInt(mParams.getBaseUrl() + PDFOpenHelper.SUFFIX_INDEX, mIndex)
				.putInt(mParams.getBaseUrl() + PDFOpenHelper.SUFFIX_PAGE, page).commit();
		// Only the last page of the last section counts, e.g. page 10 of 10 in section 3 of 3.
		if (mParams.isUpdateRatioFlag() && mIndex == mSectionCount - 1 && page == mPdfView.getPageCount() - 1) {
			MediaRatio.finished(mParams.getPdfId(), mParams.getCurrentRatio());
			// Later reports send 100 instead of the original ratio.
			mParams.setCurrentRatio(100);
		}
	}

	@Override
	public void onClick(View v) {
		// Read before branching, so prev and next step from the page actually shown.
		int page = mPdfView.getCurrentPage();
		if (v.getId() == R.id.pdf_back) {
			finish();
		} else if (v.getId() == R.id.pdf_prev) {
			if (page > 0) {
				showPage(page - 1);
			} else {
				openSection(mIndex - 1, PDFConfig.Direct.ToPrevious);
			}
		} else if (v.getId() == R.id.pdf_next) {
			if (page < mPdfView.getPageCount() - 1) {
				showPage(page + 1);
			} else {
				openSection(mIndex + 1, PDFConfig.Direct.ToNext);
			}
		}
	}

	private void openSection(int index, PDFConfig.Direct direct) {
		if (index < 0 || index >= mSectionCount) {
			// An out-of-range section ends navigation with a first-page or last-page toast instead
			// of opening anything.
			GeneralTools.showToast(this, index < 0 ? R.string.pdf_first_page : R.string.pdf_last_page);
			return;
		}
		// Set before opening, so the next screen's onCreate chooses the last page or the saved
		// page accordingly.
		PDFConfig.currentSlideMode = direct;
		mParams.setSegmentIndex(index);
		// Page 0 is used when moving forward; when moving back, the new screen ignores it and
		// starts at its last page.
		mParams.setSegmentPage(0);
		// 传入监听，PDFOpenHelper便沿用参数中的节和页，不再恢复缓存的位置
		PDFOpenHelper.openDocument(this, mParams, true, this, direct, new PDFOpenHelper.OpenedListener() {
			@Override
			public void opened() {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解密出的明文只在阅读时保留
		new File(getIntent().getData().getPath()).delete();
	}
}
