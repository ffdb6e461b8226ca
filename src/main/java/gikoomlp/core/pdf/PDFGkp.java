package gikoomlp.core.pdf;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 图片文档的描述（.gkp）：标题、各页图片文件名及其地址前缀
 */
public class PDFGkp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String pre;
	private List<String> detail;

	public String getTitle() {
		return title;
	}

	public String getPre() {
		return pre;
	}

	public List<String> getDetail() {
		return detail;
	}
}
