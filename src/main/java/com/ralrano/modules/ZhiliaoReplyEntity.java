/*
 * Holds one page of answers to a question as parsed from the server: a total count, a next-page
 * value and the answer list, each answer carrying its author in a UserInfo. The field names are
 * the JSON keys, so renaming a field breaks the mapping.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * 知了-问题的回答列表（social/plane/discuss/），字段名与服务器返回的JSON一致
 */
public class ZhiliaoReplyEntity implements Serializable {

	private int count;
	private String next;
	/**
	 * Stays null unless parsing fills it, so callers should check it before iterating.
	 */
	private List<ReplyResults> results;

	public int getCount() {
		return count;
	}

	public String getNext() {
		return next;
	}

	public List<ReplyResults> getResults() {
		return results;
	}

	/** 一条回答 */
	public class ReplyResults implements Serializable {

		private int id;
		private String content;
		private int up_number;
		private boolean has_approved;
		private String create_time;
		private UserInfo user_info;

		public int getId() {
			return id;
		}

		/**
		 * id, up_number and has_approved are the only reply fields with setters, so they are the
		 * only ones that can change after parsing.
		 */
		public void setId(int id) {
			this.id = id;
		}

		public String getContent() {
			return content;
		}

		public int getUp_number() {
			return up_number;
		}

		public void setUp_number(int up_number) {
			this.up_number = up_number;
		}

		public boolean getHas_approved() {
			return has_approved;
		}

		public void setHas_approved(boolean has_approved) {
			this.has_approved = has_approved;
		}

		public String getCreate_time() {
			return create_time;
		}

		public UserInfo getUser_info() {
			return user_info;
		}
	}

	/** 回答者 */
	public static class UserInfo implements Serializable {

		private String id;
		private String real_name;
		private String account_name;
		private String icon;

		public String getId() {
			return id;
		}

		public String getReal_name() {
			return real_name;
		}

		public String getAccount_name() {
			return account_name;
		}

		public String getIcon() {
			return icon;
		}
	}
}
