/*
 * Renders the user's own discussion entries, each a JSON object, as list rows showing title, reply
 * count, owner name, avatar and a new-reply marker. getView reuses recycled rows through a
 * ViewHolder stored as the row's tag. It reads most fields from the nested plane_info object and
 * the unread count from the outer object. Parsing failures are caught and logged per row, so one
 * malformed entry does not stop the list from drawing.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

public class ZhiliaoMineListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;

    /**
     * Passing 0 as the resource id is harmless because getView inflates its own layout instead of
     * using ArrayAdapter's default row view.
     */
    public ZhiliaoMineListAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject jsonObj = getItem(position);
        ViewHolder viewHolder;
        // Views are looked up once per new row and cached in the tag, so recycled rows skip
        // findViewById while the list scrolls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.zhiliao_mine_list_item, null);
            viewHolder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);
            viewHolder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
            viewHolder.title = (TextView) convertView.findViewById(R.id.itemCenterText);
            viewHolder.headDefault = (TextView) convertView.findViewById(R.id.headphoto_default);
            viewHolder.headPhoto = (RoundedImageView) convertView.findViewById(R.id.headphoto);
            viewHolder.newReplyIndicator = convertView.findViewById(R.id.new_reply_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only the build whose package matches HOMEINNS_PACKAGE recolors the title; every other
        // build keeps the layout's color.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            viewHolder.title.setTextColor(Color.parseColor("#333333"));
        }
        if (jsonObj != null) {
            try {
                // If plane_info is missing, this is null and the next line throws. The outer catch
                // only logs it, so the row's views keep what they showed before.
                JSONObject planeInfo = jsonObj.optJSONObject("plane_info");

                String title = planeInfo.optString("title").trim();
                // optString turns a JSON null into the text "null", so that text also counts as no
                // title. The trimmed value is used only for this test; the untrimmed title is what
                // gets shown.
                if (TextUtils.isEmpty(title) || "null".equals(title)) {
                    viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
                } else {
                    viewHolder.title.setText(planeInfo.optString("title"));
                }
                // A missing discuss_count is shown as "0".
                viewHolder.replyNum.setText(planeInfo.optInt("discuss_count") + "");

                String showName = "";
                String headUrl = "";
                // A missing owner_info makes these chained calls throw. The inner catch leaves
                // showName and headUrl empty, so the row still gets a name line and the default
                // header.
                try {
                    String realName = planeInfo.optJSONObject("owner_info")
                            .optString("real_name");
                    String accountName = planeInfo.optJSONObject("owner_info")
                            .optString("account_name");
                    headUrl = planeInfo.optJSONObject("owner_info")
                            .optString("icon");
                    // real_name is preferred; for example, real_name "null" with account_name
                    // "liu" shows "liu".
                    if (GeneralTools.isEmpty(realName) || "null".equals(realName)) {
                        showName = accountName;
                    } else {
                        showName = realName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewHolder.ownerName.setText(showName);
                // Both avatar views get explicit visibility in each branch, because a recycled row
                // may still be in the other state.
                if (!GeneralTools.isEmpty(headUrl) && !"null".equals(headUrl)) {
                    viewHolder.headPhoto.setVisibility(View.VISIBLE);
                    viewHolder.headDefault.setVisibility(View.GONE);
                    MPSImageLoader.showHttpImageNotAnim(headUrl, viewHolder.headPhoto,
                            R.drawable.user_default_icon);
                } else {
                    viewHolder.headPhoto.setVisibility(View.GONE);
                    viewHolder.headDefault.setVisibility(View.VISIBLE);
                    GeneralTools.showDefaultHeader(viewHolder.headDefault, showName, true);
                }
                // The unread count sits on the outer object, not on plane_info. For example, 3
                // shows the marker, while 0 or an absent key hides it.
                int newMessageNum = jsonObj.optInt("new_messages_num");
                if (newMessageNum > 0) {
                    viewHolder.newReplyIndicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.newReplyIndicator.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return convertView;
    }

    private class ViewHolder {

        TextView ownerName;
        TextView replyNum;
        TextView title;
        TextView headDefault;
        RoundedImageView headPhoto;
        View newReplyIndicator;
    }
}
