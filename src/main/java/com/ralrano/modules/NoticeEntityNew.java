/*
 * Read-only holder for a notice and its comments, meant to be filled by Gson. The SerializedName
 * annotations map create_time, is_comment and has_commented onto camelCase fields, and the other
 * fields match their keys by name. Only getters are exposed; Comment also has a constructor that
 * takes its three values.
 */
package com.ralrano.modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 通知详情及其回复
 */
public class NoticeEntityNew {

	private String id;
	private String name;
	private String creator;
	@SerializedName("create_time")
	private String createTime;
	private String content;
	@SerializedName("is_comment")
	private boolean comment;
	@SerializedName("has_commented")
	private boolean hasCommented;
	private List<Comment> comments;

	public String getName() {
		return name;
	}

	public String getCreator() {
		return creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getContent() {
		return content;
	}

	public boolean isComment() {
		return comment;
	}

	public boolean hasCommented() {
		return hasCommented;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public static class Comment {
		private String name;
		private String content;
		@SerializedName("create_time")
		private String createTime;

		public Comment(String name, String content, String createTime) {
			this.name = name;
			this.content = content;
			this.createTime = createTime;
		}

		public String getName() {
			return name;
		}

		public String getContent() {
			return content;
		}

		public String getCreateTime() {
			return createTime;
		}
	}
}
