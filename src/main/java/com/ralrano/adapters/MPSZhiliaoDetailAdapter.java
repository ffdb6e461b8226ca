/*
 * Shows the answers under a question as list rows and lets the user like an answer from its row.
 * getItemViewType splits rows into two kinds, so the placeholder row and answer rows are recycled
 * separately. getView fills an answer row through a ViewHolder kept in the view's tag. A tap on
 * the like count goes to approve, which checks the local rules, shows the shared wait dialog and
 * sends the request through getJSONObject4Put. On success it changes the reply object in place and
 * calls notifyDataSetChanged, so getView redraws the new count and icon.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.modules.ZhiliaoReplyEntity.ReplyResults;
import com.ralrano.modules.ZhiliaoReplyEntity.UserInfo;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 知了-问题详情里的回答列表：作者、时间、内容和赞；点行内的赞直接点赞。id为-2的一行是“还没有回答”的占位。
 */
public class MPSZhiliaoDetailAdapter extends ArrayAdapter<ReplyResults> {

	private Context mContext;
	/**
	 * Wait dialog supplied by the caller; approve shows it and both request callbacks dismiss it.
	 */
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	public MPSZhiliaoDetailAdapter(Context context, List<ReplyResults> objects, MPSWaitDialog dialog,
			VolleyRequestHelper requestHelper) {
		super(context, 0, objects);
		mContext = context;
		mDialog = dialog;
		mRequestHelper = requestHelper;
	}

	@Override
	public int getViewTypeCount() {
		// Two kinds: 0 for an answer row and 1 for the placeholder row, matching what
		// getItemViewType returns.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the id -2 marks the placeholder row; any other id is an answer.
		return getItem(position).getId() == -2 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReplyResults reply = getItem(position);
		if (getItemViewType(position) == 1) {
			// The placeholder row has no data to bind, so a recycled view of this kind is returned
			// unchanged.
			return convertView != null ? convertView : View.inflate(mContext, R.layout.zhiliao_detail_empty_item, null);
		}
		ViewHolder holder;
		// Views are looked up once per new row view; a recycled view reuses the holder stored in
		// its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.zhiliao_detail_list_item, null);
			holder.header = (RoundedImageView) convertView.findViewById(R.id.headphoto);
			holder.defaultHeader = (TextView) convertView.findViewById(R.id.headphoto_default);
			holder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);
			holder.time = (TextView) convertView.findViewById(R.id.reply_time);
			holder.zan = (TextView) convertView.findViewById(R.id.reply_zan);
			holder.content = (TextView) convertView.findViewById(R.id.reply_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserInfo user = reply.getUser_info();
		// Falls back to the account name when the real name is empty or the literal text "null";
		// with no user_info the name is empty.
		String name = user == null ? "" : user.getReal_name();
		if (GeneralTools.isEmpty(name) || "null".equals(name)) {
			name = user == null ? "" : user.getAccount_name();
		}
		holder.ownerName.setText(name);
		String icon = user == null ? null : user.getIcon();
		// Without a usable icon URL the image view is hidden and a text placeholder is drawn from
		// the name. Both branches set both visibilities because the holder may come from a row
		// that took the other branch.
		if (GeneralTools.isEmpty(icon) || "null".equals(icon)) {
			holder.header.setVisibility(View.GONE);
			holder.defaultHeader.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(holder.defaultHeader, name, true);
		} else {
			holder.header.setVisibility(View.VISIBLE);
			holder.defaultHeader.setVisibility(View.GONE);
			MPSImageLoader.showHttpImageNotAnim(icon, holder.header, R.drawable.user_default_icon);
		}
		holder.time.setText(GKUtils.getFormatDate(mContext, reply.getCreate_time()));
		// Newlines become <br/> before HTML parsing so line breaks survive; the parsed text is
		// then turned into a plain string and trimmed.
		holder.content.setText(TextUtils.isEmpty(reply.getContent()) ? ""
				: Html.fromHtml(reply.getContent().replace("\n", "<br/>")).toString().trim());
		holder.zan.setText(String.valueOf(reply.getUp_number()));
		// Red icon when the current user has liked this answer, grey otherwise.
		holder.zan.setCompoundDrawablesWithIntrinsicBounds(reply.getHas_approved() ? R.drawable.ic_v4_airplane_good_red
				: R.drawable.ic_v4_airplane_good_grey, 0, 0, 0);
		// A new listener is set on each bind so it captures this row's reply, not the one a
		// recycled view showed before.
		holder.zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that isFastDoubleClick flags are dropped, so one gesture does not send the
				// request twice.
				if (!GKUtils.isFastDoubleClick()) {
					approve(reply);
				}
			}
		});
		return convertView;
	}

	/** 点赞，规则同回答详情页：赞过的、自己的回答不能再赞 */
	private void approve(final ReplyResults reply) {
		if (reply.getHas_approved()) {
			Toast.makeText(mContext, R.string.zhiliao_answer_zan, Toast.LENGTH_SHORT).show();
			return;
		}
		// Compares the stored "ue_id" preference with the author's id; when user_info is missing
		// this check is skipped.
		if (reply.getUser_info() != null && Preferences.getString("ue_id", "").equals(reply.getUser_info().getId())) {
			Toast.makeText(mContext, R.string.zhiliao_not_able, Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("approve", true);
		// The answer id is the last path segment, e.g. id 57 gives social/plane/discuss/57/ under
		// the v2 host.
		mRequestHelper.getJSONObject4Put(AppConfig.getHostV2() + "social/plane/discuss/" + reply.getId() + "/", params,
				180000, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						// The count is raised locally instead of reloading, e.g. 4 becomes 5; the
						// red icon follows from has_approved on the next bind.
						reply.setHas_approved(true);
						reply.setUp_number(reply.getUp_number() + 1);
						notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						// A 401 or 403 reply is treated as an expired login; any other failure,
						// including one with no network response, shows the generic error toast.
						if (error != null && error.networkResponse != null
								&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						} else {
							Toast.makeText(mContext, R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Cached child views of one answer row.
	 */
	private class ViewHolder {
		RoundedImageView header;
		TextView defaultHeader;
		TextView ownerName;
		TextView time;
		TextView zan;
		TextView content;
	}
}
