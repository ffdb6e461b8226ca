/*
 * Builds the rows of a discovery list from JSON objects, each row showing a title, a reply count,
 * and the owner's name and avatar. getView reuses rows through a ViewHolder tag and fills fields
 * from the item's top-level keys and its owner_info object. It falls back to placeholders when the
 * title, real name or icon is empty or is the literal text "null".
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Color;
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

/**
 * 知了-发现项列表adapter
 */
public class ZhiliaoFindListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    
    public ZhiliaoFindListAdapter(Context context, List<JSONObject> data) {
        super(context, 0, data);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        JSONObject jsonObj = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.zhiliao_find_list_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.itemCenterText);
            viewHolder.header = (RoundedImageView) convertView.findViewById(R.id.headphoto);
            viewHolder.defaultHeader = (TextView) convertView.findViewById(R.id.headphoto_default);
            viewHolder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);
            viewHolder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // The title color is overridden only when the app package matches this constant; otherwise
        // the layout's own color is kept.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            viewHolder.title.setTextColor(Color.parseColor("#333333"));
        }

        if (jsonObj != null) {
            // Exceptions thrown while filling are printed and swallowed, so fields set before the
            // failure keep their new values and later ones keep what the recycled row showed.
            try {
            	// 知了标题
                String title = jsonObj.optString("title").trim();
                // A title of only whitespace trims to empty and also gets the no-title string.
                if (!GeneralTools.isEmpty(title) && !"null".equals(title)) {
                    viewHolder.title.setText(title);
                }else {
                    viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
                }

                // 回复数.
                viewHolder.replyNum.setText("" + jsonObj.optInt("discuss_count"));

                // 知了发布者
                String ownerName = jsonObj.optJSONObject("owner_info").optString("real_name");
                String ownerAccountName = jsonObj.optJSONObject("owner_info").optString("account_name");
                String url = jsonObj.optJSONObject("owner_info").optString("icon");
        		
        		// Falls back to the account name when the real name is empty or "null"; for
        		// example, real_name "null" with account_name "u100" shows u100.
        		if (GeneralTools.isEmpty(ownerName) || "null".equals(ownerName)) {
        			ownerName = ownerAccountName;
				}
                viewHolder.ownerName.setText(ownerName);
                
            	// Both views get an explicit visibility in each branch, because a recycled row may
            	// be showing the other one. With no icon, a text header is drawn from the owner
            	// name; with an icon, the image loads with user_default_icon as its fallback.
            	if (GeneralTools.isEmpty(url) || "null".equals(url)) {
	            	viewHolder.header.setVisibility(View.GONE);
	            	viewHolder.defaultHeader.setVisibility(View.VISIBLE);
	            	GeneralTools.showDefaultHeader(viewHolder.defaultHeader, ownerName, true);
				} else {
					viewHolder.header.setVisibility(View.VISIBLE);
					viewHolder.defaultHeader.setVisibility(View.GONE);
					MPSImageLoader.showHttpImageNotAnim(url, viewHolder.header, R.drawable.user_default_icon);
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    
    private class ViewHolder {
        TextView title;// 知了标题
        RoundedImageView header;// 知了关联用户头像
        TextView defaultHeader;
        TextView ownerName;// 知了关联用户名
        TextView replyNum;// 回复数.
    }
}
