/*
 * Plain holder for one picked image, pairing its local path with the address it gets after upload.
 * The thumbnail flag is an int rather than a boolean and is 0 until it is set.
 */
package com.ralrano.modules;

/**
 * 提问/回答时选择的一张图片：本地路径、上传后的地址，以及本地文件是否是压缩生成的副本（1 = 是，上传后删除）
 */
public class LocalImageSelectEntity {

	private String localImageUrl;
	private String remoteImageUrl;
	private int isThumbnail;

	public String getLocalImageUrl() {
		return localImageUrl;
	}

	public void setLocalImageUrl(String localImageUrl) {
		this.localImageUrl = localImageUrl;
	}

	public String getRemoteImageUrl() {
		return remoteImageUrl;
	}

	public void setRemoteImageUrl(String remoteImageUrl) {
		this.remoteImageUrl = remoteImageUrl;
	}

	public int getIsThumbnail() {
		return isThumbnail;
	}

	public void setIsThumbnail(int isThumbnail) {
		this.isThumbnail = isThumbnail;
	}
}
