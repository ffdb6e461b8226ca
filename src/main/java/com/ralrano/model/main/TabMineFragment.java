/*
 * Builds the "mine" tab from stored preferences: display name, company and organisation, and the
 * user head image. While its view exists, the fragment stays registered with the dispatcher chosen
 * by headListeners, so a head change made elsewhere reaches onHeadChanged and redraws the image;
 * subclasses can swap the dispatcher. A tap on the head opens a chooser whose gallery or camera
 * request is started on the host activity, so the result arrives there and not here. The other
 * entries each start one activity by class name.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.RoundedImageView;

import java.io.File;

/**
 * “我的”页：头像（点击从相册或拍照更换，结果由主界面onActivityResult裁剪上传）、姓名、单位，
 * 入口：个人资料、学习记录、我的问答、设置。头像更换后经 listeners 通知它(OnHeadChangeListener)
 */
public class TabMineFragment extends Fragment implements View.OnClickListener, OnHeadChangeListener {

	/**
	 * Shared dispatcher for head-change notifications; static, so senders can reach it without a
	 * fragment reference.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnHeadChangeListener.class);

	private RoundedImageView mHead;
	private TextView mHeadDefault;

	/** 接收头像更换通知的分发器 */
	protected MPSMonitorProxy headListeners() {
		return listeners;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and removed in onDestroyView, so only fragments with a live view receive
		// head changes.
		headListeners().addListener(this);
		View root = inflater.inflate(R.layout.tab_mine_fragment, null);
		mHead = (RoundedImageView) root.findViewById(R.id.mine_head);
		mHeadDefault = (TextView) root.findViewById(R.id.mine_head_default);
		((TextView) root.findViewById(R.id.mine_name)).setText(AppConfig.getShowName());
		((TextView) root.findViewById(R.id.mine_org)).setText(Preferences.getString("company_name", "") + " "
				+ Preferences.getString("user_org_name", ""));
		// Draws the stored icon through the same path used for later changes; when nothing is
		// stored, an empty string is passed.
		onHeadChanged(Preferences.getString("icon", ""));
		// All five ids share onClick, which branches on the id.
		int[] ids = { R.id.mine_head_layout, R.id.mine_profile, R.id.mine_history, R.id.mine_question, R.id.mine_setting };
		for (int id : ids) {
			root.findViewById(id).setOnClickListener(this);
		}
		return root;
	}

	@Override
	public void onHeadChanged(String icon) {
		GeneralTools.setUserHeader(icon, mHead, mHeadDefault);
		GeneralTools.showDefaultHeader(mHeadDefault, AppConfig.getShowName(), true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mine_head_layout) {
			showChangeHeadDialog();
			return;
		}
		Intent intent = new Intent();
		if (id == R.id.mine_profile) {
			intent.setClassName(getActivity(), "com.ralrano.model.settings.MPSUserSettingPager");
		} else if (id == R.id.mine_history) {
			intent.setClassName(getActivity(), "com.ralrano.model.history.MPSHistoryPager");
		} else if (id == R.id.mine_question) {
			intent.setClassName(getActivity(), "com.ralrano.model.main.MPSZhiLiaoPager");
			intent.putExtra("open_mine_tab", true);
		} else {
			intent.setClassName(getActivity(), "com.ralrano.model.settings.MPSSettingPager");
		}
		startActivity(intent);
	}

	/** 从相册选择或拍照，结果交给主界面(MPSMainPager)的onActivityResult裁剪并上传 */
	private void showChangeHeadDialog() {
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_change_head_dialog, null);
		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(getActivity());
		builder.setTitle(ralrano.core.R.string.setting_user_selecte_head_photo);
		builder.setCustomView(headView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, null);
		final MPSCustom1BDialog dialog = builder.create();
		dialog.show();
		headView.findViewById(R.id.from_gallery_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Request code PHOTOCROP lets the host's result handler tell a gallery pick apart
				// from a camera shot.
				GeneralTools.getPicFromGallery(getActivity(), SettingUserView.PHOTOCROP);
			}
		});
		headView.findViewById(R.id.from_camare_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// A millisecond timestamp keeps each capture's file name distinct in the external
				// storage root.
				Uri photo = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/" + System.currentTimeMillis() + ".jpg"));
				// Stored statically so the later result handler can locate the captured file.
				SettingUserView.setPhotoUri(photo);
				GeneralTools.getPicFromCamera(getActivity(), photo, SettingUserView.PHOTOHRAPH);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view goes away, so head changes stop reaching views of a
		// destroyed layout.
		headListeners().removeListener(this);
		super.onDestroyView();
	}
}
