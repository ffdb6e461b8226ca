/*
 * Serializable holders for a learning record: a plan with its item list, each item's type, status
 * and ratio, and the item's detail. All members are public fields with no logic.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * 学习记录（历史任务）：一条记录为一个计划及其下的任务项
 */
public class LearnRecordEntity implements Serializable {

	/** 一条学习记录（计划） */
	public static class Results implements Serializable {
		public int id;
		public String task;
		public String name;
		public int status;
		public boolean invalid;
		public String last_update_time;
		public List<String> depends;
		public List<Content> content;
	}

	/** 计划下的一个任务项 */
	public static class Content implements Serializable {
		public int id;
		public String type;
		public int status;
		public int ratio;
		public Detail content;
	}

	/** 任务项的内容 */
	public static class Detail implements Serializable {
		public String id;
		public String name;
		public String description;
		public String answer;
	}
}
