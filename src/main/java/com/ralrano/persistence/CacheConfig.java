package com.ralrano.persistence;

/**
 * Table and column names for the local cache database; CacheDB builds every table from these
 * strings, so renaming one changes the stored schema.
 */
public class CacheConfig {
	
	public static final String CACHE_DATABASE_NAME = "gikoo_cache.db";
	/**
	 * Raising this number makes CacheDB.onUpgrade drop every cache table and recreate it, which
	 * wipes all cached rows on devices that already have the database.
	 */
	public static final int CACHE_DATABASE_VERSION = 8;
	/**
	 * D-d_table
	 */
	public static final String D_TABLE_NAME = "d_table";
	/**
	 * Each table uses "_id" as its autoincrement key, and "id" is a separate TEXT column holding
	 * the server-side identifier.
	 */
	public static final String D_AUTO_ID = "_id";
	public static final String D_TASK_ID = "id";
	public static final String D_COURSE_ID = "course_id";
	public static final String D_ACCOUNT_NAME = "account_name";
	public static final String D_JSON = "json";
	
	/**
	 * R-r_table
	 */
	public static final String R_TABLE_NAME = "r_table";
	public static final String R_AUTO_ID = "_id";
	public static final String R_ACCOUNT_NAME = "account_name";
	public static final String R_SEARCH_KEY = "search_key";//搜索的关键字
	public static final String R_ID = "id";
	/**
	 * R_TASK, R_TYPE, R_URGENCY and R_STATUS are all stored as TEXT, so comparisons against the
	 * numeric codes listed here are string comparisons unless callers convert them.
	 */
	public static final String R_TASK = "task";//this long value is task id or largeclass's id;
	public static final String R_TITLE = "title";// mpsTask *mpstask userTask name;
	public static final String R_TYPE = "type";// 32 mobileTask;3 task;4 lightapp;1 webapp;5 news;6 note; 62 course; 61 video; 66 exam; 67 survey; * 
	/**
	 * For urgency and status, a null value marks a task row and only other rows carry the 0/1 or
	 * 0-3 codes.
	 */
	public static final String R_URGENCY = "urgency";//tast =null; else =0 No urgency =1 Urgency
	public static final String R_STATUS = "status";//task =null; else DONE_STATUS=0 待完成;UNRESULT_STATUS=1 待提交;RESULTED_STATUS=2 已提交;EXPIRED_STATUS=3 已过期
	public static final String R_RATIO = "ratio";//task only
	public static final String R_CATEGORY = "category";//task only
	public static final String R_PLAN_SETTOP = "plan_settop";//only for plantask
	public static final String R_LAST_UPDATE_TIME = "last_update_time";
	public static final String R_CREATE_TIME = "create_time";
	public static final String R_EXPIRED_TIME = "expired_time"; //不一定是任务
	public static final String R_RELEASE_TIME = "release_time";
	public static final String R_INVALID = "invalid";
	public static final String R_ORDER_CONTROL = "order_control";
	public static final String R_CONTENT = "content";
	
	
	/**
	 * U-u_table
	 */
	public static final String U_TABLE_NAME = "u_table";
	public static final String U_AUTO_ID = "_id";
	public static final String U_ID = "id";
	public static final String U_JSON = "json";
	
	/**
	 * E-e_table
	 */
	public static final String E_TABLE_NAME = "e_table";
	public static final String E_AUTO_ID = "_id";
	public static final String E_SAVE_TIME = "save_time";
	public static final String E_RESULT_ID = "result_id";
	public static final String E_EXAM_TYPE = "exam_type";
	public static final String E_CONTENT = "content";
	
	/**
	 * T-t_table
	 */
	public static final String T_TABLE_NAME = "t_table";
	public static final String T_AUTO_ID = "_id";
	public static final String T_ACCOUNT_NAME = "account_name";
	public static final String T_CATEGORY_AUTO = "category_auto";
	public static final String T_CATEGORY_CUSTOM = "category_custom";
	public static final String T_ID = "id";
	public static final String T_TASK = "task";//this long value is task id or largeclass's id;
	public static final String T_TITLE = "title"; // mpsTask *mpstask userTask name;
	public static final String T_TYPE = "type";// 32 mobileTask;3 task;4 lightapp;1 webapp;5 news;6 note; 62 course; 61 video; 66 exam; 67 survey; * 
	public static final String T_URGENCY = "urgency";//tast =null; else =0 No urgency =1 Urgency
	public static final String T_STATUS = "status";//task =null; else DONE_STATUS=0 待完成;UNRESULT_STATUS=1 待提交;RESULTED_STATUS=2 已提交;EXPIRED_STATUS=3 已过期
	public static final String T_RATIO = "ratio";//task only
	public static final String T_CATEGORY = "category";//task only
	public static final String T_PLAN_SETTOP = "plan_settop";//only for plantask 已发布、未发布，区别它们的顺序
	public static final String T_LAST_UPDATE_TIME = "last_update_time";
	public static final String T_CREATE_TIME = "create_time";
	public static final String T_EXPIRED_TIME = "expired_time";
	public static final String T_RELEASE_TIME = "release_time";
	public static final String T_PLAN_TYPE = "plan_type";
	public static final String T_ORDER_CONTROL = "order_control";
	public static final String T_INVALID = "invalid";
	public static final String T_CONTENT = "content";
	/**
	 * Like T_CONTENT, this column is created as BLOB rather than TEXT.
	 */
	public static final String T_DEPENDS = "depends";

	/**
	 * ND-nd_table
	 */
	public static final String ND_TABLE_NAME = "nd_table";
	public static final String ND_AUTO_ID = "_id";
	public static final String ND_ID = "id";
	public static final String ND_JSON = "json";
	public static final String ND_ACCOUNT_NAME = "account_name";
	
	/**
	 * N-n_table 只保存用户的最新评论
	 */
	public static final String N_TABLE_NAME = "n_table";
	public static final String N_AUTO_ID = "_id";
	public static final String N_ACCOUNT_NAME = "account_name";
	public static final String N_JSON = "json";

	/**
	 * History & Favorite
	 */
	public static final String HISTORY_FAVORITE_TABLE = "history_favorite_table";
	public static final String HISTORY_FAVORITE_ID = "_id";
	public static final String HISTORY_FAVORITE_UE_ID = "ue_id";
	public static final String HISTORY_FAVORITE_TASK = "task";//this long value is task id or largeclass's id;
	public static final String HISTORY_FAVORITE_JSON = "json";
	
	
}
