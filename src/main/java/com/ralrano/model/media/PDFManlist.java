/*
 * Serializable, read-only holder for a section list: a prefix string and the names of the
 * sections.
 */
package com.ralrano.model.media;

import java.io.Serializable;
import java.util.List;

/**
 * @description: PDF文档的分节描述（.manlist）：各节文件名及其下载地址前缀
 */
public class PDFManlist implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pre;
	private List<String> detail;

	public String getPre() {
		return pre;
	}

	public List<String> getDetail() {
		return detail;
	}
}
