/*
 * Carries the title, description, link and picture strings from the constructor back through plain
 * getters, with no checks on them; the int resource id beside them has its own getter.
 */
package ralrano.core.share;

/**
 * 分享内容：标题、描述、链接、图片(网址)；没有图片时用 resourceId 指向的图片
 */
public class ShareModel {

	private String title;
	private String description;
	private String shareLink;
	private String pic;
	private int resourceId;

	public ShareModel(String title, String description, String shareLink, String pic) {
		this.title = title;
		this.description = description;
		this.shareLink = shareLink;
		this.pic = pic;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getShareLink() {
		return shareLink;
	}

	public String getPic() {
		return pic;
	}

	public int getResourceId() {
		return resourceId;
	}
}
