/*
 * Holds shared constants: storage paths, string keys for intent extras and stored settings, and
 * integer codes for categories, themes, modules and activity results. Most values are compile-time
 * constants, but SDCARD_DIR, both storage directories and EXAM_SURVEY_CACHE_KEY come from method
 * calls made when the class is first initialized, so they freeze whatever Environment, AppConfig
 * and Preferences return at that moment. The nested interfaces only group names; their fields are
 * implicitly public static final.
 */
package com.ralrano.persistence;

import android.os.Environment;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.Preferences;

public class Constants {

	/**
	 * getExternalStorageDirectory is read once at class init; both directories below are built
	 * from it and end in a slash, so callers can append a file name directly.
	 */
	public static final String SDCARD_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String GIKOO_PUBLIC_DIR = SDCARD_DIR + "/RalraNo/";
	/**
	 * Built from AppConfig.getPackage() at class init, so whatever that call returns when
	 * Constants is first touched stays fixed in this path for the life of the process.
	 */
	public static final String GIKOO_PRIVATE_DIR = SDCARD_DIR + "/Android/data/"
			+ AppConfig.getPackage() + "/files/";

	/**
	 * Keys for video-related extras; LOCAL and NETWORK sit alongside them as values, and TASK_ID
	 * and TASK_IS_FIRE equal the Addition keys of the same name, so both names address the same
	 * extra.
	 */
	public interface Video {
		public static final String VIDEO_URL = "video_url";

		public static final String SHARE_ABLE = "share_able";

		public static final String UPDATE_RATIO_ABLE = "update_ratio_able";

		public static final String SAVE_HISTORY_PLAY = "save_history_play";

		public static final String BIG_COVER = "big_cover";

		public static final String TASK_ID = "task_id";

		public static final String CURRENT_RATIO = "current_ratio";

		public static final String TASK_IS_FIRE = "task_is_fire";

		public static final String SHOULD_ENCRYPT_VIDEO = "should_encrypt_video";

		public static final String USER_TASK_ID = "user_task_id";

		public static final String COLLECT = "collect_json";

		public static final String NOTICE_ID = "notice_id";

		public static final String PLAY_TYPE = "play_type";

		public static final String LOCAL = "local";

		public static final String NETWORK = "network";

		public static final String IS_ONLY_MP3 = "only_mp3";

		public static final String SERIESTITLE = "title";
	}

	/**
	 * Category codes run 1 to 4 and none uses 0, so an int left at its default of 0 matches no
	 * category.
	 */
	public interface Category {
		public static final int CATEGORY_VIDEO = 1;

		public static final int CATEGORY_AUDIO = 2;

		public static final int CATEGORY_PICTURE = 3;

		public static final int CATEGAORY_PDF = 4;
	}

	/**
	 * Two general-purpose extra keys for passing one or two values between screens.
	 */
	public interface Intent {
		public static final String DATA = "data";

		public static final String DATA2 = "data2";
	}

	/**
	 * Mixed group: most fields are extra keys, the TYPE_ fields are type strings, and LOAD_PDF is
	 * an int. EXAM_TASK_ID holds usertask_id, so match stored keys by their value, not by the
	 * constant's name.
	 */
	public interface Addition {
		public static final String VIDEO_SHARE_ABLE = "video_share_able";

		public static final String VIDEO_SHARE_ENTITY = "video_share_entity";

		public static final String LEFT_SPEND_TIME = "left_spend_time";

		public static final String LEFT_ABANDON_TIME = "left_abandon_time";

		public static final String TYPE_TEST = "test";

		public static final String TYPE_SURVEY = "survey";

		public static final String TYPE_ANSWER = "answer";

		public static final String TYPE_QUIZ = "quzi";

		public static final String EXAM_TASK_ID = "usertask_id";

		public static final String EXAM_TYPE = "exam_type";

		public static final String QUESTION_ENTITY = "question_entity";

		public static final String EXAM_ID = "exam_id";

		public static final String COURSE_NAME = "course_name";

		public static final String EXAM_TIME = "exam_time";

		public static final String EXAM_SCORE = "exam_score";

		public static final String EXAM_IF_PASSED = "exam_if_passed";

		public static final String COURSE_ID = "course_id";

		public static final String DESCRIPTION = "description";

		public static final String SERVICE_ITEM = "service_item";

		public static final String PREVIEW_TOPIC_NO_ANSWER = "preview_without_answer";

		public static final String EXAM_RESULT = "exam_result";

		public static final String APPLY_SYSTEM_ID = "apply_system_id";

		public static final String PLAYEDTIME = "playedtime";

		public static final String APPLY_FROM_HISTORY = "apply_from_history";

		public static final String CLOSE_OTHER_ACTIVITY = "close_other_activity";

