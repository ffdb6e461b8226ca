/*
 * Builds the rows of a home search result list from JSON objects, where the "type" field picks one
 * of four row layouts: question ("plane"), notice, news or course. Course rows get one child row
 * per entry in "content", showing only the first three, plus a bottom row that expands or
 * collapses the rest when there are more than three. Tapping a chapter routes by "media_type" to a
 * PDF viewer, a plan task preview or the video player. The PDF and plan task paths fetch their
 * configuration through the shared request helper while the shared wait dialog is up, and
 * cancelling that dialog cancels the helper's request. Video chapters play a file from external
 * storage when one named after the URL's last path segment exists, and stream the URL otherwise.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页 搜索界面的Adapter
 * 
 */
public class HomeSearchListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	/**
	 * Shared by every row's click handlers; shown before a fetch and dismissed in each response
	 * and error callback.
	 */
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;

	/**
	 * Relative to the external storage root; a chapter URL ending in "/abc.mp4" maps to "<external
	 * storage>/Android/data/<package>/files/media/abc.mp4".
	 */
	private static final String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/media/";

	public HomeSearchListAdapter(Context context, List<JSONObject> objects, VolleyRequestHelper requestHelper) {
		super(context, 0, objects);
		mContext = context;
		mRequestHelper = requestHelper;
		// Cancelling the wait dialog cancels the helper's pending request, so the user can abort a
		// chapter fetch.
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;

		// Views are inflated and looked up only for a new row; a recycled row reuses the holder
		// stored in its tag, so every type branch below must reset all visibilities itself.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, com.ralrano.phone.crtc.R.layout.v4_home_search_list_item, null);
			viewHolder.typeIcon = (ImageView) convertView.findViewById(com.ralrano.phone.crtc.R.id.item_type_icon);
			viewHolder.title = (TextView) convertView.findViewById(com.ralrano.phone.crtc.R.id.item_title_text);
			viewHolder.courseLayout = (LinearLayout) convertView.findViewById(com.ralrano.phone.crtc.R.id.item_course_layout);
			viewHolder.answerLayout = (LinearLayout) convertView.findViewById(com.ralrano.phone.crtc.R.id.reply_layout);
			viewHolder.courseIcon = (ImageView) convertView.findViewById(com.ralrano.phone.crtc.R.id.img_course_icon);
			viewHolder.replyNum = (TextView) convertView.findViewById(com.ralrano.phone.crtc.R.id.reply_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (jsonObj != null) {
			try {
				String type = jsonObj.optString("type");
				// Each branch clears courseLayout and sets every view's visibility, because a
				// recycled row may still hold chapter rows or visibilities from an item of another
				// type.
				if ("plane".equals(type)) {
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.answerLayout.setVisibility(View.VISIBLE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.typeIcon.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.v4_super_record_answer);

					viewHolder.title.setText(jsonObj.optString("title"));
					viewHolder.replyNum.setText(jsonObj.optString("discuss_count"));
				} else if ("notice".equals(type)) {
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.answerLayout.setVisibility(View.GONE);
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.typeIcon.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_super_type_notice);
				} else if ("news".equals(type)) {
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.answerLayout.setVisibility(View.GONE);
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.typeIcon.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_search_news_red);
				} else if ("course".equals(type)) {
					// Clearing first keeps a recycled course row from stacking its old chapter
					// rows under the new ones; every bind therefore starts collapsed.
					viewHolder.courseLayout.removeAllViews();
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.courseIcon.setVisibility(View.VISIBLE);
					viewHolder.answerLayout.setVisibility(View.GONE);
					viewHolder.typeIcon.setBackgroundResource(com.ralrano.phone.crtc.R.drawable.ic_v4_super_type_course);
					viewHolder.title.setText(jsonObj.optString("name"));
					
					// The course icon opens the outline for this course's image and id through the
					// shared dialog and request helper.
					viewHolder.courseIcon.setOnClickListener(new OutlineInfoListener(mContext, mDialog, mRequestHelper, jsonObj.optString("image"), jsonObj.optString("id")));

					final String courseThumb = jsonObj.optString("image");
					JSONArray courseArray = jsonObj.optJSONArray("content");
					// Chapter rows in display order, so the bottom toggle can show or hide them by
					// index.
					final List<View> itemViews = new ArrayList<View>();

					if(courseArray != null && courseArray.length() > 0){
						for (int i = 0; i < courseArray.length(); i++) {
							final View itemView = View.inflate(mContext, com.ralrano.phone.crtc.R.layout.v4_main_search_course_list_item, null);
							viewHolder.courseLayout.addView(itemView);
							itemViews.add(itemView);
							
							// Indexes 0 to 2 stay visible and later ones start hidden; with 5
							// chapters, chapters 1 to 3 show and 4 and 5 are hidden.
							if(i > 2){
								itemView.setVisibility(View.GONE);
							}

							// A non-object entry in "content" makes optJSONObject return null and
							// the chained call throw; the outer catch then ends binding for the
							// remaining chapters.
							final int chapterRatio = courseArray.optJSONObject(i).optInt("ratio");
							final int chapterType = courseArray.optJSONObject(i).optInt("media_type");
							final String chapterUrl = courseArray.optJSONObject(i).optString("url");
							final String userTaskId = courseArray.optJSONObject(i).optString("usertask_id");
							final String parentUserTaskId = jsonObj.optString("id");
							// Joins the course id and the chapter's user task id with a semicolon,
							// e.g. "12" and "34" give "12;34", which becomes the video's
							// user_task_id.
							final String videoHistoryPointId = parentUserTaskId + ";" + userTaskId;

							ImageView imageView = (ImageView) itemView.findViewById(com.ralrano.phone.crtc.R.id.chapter_ratio);
							TextView tView = (TextView) itemView.findViewById(com.ralrano.phone.crtc.R.id.chapter_title);
							tView.setText((i+1) + "."
									+ courseArray.optJSONObject(i).optString("title"));
							// Progress buckets: 0 or less, 1–39, 40–59, 60–79, 80–99, and 100 or
							// more; a ratio of 45 picks the 40_60 icon.
							if (chapterRatio <= 0) {
								imageView.setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_ratio_0);
							}else if(chapterRatio < 40){
								imageView.setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_ratio_0_40);
							}else if (chapterRatio < 60) {
								imageView.setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_ratio_40_60);
							} else if (chapterRatio < 80) {
								imageView.setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_ratio_60_80);
							} else if(chapterRatio < 100) {
								imageView.setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_ratio_80_99);
							} else{
								imageView.setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_ratio_100);
							}

							itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// The fast double click check drops a second tap so one
									// chapter does not open twice.
									if (!GKUtils.isFastDoubleClick()) {
										// media_type 1 is a PDF, 100 a plan task, and any other
										// value, including a missing one read as 0, is treated as
										// video.
										if (1 == chapterType) { // pdf
											openPDFDocument(userTaskId,
													chapterUrl, chapterRatio);
										} else if (100 == chapterType) { // 计划任务
											openPlanTask(userTaskId, chapterUrl, chapterRatio);
										} else { 
											// The local file name is the text after the last "/"
											// of the chapter URL; isMediaExisted cuts that name
											// again, which leaves a name without "/" unchanged.
											String fileName = getDownloadFileName(chapterUrl);
											if(isMediaExisted(fileName)){
												File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
												String path = file.getAbsolutePath();
												openVideo(videoHistoryPointId, path, courseThumb, "local", chapterRatio);
											} else {
												openVideo(videoHistoryPointId, chapterUrl, courseThumb, "network", chapterRatio);
											}
										}
									}
								}
							});
						}
						// The toggle row appears only when rows were hidden above, i.e. with four
						// or more chapters.
						if (courseArray.length() > 3) {
							final View bottomView = View.inflate(mContext, com.ralrano.phone.crtc.R.layout.v4_search_course_list_bottom, null);
							viewHolder.courseLayout.addView(bottomView);
							// Copied into a final local so the click handler can reach this row's
							// layout.
							final ViewHolder holder = viewHolder;
							bottomView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (!GKUtils.isFastDoubleClick()) {
										
										// The fourth row's visibility tells the state: hidden
										// means collapsed, so all rows are shown; otherwise rows
										// from index 3 on are hidden again. itemViews always has
										// more than three entries here.
										if(itemViews.get(3).getVisibility() == View.GONE){
											for (int i = 0; i < itemViews.size(); i++) {
												itemViews.get(i).setVisibility(View.VISIBLE);
											}
											((TextView)bottomView.findViewById(com.ralrano.phone.crtc.R.id.tv_title)).setText(R.string.mps_content_collapse);
											((ImageView)bottomView.findViewById(com.ralrano.phone.crtc.R.id.img_arrow)).setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_bottom_up);
											// Requests a redraw of the chapter layout after the
											// visibility changes.
											holder.courseLayout.postInvalidate();
										} else {
											for (int i = 0; i < itemViews.size(); i++) {
												if(i < 3){
													itemViews.get(i).setVisibility(View.VISIBLE);
												} else {
													itemViews.get(i).setVisibility(View.GONE);
												}
												
											}
											((TextView)bottomView.findViewById(com.ralrano.phone.crtc.R.id.tv_title)).setText(R.string.mps_content_expand);
											((ImageView)bottomView.findViewById(com.ralrano.phone.crtc.R.id.img_arrow)).setImageResource(com.ralrano.phone.crtc.R.drawable.ic_v4_bottom_down);
											holder.courseLayout.postInvalidate();
										}
									}
								}
							});
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Caches the row's child views in the row tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView typeIcon;
		TextView title;
		LinearLayout courseLayout;
		ImageView courseIcon;
		LinearLayout answerLayout;
		TextView replyNum;
	}

	/**
	 * 判断当前视频是否本地已存在
	 * @param mediaUrl : 视频地址链接
	 */
	public boolean isMediaExisted(String mediaUrl){
		// lastIndexOf returns -1 when there is no "/", so the substring starts at 0 and the whole
		// string is used as the name.
		String name = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
		File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + name);
		return file.exists();
	}
	
	/**
	 * 获得容器中要存储的音频名字。
	 */
	private String getDownloadFileName(String url) {
		// Stays null only when the substring throws, as for a null URL; the exception is printed,
		// not rethrown.
		String fileName = null;
		try {
			fileName = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}

	
	/**
	 * Opens a PDF chapter from its page manifest: a manifest cached under pdfId opens at once,
	 * otherwise it is fetched from baseUrl + ".manlist", cached and opened, and a null response or
	 * a non-auth failure falls back to the image-based document.
	 */
	private void openPDFDocument(final String pdfId, final String baseUrl, final int currentRatio) {
		
		// An empty URL or id shows the parameter error dialog and nothing is fetched.
		if(GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
			PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);			
		} else {
			String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
		if(GeneralTools.isEmpty(savedManlist)) {
    		// Without a cached manifest the network is required; offline, only the network dialog
    		// is shown.
    		if(!GeneralTools.isNetworkConnected()) {
    			PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
    		} else {
    			mDialog.show();
    			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						mDialog.dismiss();
						if(response != null) {
							// Caching the manifest under pdfId lets the next open of this chapter
							// skip the request.
							PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());
							PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class); 
							PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true, false);
							params.setCurrentRatio(currentRatio);
							PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
						} else {
							openIMGDocument(pdfId, baseUrl, currentRatio);
						}
					}
				};
				
				Response.ErrorListener error = new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mDialog.dismiss();
						if (error != null && error.networkResponse != null) {
							int statusCode = error.networkResponse.statusCode;
							// 401 and 403 show the token expired alert and return, so no image
							// fallback is tried.
							if (statusCode == 401 || statusCode == 403) {
								LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
								return;
							}
						} 
						openIMGDocument(pdfId, baseUrl, currentRatio);
					}
				};
				
				// The manifest URL is the document URL with ".manlist" appended; 180000 ms is a
				// three-minute timeout.
				mRequestHelper.getJSONObject4Get(baseUrl + ".manlist", 180000, false, success, error);
    		}
    	} else {
    		// A cached manifest opens without touching the network or the wait dialog.
    		PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class); 
			PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true, false);
			params.setCurrentRatio(currentRatio);
			PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
    	}
		}
	}
	
	/**
	 * Fetches baseUrl + ".gkp", stores the JSON in the default shared preferences under pdfId,
	 * parses it with Gson and opens the image pager at the chapter's current progress.
	 */
	private void openIMGDocument(final String pdfId, String baseUrl, final int currentRatio) {
		if(GeneralTools.isEmpty(baseUrl)) {
			Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
		} else {
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
	
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					SharedPreferences pdfPref = PreferenceManager.getDefaultSharedPreferences(mContext);
					if(response != null) {
						// commit writes synchronously, so the cached copy exists before the pager
						// starts.
						pdfPref.edit().putString(pdfId, response.toString()).commit();
						PDFGkp pdfGkp = new Gson().fromJson(response.toString(), PDFGkp.class);
						Intent intent = new Intent(mContext, MPSPDFImgPager.class);
						intent.putExtra("pdf_id", pdfId);
						intent.putExtra("pdf_gkp", pdfGkp);
						intent.putExtra("pdf_update_ratio_flag", true);
						intent.putExtra("pdf_current_ratio", currentRatio);
						// The watermark is the stored account name, or empty when none is saved.
						intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
						mContext.startActivity(intent);
					} else {
						// A null response falls back to the copy cached by an earlier successful
						// fetch under the same id; without one, an invalid URL toast is shown.
						String cache = pdfPref.getString(pdfId, "");
						if(!TextUtils.isEmpty(cache)){
							PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);
							Intent intent = new Intent(mContext, MPSPDFImgPager.class);
							intent.putExtra("pdf_id", pdfId);
							intent.putExtra("pdf_gkp", pdfGkp);
							intent.putExtra("pdf_update_ratio_flag", true);
							intent.putExtra("pdf_current_ratio", currentRatio);
							intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
							mContext.startActivity(intent);
						} else {
							GeneralTools.showToast(mContext, R.string.invalid_url);
						}
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					// 401 and 403 show the token expired alert, 404 shows the parameter error
					// dialog, and every other failure, including one with no HTTP response, shows
					// the invalid URL dialog.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						} else if (statusCode == 404) {
							PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
							return;
						}
					} 
					PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
				}
			};
			mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", 180000, false, success, error);
		}
	}
	
	/**
	 * Fetches the plan task configuration from confUrl as raw text and passes it unparsed to the
	 * preview pager, together with the page count and current progress.
	 */
	private void openPlanTask(final String userTaskId, String confUrl, final int currentRatio) {
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				if (response != null) {
					// The count stays 0 when the text is not JSON or has no "result" array, since
					// the null array's length() throws and is caught; the pager still opens.
					int totalCount = 0;
					try {
						totalCount = new JSONObject(response).optJSONArray("result").length();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
					intent.putExtra("title_res_id", R.string.plantask_see_title);
					intent.putExtra("net_conf", response);
					intent.putExtra("update_ratio_able", true);
					intent.putExtra("usertask_id", userTaskId);
					intent.putExtra("current_ratio", currentRatio);
					intent.putExtra("total_page", totalCount);
					mContext.startActivity(intent);
				} else {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 and 403 show the token expired alert; the toast is shown only when there is
				// no HTTP response at all.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				} else {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		
		mRequestHelper.getStringObject4Get(confUrl, 180000, false, success, error);
	}
	
	/**
	 * Starts the video player with the URL or local path, "local" or "network" as play type, the
	 * cover image, the progress and a flag allowing progress updates.
	 */
	private void openVideo(String userTaskId, String videoUrl, String bigCover, String location, int currentRatio) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);

		bundle.putString("play_type", location);// 本地播放local，网络播放network
		bundle.putString("user_task_id", userTaskId);
		bundle.putInt("current_ratio", currentRatio);//视频进度
		bundle.putString("big_cover", bigCover);//视频封面
		bundle.putBoolean("update_ratio_able", true);
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}
}
