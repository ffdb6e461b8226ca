/*
 * Binds a list of expert JSON objects to rows showing a name and a check icon, and keeps a
 * multi-selection keyed by each object's "id" string. clickPosition toggles an id and refreshes
 * the list so getView redraws the icons, while isSelectedAtPosition answers whether an id is
 * selected.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 专家列表的Adapter
 * 
 */
public class MPSMavenListAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Selection is held by id, not row position, so it stays correct if rows are reordered; each
	 * id is stored at most once.
	 */
	private List<String> mSelectedItems = new ArrayList<String>();
	private Context mContext;

	public MPSMavenListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.v4_send_question_maven_item, null);
			holder.check = (ImageView) convertView
					.findViewById(R.id.maven_check);
			holder.name = (TextView) convertView.findViewById(R.id.maven_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			String name = jsonObj.optString("name");
			// Empty names and the literal text "null", which optString returns for a JSON null,
			// show no name, so a recycled row does not keep its previous name.
			if (!GeneralTools.isEmpty(name) && !"null".equals(name)) {
				holder.name.setText(name);
			} else {
				holder.name.setText("");
			}
			
			final String userId = jsonObj.optString("id");
			// Both icon states are set on every bind, so a recycled row never keeps another
			// expert's check mark.
			if (mSelectedItems.contains(userId)) {
				holder.check.setImageResource(R.drawable.ic_v4_super_cb_selected);
			} else {
				holder.check.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}
		}

		return convertView;
	}

	/**
	 * Takes an expert id, not a position: a selected id is removed and any other is added, so two
	 * clicks on the same id restore the previous state.
	 */
	public void clickPosition(final String mavenId) {
		try {
			if (mSelectedItems.contains(mavenId)) {
				mSelectedItems.remove(mavenId);
			} else {
				mSelectedItems.add(mavenId);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes an id, not a position, and checks it against the current selection.
	 */
	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}

	final class ViewHolder {
		ImageView check;
		TextView name;
	}
}
