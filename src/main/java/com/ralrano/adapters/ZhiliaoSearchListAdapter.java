/*
 * Renders search results, each a flat JSON object, as list rows with title, reply count, owner
 * name and avatar. Like the personal-list adapter, it caches row views in a ViewHolder kept as the
 * row tag. It reads fields directly from the item and checks owner_info for null instead of
 * relying on a catch.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import ralrano.core.component.RoundedImageView;

import java.util.List;

import org.json.JSONObject;

public class ZhiliaoSearchListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;

    /**
     * Resource id 0 is never used, since getView inflates v4_zhiliao_search_list_item itself.
     */
    public ZhiliaoSearchListAdapter(Context context, List<JSONObject> objects) {
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject jsonObj = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.v4_zhiliao_search_list_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.header = (RoundedImageView) convertView.findViewById(R.id.headphoto);
            viewHolder.defaultHeader = (TextView) convertView.findViewById(R.id.headphoto_default);
            viewHolder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);
            viewHolder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {
            // The title is trimmed only for the emptiness test. A JSON null comes back from
            // optString as "null" and also falls back to the no-title string.
            String title = jsonObj.optString("title").trim();
            if (TextUtils.isEmpty(title) || "null".equals(title)) {
                viewHolder.title.setText(ralrano.core.R.string.zhiliao_no_title);
            } else {
                viewHolder.title.setText(jsonObj.optString("title"));
            }

            // An absent discuss_count shows as "0".
            viewHolder.replyNum.setText(jsonObj.optInt("discuss_count") + "");
            JSONObject ownerObj = jsonObj.optJSONObject("owner_info");
            // When owner_info is absent, the name and avatar views are not touched and keep
            // whatever the recycled row last showed.
            if (ownerObj != null) {
                String showname = ownerObj.optString("real_name");
                // real_name wins unless it is empty or the text "null"; then account_name is
                // shown.
                if (GeneralTools.isEmpty(showname) || "null".equals(showname)) {
                    showname = ownerObj.optString("account_name");
                }
                viewHolder.ownerName.setText(showname);
                String icon = ownerObj.optString("icon");
                if (!GeneralTools.isEmpty(icon) && !"null".equals(icon)) {
                    viewHolder.header.setVisibility(View.VISIBLE);
                    viewHolder.defaultHeader.setVisibility(View.GONE);
                    // No placeholder drawable is passed here, unlike the personal list's call.
                    MPSImageLoader.showHttpImageNotAnim(icon, viewHolder.header);
                } else {
                    // With no usable icon, the text header is built from the shown name.
                    viewHolder.header.setVisibility(View.GONE);
                    viewHolder.defaultHeader.setVisibility(View.VISIBLE);
                    GeneralTools.showDefaultHeader(viewHolder.defaultHeader, showname, true);
                }
            }
        }
        return convertView;
    }

    private class ViewHolder {

        TextView title;
        RoundedImageView header;
        TextView defaultHeader;
        TextView ownerName;
        TextView replyNum;
    }
}