		public static final String TASK_ROOT_ID = "task_root_id";

		public static final String UPDATE_SLIDER = "update_slider";

		public static final String LIVE_COURSE_ID = "live_course_id";

		public static final String LIVE_COURSE_RATIO_FALSE = "live_course_ratio_false";

		public static final String TASK_IS_FIRE = "task_is_fire";

		public static final String TASK_ID = "task_id";

		/**
		 * The only int in this interface; it shares the value 0 with several top-level codes.
		 */
		public static final int LOAD_PDF = 0;

	}

	/**
	 * Theme ids run 0 to 2 with THEME_DEFAULT at 0, so an int left at its Java default reads as
	 * the default theme.
	 */
	public interface Theme {
		public static final int THEME_DEFAULT = 0;

		public static final int THEME_XUANZANG = 1;

		public static final int THEME_PURE = 2;
	}

	public interface News {

		public static final String NEWS_ID = "news_id";

		public static final String NEWS_COMMENT_COUNT = "news_comment_count";

		public static final String NEWS_RE_START = "news_re_start";
	}

	/**
	 * UE_ID holds ue_id, the same key that EXAM_SURVEY_CACHE_KEY below reads from Preferences.
	 */
	public interface UserInfo {
		public static final String USERNAME = "username";

		public static final String COMPANY_NAME = "company_name";

		public static final String REAL_NAME = "real_name";

		public static final String TOKEN = "token";

		public static final String PHONE = "phone";

		public static final String EMAIL = "email";

		public static final String GENDER = "gender";

		public static final String ICON = "icon";

		public static final String UE_ID = "ue_id";

		public static final String CAN_PLAN = "can_plan";

		public static final String LAST_ACCESS_TIME = "last_access_time";

		public static final String USER_ORG_NAME = "user_org_name";

		public static final String ACCOUNT_NAME = "account_name";

		public static final String DEVICE_ID = "device_id";

		public static final String NICK_NAME = "nick_name";

		public static final String ADMIN = "admin";

		public static final String DOMAIN = "domain";

		public static final String PASSWORD = "password";

		public static final String ROLE_ID = "role_id";

		public static final String COMPANY_ID = "company_id";

		public static final String U_ID = "u_id";

		public static final String CITY = "city";

		public static final String ROLE = "role";

		public static final String COMPANYFLAG = "company_flag";

		public static final String PROVINCE = "province";

		public static final String HAS_QUICKSTART = "has_quickstart";

	}

	public interface Ver {
		public static final String CURRENT_VERCODE = "current_vercode";

		public static final String LATEST_VERCODE = "latest_vercode";
	}

	public static final String APP_VERSION_CODE = "app_version_code";

	public static final String IS_FIRST_LOGIN = "is_first_login";

	public static final String IS_FIRST_START_SUPER = "is_first_start_super";

	public static final String DO_TOKEN_EXPIRED = "do_token_expired";

	public static final String SHOW_SHORTCUT_ALERT = "show_shortcut_alert";

	/**
	 * Not final, and built once at class init from the prefix plus Preferences.getString for ue_id
	 * at that moment; for example, a stored ue_id of 42 gives gk_exam_or_survey_cache_42. A user
	 * id saved later changes this key only if code assigns the field again.
	 */
	public static String EXAM_SURVEY_CACHE_KEY = "gk_exam_or_survey_cache_"
			+ Preferences.getString("ue_id", "");

	public interface Settings {
		public static final String CAN_PUSH = "can_push";

		public static final String CAN_DOWNLOAD = "can_download";

		public static final String THEME_ID = "theme_id";

		public static final String CAN_ALARM = "can_alarm";

		public static final String MY_ALARM_ID = "my_alarm_id";
	}

	/**
	 * One key per feature permission, split into CREAT_ and CHECK_ forms plus ADMIN_PERMISSON.
	 */
	public interface UserPermisson {
		public static final String CREAT_PERMISSON = "creat_permisson";

		public static final String CHECK_MEMBER_PERMISSON = "check_member_permisson";

		public static final String CHECK_REPORT_PERMISSON = "check_repord_permisson";

		public static final String CHECK_DASHBORD_PERMISSON = "check_dashboard_permisson";

		public static final String CREAT_MOBILETASK_PERMISSON = "creat_mobiletask_permisson";

		public static final String CREAT_NOTICE_PERMISSON = "creat_notice_permisson";

		public static final String CHECK_MATERIAL_PERMISSON = "check_material_permisson";

		public static final String CREAT_COURSE_PERMISSON = "creat_course_permisson";

		public static final String CHECK_GROUP_PERMISSON = "check_group_permisson";

		public static final String ADMIN_PERMISSON = "admin_permisson";

