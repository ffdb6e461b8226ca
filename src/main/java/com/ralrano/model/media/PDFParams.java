/*
 * Serializable bundle of the values used to open a PDF document. The constructor fixes the source,
 * section list and flags, while the current section, page and progress have setters and can change
 * afterward.
 */
package com.ralrano.model.media;

import java.io.Serializable;

/**
 * @description: 打开PDF文档的参数：文档地址、分节描述、当前节和页
 */
public class PDFParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private String baseUrl;
	private PDFManlist manlist;
	private String waterMark;
	private boolean offline;
	private String pdfId;
	private boolean updateRatioFlag;
	private boolean fireTask;
	/**
	 * segmentIndex, segmentPage and currentRatio start at 0 because the constructor does not take
	 * them; CourseChapterOpener sets currentRatio right after building the object.
	 */
	private int segmentIndex;
	private int segmentPage;
	/**
	 * Progress as a percentage, where 100 means complete, matching the ratio value posted
	 * elsewhere.
	 */
	private int currentRatio;

	public PDFParams(String baseUrl, PDFManlist manlist, String waterMark, boolean offline,
			String pdfId, boolean updateRatioFlag, boolean fireTask) {
		this.baseUrl = baseUrl;
		this.manlist = manlist;
		this.waterMark = waterMark;
		this.offline = offline;
		this.pdfId = pdfId;
		this.updateRatioFlag = updateRatioFlag;
		this.fireTask = fireTask;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public PDFManlist getManlist() {
		return manlist;
	}

	public String getPdfId() {
		return pdfId;
	}

	public int getSegmentIndex() {
		return segmentIndex;
	}

	public void setSegmentIndex(int segmentIndex) {
		this.segmentIndex = segmentIndex;
	}

	public int getSegmentPage() {
		return segmentPage;
	}

	public void setSegmentPage(int segmentPage) {
		this.segmentPage = segmentPage;
	}

	public boolean isUpdateRatioFlag() {
		return updateRatioFlag;
	}

	public int getCurrentRatio() {
		return currentRatio;
	}

	public void setCurrentRatio(int currentRatio) {
		this.currentRatio = currentRatio;
	}
}
