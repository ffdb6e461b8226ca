/*
 * Builds the settings screen as a self-contained layout: it inflates the screen, shows the user's
 * name, phone, avatar and app version, and hands navigation clicks to an outside listener. It also
 * keeps two preference-backed switches, one for push and one for alarms, and a bottom-sheet wheel
 * picker for a daily alarm time. The picked time is stored as minutes of the day and is scheduled
 * with AlarmManager as a single broadcast. Logout confirms in a dialog, posts the device id to the
 * server, then clears user data and restarts at the login page.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.AppManager;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.WheelView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.component.UISwitchButton;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingMainView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Kept for later dialogs, alarms, inflation of animations and the Activity cast in the
	 * back-button branch.
	 */
	private Context mContext;
	/**
	 * True while the alarm picker is on screen; onClick checks it so About Us and Logout are
	 * ignored until the picker is closed.
	 */
	private boolean mIsAlarmShow = false;

	/**
	 * Request helper tagged with this class name; the wait dialog's cancel callback uses it to
	 * cancel pending requests.
	 */
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Cancelable wait dialog shown during the logout request; cancelling it cancels the request
	 * through mRequestHelper.
	 */
	private MPSWaitDialog mDialog;
    /**
     * Unread-count badge; setCountLabel attaches it to the title left button only when the count
     * is positive.
     */
    private BadgeView mBadgeView;
    private LinearLayout mAlarmLayout;
    private WheelView mWheelView_hour;
	private WheelView mWheelView_min;
    private TextView mSetting_alarm_cancel;
    private TextView mSetting_alarm_ok;
    private TextView mSetting_alarm_time;
	private RelativeLayout mTitleLeftBtn;
    private RelativeLayout mVersionLayout;
    private ImageView mTitleBackBtn;
	private TextView mTitleCenterText;
    private RoundedImageView mHeadIcon;
    private TextView mHeadDefaultIcon;
	private RelativeLayout mHeadArea;
	private RelativeLayout mThemeArea;
	private RelativeLayout mMoreArea;
	private RelativeLayout mAboutUsArea;
	private RelativeLayout mAlarmBtn;
	private TextView mUsername;
	private TextView mMobileNum;
    private View mHotlineView;
    private TextView mServiceHotline;
	private TextView mVersionCode;
	private TextView mLogoutBtn;
	private UISwitchButton mPushSwitch;
	private UISwitchButton mAlarmSwitch;
	/**
	 * Display name read once in initViews; setUserHeader uses it to draw the text avatar when no
	 * icon URL exists, so it must be set before that call.
	 */
	private String mShowName;
	
	/**
	 * Receiver of the navigation callbacks; while it is null onClick handles no click at all,
	 * including the alarm, logout and hotline controls.
	 */
	private OnMainComponentClickListener mListener;

	private static final String TAG = SettingMainView.class.getSimpleName();

	/**
	 * Callbacks the host implements to open the sub-pages and the side menu; this view only
	 * forwards taps to them.
	 */
	public interface OnMainComponentClickListener {
		public void onOpenHead();
		public void onOpenTheme();
		public void onOpenMore();
		public void onOpenAboutUs();
		public void onMenuClick();
	}
	public void setOnMainComponentClickListener(OnMainComponentClickListener l) {
		mListener = l;
	}
	
	public SettingMainView(Context context) {
		this(context, null);
	}

	public SettingMainView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end up here, so every instance is fully wired by initViews before
	 * it is returned.
	 */
	public SettingMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		initViews(context);
	}
	
	/**
	 * Inflates the layout into this view, looks up the child views, wires every click target to
	 * onClick, then fills them from package settings and Preferences.
	 */
	private void initViews(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The third argument true attaches the inflated layout to this view, which is why the
		// findViewById calls below find the children.
		mInflater.inflate(R.layout.v4_setting_main, this, true);

		mContext = context;
        mBadgeView = new BadgeView(context);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg,
				true, new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});

		mAlarmLayout = (LinearLayout) findViewById(R.id.ll_alarmsetting_select_time);
		mWheelView_hour = (WheelView) findViewById(R.id.wv_alarmsetting_hour);
		mWheelView_min = (WheelView) findViewById(R.id.wv_alarmsetting_min);
        mSetting_alarm_cancel = (TextView) findViewById(R.id.setting_alarm_cancel);
        mSetting_alarm_ok = (TextView) findViewById(R.id.setting_alarm_ok);
        mSetting_alarm_time = (TextView) findViewById(R.id.setting_alarm_time);
		
		mTitleLeftBtn = (RelativeLayout) this.findViewById(R.id.setting_main_title_leftbtn);
        mVersionLayout = (RelativeLayout) this.findViewById(R.id.version_code_view);
		mTitleBackBtn = (ImageView) this.findViewById(R.id.setting_main_title_backbtn);
		mTitleCenterText = (TextView) this.findViewById(R.id.setting_main_title_centertext);
        mHeadIcon = (RoundedImageView) this.findViewById(R.id.setting_usericon);
		mHeadDefaultIcon = (TextView) findViewById(R.id.setting_usericon_default);
		mUsername = (TextView) this.findViewById(R.id.setting_account);
		mMobileNum = (TextView) this.findViewById(R.id.setting_mobile);
		mVersionCode = (TextView) this.findViewById(R.id.version_code);
        mServiceHotline = (TextView) this.findViewById(R.id.service_hotline);
        mHotlineView = this.findViewById(R.id.hotline_view);
		mHeadArea = (RelativeLayout) this.findViewById(R.id.setting_head_layout);
		mThemeArea = (RelativeLayout) this.findViewById(R.id.setting_theme_layout);
		mMoreArea = (RelativeLayout) this.findViewById(R.id.setting_more_layout);
		mAboutUsArea = (RelativeLayout) this.findViewById(R.id.setting_aboutus_layout);
		mAlarmBtn = (RelativeLayout) this.findViewById(R.id.setting_alarm_btn);
		mLogoutBtn = (TextView) this.findViewById(R.id.setting_logout_btn);
		mPushSwitch = (UISwitchButton)findViewById(R.id.setting_push_switch);
		mAlarmSwitch = (UISwitchButton)findViewById(R.id.setting_alarm_switch);

		mAlarmBtn.setOnClickListener(this);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleBackBtn.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
		mHeadArea.setOnClickListener(this);
		mThemeArea.setOnClickListener(this);
		mMoreArea.setOnClickListener(this);
		mAboutUsArea.setOnClickListener(this);
        mSetting_alarm_ok.setOnClickListener(this);
        mSetting_alarm_cancel.setOnClickListener(this);
        mServiceHotline.setOnClickListener(this);
        mServiceHotline.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mServiceHotline.getPaint().setAntiAlias(true);

		// The About Us row is shown only for the two package ids tested here and is hidden for
		// every other package.
		if (AppConfig.GIKOO_PACAKAGE.equals(AppConfig.getPackage()) ||
				AppConfig.PKG_BASE.equals(AppConfig.getPackage())){
            mAboutUsArea.setVisibility(View.VISIBLE);
		}else{
            mAboutUsArea.setVisibility(View.GONE);
        }

        if (AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            mVersionLayout.setVisibility(View.GONE);
        }

        mHotlineView.setVisibility(View.GONE);
		// If the package lookup fails, the version text falls back to a fixed string rather than
		// leaving the field empty.
		PackageInfo packInfo = null;
		String version = null;
		try {
			packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(packInfo == null){
			version = "4.9.0";
		}else{
			version = packInfo.versionName;
		}
        // Those same two packages show only the version name; the others also get a fixed suffix
        // in brackets.
        if (AppConfig.GIKOO_PACAKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
            mVersionCode.setText("V" + version);
        } else {
            mVersionCode.setText("V" + version + "(4.9.0)");
        }


        // The hotline row was hidden above and is shown again, with its number, only for this one
        // package.
        if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
            mHotlineView.setVisibility(View.VISIBLE);
            mServiceHotline.setText("010-12345678");
        }

        // The name has to be stored before setUserHeader runs on the next lines, because the text
        // avatar is drawn from it.
        mShowName = AppConfig.getShowName();
		mUsername.setText(mShowName);
		String mobileNum = Preferences.getString("phone", "");
		mMobileNum.setText(mobileNum);
		String headUrl = Preferences.getString("icon", "");
		setUserHeader(headUrl);
		mTitleCenterText.setText(ralrano.core.R.string.setting_title);

		//是否接收推送
        boolean pushable = Preferences.getBoolean("can_push", true);
		// The initial state is set before the listener is attached, so restoring the saved value
		// does not call resumePush or stopPush.
		mPushSwitch.setChecked(pushable);
		mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences.putBoolean("can_push", isChecked);
					if(isChecked){
						JPushInterface.resumePush(mContext.getApplicationContext());
					}else{
						JPushInterface.stopPush(mContext.getApplicationContext());
					}
				}
			});

        //是否有开启闹钟设置
        boolean can = true;
        // Because can is fixed to true, the alarm row is always shown and the stored can_alarm
        // value is left alone here.
        if (!can) {
            //不显示,看作不开启
            Preferences.putBoolean("can_alarm", false);
            mAlarmBtn.setVisibility(View.GONE);
        } else {
            mAlarmBtn.setVisibility(View.VISIBLE);
        }

		//是否接收闹钟
        boolean alarmable = Preferences.getBoolean("can_alarm", true);
        mAlarmSwitch.setChecked(alarmable);
		mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// This switch only writes the preference; it neither schedules nor cancels the
					// system alarm.
					Preferences.putBoolean("can_alarm", isChecked);
				}
			});

		/*****************时间轴**************/
		mWheelView_hour.setCyclic(true);
		// The wheels run from 0–23 and 0–59 with two-digit formatting, so a wheel's item index
		// equals the hour or minute it shows, and setAlarmData reads them directly.
		mWheelView_hour.setVisibleItems(3);
		mWheelView_hour.setAdapter(new NumericWheelAdapter(0,23 ,"%02d"));
		mWheelView_min = (WheelView) findViewById(R.id.wv_alarmsetting_min);
		mWheelView_min.setCyclic(true);
		mWheelView_min.setVisibleItems(3);
		mWheelView_min.setAdapter(new NumericWheelAdapter(0, 59,"%02d"));

		mWheelView_hour.setLabel(mContext.getString(ralrano.core.R.string.hour));
		mWheelView_min.setLabel(mContext.getString(ralrano.core.R.string.minute));

        //闹钟时间以当天的分钟数保存
        int alarmMinutes = Preferences.getInt("my_alarm_id", -1);
        // A stored value of 545 shows 09:05 and moves the wheels to items 9 and 5.
        if (alarmMinutes != -1) {
            mSetting_alarm_time.setText(GeneralTools.intTo2String(alarmMinutes/60) + ":" + GeneralTools.intTo2String(alarmMinutes%60));
            mWheelView_hour.setCurrentItem(alarmMinutes / 60);
            mWheelView_min.setCurrentItem(alarmMinutes % 60);
        } else {
            // With no stored time (-1), the default 21:00 is saved as 1260 minutes. The wheels are
            // positioned first, because setAlarmData reads them to schedule that first alarm.
            mSetting_alarm_time.setText("21:00");
            Preferences.putInt("my_alarm_id" , 60*21+0);
            mWheelView_hour.setCurrentItem(21);
            mWheelView_min.setCurrentItem(0);
            setAlarmData();
        }

	}

	@Override
	public void onClick(View v) {
        // Taps that come too quickly after the last one are dropped before any branch runs.
        if (GKUtils.isFastDoubleClick()) {
            return;    //点击过快不处理
        }
		if(mListener == null)
			return;

		if (v == mTitleLeftBtn) {
			mListener.onMenuClick();
		} else if (v == mTitleBackBtn) {
            ((Activity) mContext).finish();
            ((Activity) mContext).overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		} else if (v == mHeadArea) {
			mListener.onOpenHead();
		} else if (v == mThemeArea) {
			mListener.onOpenTheme();
		} else if (v == mMoreArea) {
			mListener.onOpenMore();
		} else if (v == mAboutUsArea) {
            if (!mIsAlarmShow) {
                mListener.onOpenAboutUs();
            }
        } else if (v == mLogoutBtn) {
            if (!mIsAlarmShow){
                showLogoutDialog();
            }

		} else if (v == mAlarmBtn) {
            setAlarmLayout();
        } else if (v == mSetting_alarm_cancel) {
            setAlarmLayout();
        } else if (v == mSetting_alarm_ok) {
            setAlarmLayout();
            setAlarmData();
        } else if (v == mServiceHotline) {
            callHotline();
        }
	}

    /**
     * Starts an ACTION_CALL intent straight away, with a number chosen by package, instead of
     * opening the dialer.
     */
    private void callHotline() {
        if (AppConfig.EDUQX_PACKAGE.equals(AppConfig.getPackage())) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://010-12345678"));
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://4000000000"));
            mContext.startActivity(intent);
        }
    }

    /**
     * Saves the wheel time as hour*60+min and arms a single RTC_WAKEUP alarm for its next
     * occurrence. For example, picking 21:00 when it is 22:30 gives a time earlier than now, so
     * one day is added and it fires tomorrow at 21:00.
     */
    private void setAlarmData() {
        int hour = mWheelView_hour.getCurrentItem();
        int min = mWheelView_min.getCurrentItem();
        mSetting_alarm_time.setText(GeneralTools.intTo2String(hour) + ":" + GeneralTools.intTo2String(min));
        Preferences.putInt("my_alarm_id", hour * 60 + min);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        // Seconds and milliseconds are cleared so the alarm fires on the minute and the
        // past-or-future check compares whole minutes.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }
        // Any earlier alarm is cancelled first, so repeated saves leave only one pending alarm.
        removeAlarmManager(mContext);
        Intent intent = new Intent(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    /**
     * Builds a PendingIntent with the same action and request code 0 as setAlarmData, so
     * AlarmManager matches it and cancels the alarm set there.
     */
    public void removeAlarmManager(Context ctx) {
        Intent intent = new Intent(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    /**
     * Toggles the picker by its current visibility, sliding it in from the bottom or out, and
     * keeps mIsAlarmShow in step for onClick.
     */
    private void setAlarmLayout() {
        if (mAlarmLayout.getVisibility() != VISIBLE) {
            Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_in_3s);
            mAlarmLayout.setAnimation(pushIn);
            mAlarmLayout.setVisibility(View.VISIBLE);
            mIsAlarmShow = true;
        } else {
            Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.v4_anim_bottom_out_3s);
            mAlarmLayout.setAnimation(pushOut);
            mAlarmLayout.setVisibility(View.GONE);
            mIsAlarmShow = false;
        }
    }

    /**
     * Only the positive button leads to logout; both buttons dismiss the dialog first.
     */
    private void showLogoutDialog() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.login_out_title);
		builder.setMessage(ralrano.core.R.string.login_out_msg);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				logout();
			}
		});		
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * When the token-expired flag is set, the server call is skipped and the user goes straight to
	 * login. Otherwise the wait dialog is shown, the device id is posted to the logout endpoint,
	 * and both the success and error handlers close the dialog and go to login, so a failed
	 * request still logs the user out locally.
	 */
	protected void logout() {
		boolean isTokenExpired = Preferences.getBoolean("do_token_expired", false);
		if (isTokenExpired) {
			skipToLoginPager();
		} else {
			// A dialog that is already showing is dismissed before show is called again.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (mDialog != null) {
				mDialog.show();
			}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("device", Preferences.getString("device_id", ""));
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject result) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					skipToLoginPager();
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					skipToLoginPager();
				}
			};
			mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost()
					+ "user/logout/", params,
					180000, true, success, error);
		}
	}
	/**
	 * User data is cleared and the login page is started before all tracked activities are
	 * finished, so the app still has a screen to move to.
	 */
	private void skipToLoginPager() {
		LoginTools.clearUserInfoOnLogoutSuccessed();
		Intent intent = new Intent(mContext,BaseLoginPager.class);
		mContext.startActivity(intent);
		AppManager.getAppManager().finishAllActivity();
	}
	
    /**
     * A non-empty URL loads into the rounded image, using the default drawable for all three
     * fallback images. An empty URL hides the image and draws a text avatar from mShowName
     * instead.
     */
    public void setUserHeader(String headUrl) {
		if(!GeneralTools.isEmpty(headUrl)){
            mHeadIcon.setVisibility(View.VISIBLE);
            mHeadDefaultIcon.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(headUrl, mHeadIcon,
            		R.drawable.user_default_icon,
            		R.drawable.user_default_icon,
            		R.drawable.user_default_icon);
		}else{
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
    }

	/**
	 * A zero or negative count hides the badge; a positive count shows it on the title left button
	 * with red text on a white background.
	 */
	public void setCountLabel(int totalCount) {
        if (totalCount <= 0) {
            mBadgeView.setVisibility(GONE);
        } else {
            mBadgeView.setVisibility(VISIBLE);
            mBadgeView.setBadgeCount(totalCount);
            mBadgeView.setTargetView(mTitleLeftBtn);
            mBadgeView.setTextColor(Color.parseColor("#ff0000"));
            mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
        }

	}

}