		public static final String CHECK_QUESTION_PERMISSON = "check_question_permisson";

		public static final String CREAT_EXAM_PERMISSON = "creat_exam_permisson";

		public static final String CREAT_LIGHTAPP_PERMISSON = "creat_lightapp_permisson";

		public static final String CREAT_SURVEY_PERMISSON = "creat_survey_permisson";
	}

	/**
	 * The eight features each have an AUTH_COMPANY_ and an AUTH_ROLE_ key and match the eight
	 * Module codes by name, but the order differs for course and chat (Module has CHAT 6 and
	 * COURSE 7), so map them by name, not by position.
	 */
	public interface Auth {
		public static final String AUTH_COMPANY_TASK = "auth_company_task";

		public static final String AUTH_COMPANY_HISTORY = "auth_company_history";

		public static final String AUTH_COMPANY_NEWS = "auth_company_news";

		public static final String AUTH_COMPANY_ZHILIAO = "auth_company_zhiliao";

		public static final String AUTH_COMPANY_OFFLINE = "auth_company_offline";

		public static final String AUTH_COMPANY_NOTE = "auth_company_note";

		public static final String AUTH_COMPANY_COURSE = "auth_company_course";

		public static final String AUTH_COMPANY_CHAT = "auth_company_chat";

		public static final String AUTH_ROLE_TASK = "auth_role_task";

		public static final String AUTH_ROLE_HISTORY = "auth_role_history";

		public static final String AUTH_ROLE_NEWS = "auth_role_news";

		public static final String AUTH_ROLE_ZHILIAO = "auth_role_zhiliao";

		public static final String AUTH_ROLE_OFFLINE = "auth_role_offline";

		public static final String AUTH_ROLE_NOTE = "auth_role_note";

		public static final String AUTH_ROLE_COURSE = "auth_role_course";

		public static final String AUTH_ROLE_CHAT = "auth_role_chat";

		/**
		 * The remaining keys describe the auth configuration itself: a version, a preferences
		 * name, and the company and role ids.
		 */
		public static final String AUTH_CONFIG_VERSION = "auth_config_version";

		public static final String AUTH_CONFIG_PREF_NAME = "auth_config_pref_name";

		public static final String AUTH_COMPANY_ID = "auth_company_id";

		public static final String AUTH_ROLE_ID = "auth_role_id";
	}

	/**
	 * Module indexes run 0 to 7 without gaps; for example, MODULE_OFFLINE is 4.
	 */
	public interface Module {
		public static final int MODULE_TASK = 0;

		public static final int MODULE_HISTORY = 1;

		public static final int MODULE_NEWS = 2;

		public static final int MODULE_ZHILIAO = 3;

		public static final int MODULE_OFFLINE = 4;

		public static final int MODULE_NOTE = 5;

		public static final int MODULE_CHAT = 6;

		public static final int MODULE_COURSE = 7;
	}

	public static final String KEY_TRIM = "gikoo@2013";

	/**
	 * These request codes run 1 to 9 and then 16 to 18 and are distinct from one another, while
	 * MENU_REQUEST_CODE below is 0, so a result handler must know which request it started.
	 */
	public static final int ZXING_REQUEST_CODE = 1;

	public static final int VIDEO_REQUEST_CODE = 2;

	public static final int PDF_REQUEST_CODE = 3;

	public static final int MATRIAL_REQUEST_CODE = 4;

	public static final int PLANTASK_REQUEST_CODE = 5;

	public static final int TYPE_REQUEST_CODE = 6;

	public static final int TITLE_REQUEST_CODE = 7;

	public static final int DES_REQUEST_CODE = 8;

	public static final int ADD_MEMBER_REQUEST_CODE = 9;

	public static final int APPEND_MEMBER_REQUEST_CODE = 16;

	public static final int PUBLISH_SUCCESS_REQUEST_CODE = 17;

	public static final int QUICK_LOGIN_SUCCESS = 18;

	/**
	 * NONE, USER and GROUP form one -1/0/1 scheme; VIDEO and PDF, and PLANTASK and HTML, reuse the
	 * same small ints, so a value's meaning comes from where it is used, not from the number.
	 */
	public static final int NONE = -1;

	public static final int USER = 0;

	public static final int GROUP = 1;

	public static final int VIDEO = 0;

	public static final int PDF = 1;

	/**
	 * Shares 0 with USER, VIDEO and Addition.LOAD_PDF, and differs from every request code above.
	 */
	public static final int MENU_REQUEST_CODE = 0;

	public static final int HTML = 3;

	public static final int PLANTASK = 2;

	/**
	 * A string key, separate from the int PLANTASK above despite the similar name.
	 */
	public static final String HAS_MORE_PLANTASK = "has_more_plantask";
}
