/*
 * Binds each row of a feed list from a server-supplied HashMap: avatar, name, relative time, HTML
 * content, a picture grid, a line of likers, a comment list and an owner-only delete button.
 * getView drives each bind, calling setImgesToGridView, setReviewToListView (which also wires the
 * row's review button through registReviewListener) and deletePublishInfo. The review button opens
 * a like/comment popup, which leads to publishReview or cancleApprove. Requests go out through
 * NetManagement, and replies arrive at Handler subclasses that edit the row maps in place and then
 * call refersh to rebind. Fields such as content_id, review_content, review_id, flag and isApprove
 * carry state from popup clicks into request building, so they must be set before the request
 * methods read them.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.friends.img.ImagePagerActivity;
import com.norterix.net.microsearchdoctor.util.AppDataUtil;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页我的最新消息Adapter
 * 
 */
@SuppressLint("HandlerLeak")
public class RecentNewsAdapter extends BaseAdapter {
	/**
	 * Rows of the list, one map per row; the constructor replaces this with the caller's list
	 * object itself, so removals made here also change the caller's list.
	 */
	public List<HashMap<String, Object>> hashMaps = new ArrayList<HashMap<String, Object>>();
	Context context;
	private NetManagement netManagement;
	private final FDImageLoader mFdImageLoader;
	/**
	 * Field initializers run before the constructor body, so callBackDeletePublishInfo already
	 * exists when it is assigned here.
	 */
	private final Handler mHandler;
	/**
	 * Keys looked up in each row map and in its nested picture and review maps.
	 */
	private final String CONTENT_ID = "content_id";
	private final String CONTENT = "content";
	private final String ADD_TIME = "add_time";
	private final String HEAD_PORTRAIT_THMB = "head_portrait_thmb";
	private final String PIC = "pic";
	private final String REVIEW_TIME = "review_time";
	private final String CONTENT_PIC_LIST = "content_pic";

	private final String FROM = "from";
	/**
	 * Width handed in by the caller; getView's picture cells use it to size three square
	 * thumbnails per grid row.
	 */
	int w;
	int h;
	/**
	 * Review background layout of the most recently bound row; getView overwrites it on every bind
	 * and the like popup passes it to cancleApprove.
	 */
	private LinearLayout approve_bg_LinearLayout;
	/**
	 * Request credentials refreshed by getData before each request; doc_id is also compared with
	 * row owners and reviewers.
	 */
	private String client_key;
	private String token;
	private String device_id;
	private String type;
	private String doc_id;
	private String content_doc_id;
	/**
	 * Set by sendComment and sendApprove just before publishReview reads it into the request
	 * values.
	 */
	private String content_id;
	EditText et_review_content;
	private Button review_btn;
	/**
	 * Like/comment popup; its measured width and height are used to place it beside the review
	 * button.
	 */
	private PopupWindow mMorePopupWindow;
	private int mShowMorePopupWindowWidth;
	private int mShowMorePopupWindowHeight;
	private final String APPROVE = "approve";
	/**
	 * Overwritten for every bound row that has comments, so after a layout pass it refers to the
	 * last such row.
	 */
	ApproveAdapter reviewAdapter = null;
	private String review_content;
	List<HashMap<String, Object>> reviewData;
	/**
	 * Written by changeIsApprove: review_id holds the current user's like id, and flag tells
	 * whether that user already liked the row.
	 */
	private String review_user_id;
	private String review_id;
	boolean flag = false;
	/**
	 * Row chosen in deleteInfo, removed from hashMaps only when the delete reply reports success.
	 */
	private Map<String, Object> pendingDeleteMap;

	public RecentNewsAdapter(Context context, List<HashMap<String, Object>> publishList, int w, int h) {
		this.context = context;
		this.w = w;
		this.h = h;
		hashMaps = publishList;

		netManagement = NetManagement.getNetManagement(context);

		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		this.context = context;
		netManagement = NetManagement.getNetManagement(context);
		mHandler = callBackDeletePublishInfo;
		// Loads doc_id and the other credentials now, because row binding compares doc_id with
		// comment authors before any request runs.
		getData();
	}

	@Override
	public int getCount() {
		// Count follows the shared list, so callers must call refersh after changing it.
		return hashMaps.size();
	}

	@Override
	public Object getItem(int position) {
		return hashMaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 将图片添加到GridView
	 */
	public void setImgesToGridView(GridView imgesGridView, Context context,
			Map<String, Object> map) {

		// 添加评论图片
		String pic = map.get(CONTENT_PIC_LIST).toString().trim();
		// The value is tested through its string form; an empty string hides the grid, and
		// anything else is cast to a list of picture maps below.
		if ("".equals(pic) || pic == null) {
			imgesGridView.setVisibility(View.GONE);
		} else {
			// A value that is not a List makes the cast throw, and the catch below only prints it,
			// leaving the grid's visibility as the recycled view had it.
			try {
				@SuppressWarnings("unchecked")
				final List<HashMap<String, Object>> imges = (List<HashMap<String, Object>>) map
						.get(CONTENT_PIC_LIST);

				if (imges != null && imges.size() > 0) {
					imgesGridView.setVisibility(View.VISIBLE);
					int size = imges.size();
					// URLs are kept in grid order so the tapped cell's position is also the index
					// into this array in the pager.
					final String[] arr = new String[size];
					for (int i = 0; i < arr.length; i++) {
						arr[i] = DataUtils.getString(imges.get(i), PIC)
								.toString().trim();
					}
					imgesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
							imageBrower(position, arr);
							
						}
					});
					
					// A new inner adapter is built on each bind and closes over this row's picture
					// list.
					BaseAdapter imgesAdapter = new BaseAdapter() {

						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							ViewHolder holder;
							if (convertView == null) {
								holder = new ViewHolder();
								convertView = LayoutInflater.from(context)
										.inflate(R.layout.item_publish_img_gv,
												parent, false);
								holder.imageView = (ImageView) convertView
										.findViewById(R.id.item_publish_img_iv);
								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}

							// The cast requires the image's parent in item_publish_img_gv to be a
							// RelativeLayout.
							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.imageView
									.getLayoutParams();
							// Local h shadows the field; the cells are square with side (w - 60) /
							// 3, so w = 720 gives 220.
							int h = (w - 60) / 3;
							rl.height = h;
							rl.width = h;
							holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							holder.imageView.setLayoutParams(rl);
							String picString = DataUtils.getString(
									imges.get(position), PIC).toString().trim();
							// An empty URL leaves whatever image the recycled cell showed before.
							if (picString != null && !"".equals(picString)) {

								mFdImageLoader.displayImage(picString,
										holder.imageView);
							}

							return convertView;
						}

						@Override
						public long getItemId(int position) {
							return position;
						}

						@Override
						public HashMap<String, Object> getItem(int position) {
							return imges.get(position);
						}

						@Override
						public int getCount() {
							return imges.size();
						}
					};

					imgesGridView.setAdapter(imgesAdapter);
				} else {
					imgesGridView.setVisibility(View.GONE);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens ImagePagerActivity with the full URL array and the tapped index, under the extras
	 * "image_urls" and "image_index".
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}

	/**
	 * Caches the single image view of a picture cell so recycled cells skip findViewById.
	 */
	private static class ViewHolder {
		ImageView imageView;
	}

	/**
	 * Reads the row's "reviews" map, whose "praise" and "comment" entries may each be a list or an
	 * empty string, shows the likers' line and a fully expanded comment list, and finally wires
	 * the review button with this row's lists.
	 */
	public void setReviewToListView(final TextView mTextView,
			GridView reviewGridView, final ListView reviewListView,
			final HashMap<String, Object> map, Context context,
			final int position, final View view) {
		final HashMap<String, Object> reviews = (HashMap<String, Object>) map
				.get("reviews");
		List<HashMap<String, Object>> xList = null;
		// An empty list prints as "[]", so both "" and "[]" mean the row has no likes.
		String praise = reviews.get("praise").toString();
		if ("".equals(praise) || praise == null || "[]".equals(praise)) {
			mTextView.setVisibility(View.GONE);
			reviewGridView.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(praise)) {

				xList = (List<HashMap<String, Object>>) reviews.get("praise");
				final List<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
				mTextView.setVisibility(View.VISIBLE);
				mList.clear();
				mList.addAll(xList);
				StringBuilder sbBuilder = new StringBuilder();
				// Each pass rebuilds the text from all names so far, and only the last pass's text
				// remains; names A and B give the builder "A,B," and the text "A,B".
				for (int i = 0; i < mList.size(); i++) {
					String review_user_name = mList.get(i)
							.get("review_user_name").toString();
					sbBuilder.append(review_user_name + ",");
					String likeUsers = sbBuilder
							.substring(0, sbBuilder.lastIndexOf(",")).toString();
					// LinkMovementMethod is needed for the ClickableSpans from addClickablePart to
					// receive touches.
					mTextView.setMovementMethod(LinkMovementMethod.getInstance());
					mTextView.setText(
							addClickablePart(likeUsers),
							TextView.BufferType.SPANNABLE);
				}
			} else {
				mTextView.setVisibility(View.GONE);
				reviewGridView.setVisibility(View.GONE);
			}
		}

		String comment = reviews.get("comment").toString();
		if (!TextUtils.isEmpty(comment) && !"[]".equals(comment)) {
			// The list object stored in the reviews map is used directly, so later removals from
			// it change what the next bind reads.
			reviewData = (List<HashMap<String, Object>>) reviews
					.get("comment");
			reviewAdapter = new ApproveAdapter(context, reviewData);
			reviewListView.setAdapter(reviewAdapter);
			// Tapping a comment offers deletion only when its author is the current user (doc_id),
			// and position identifies the row for the delete handler.
			reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int p, long id) {

					reviewData = (List<HashMap<String, Object>>) reviews
							.get("comment");
					LogUtils.d("jiesu--" + reviewData.toString());

					String review_id = reviewData.get(p).get("review_id")
							.toString();
					String review_user_id = reviewData.get(p)
							.get("review_user_id").toString();
					// doc_id comes from getData in the constructor and must be loaded before a
					// comment is tapped.
					if (doc_id.equals(review_user_id)) {
						deleteReview(reviewListView, review_id, reviewData,
								position);
					}
					// Notifies the adapter held in the field, which is the one created by the most
					// recent bind.
					reviewAdapter.notifyDataSetChanged();
				}

			});
			reviewListView.setVisibility(View.VISIBLE);
			//动态计算ListView高度
			int totalHeight = 0;  
	        for (int i = 0; i < reviewAdapter.getCount(); i++) {  
	            View listItem = reviewAdapter.getView(i, null, reviewListView);  
	            listItem.measure(0, 0); // 计算子项View的宽高  
	            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
	        }  
	  
	        ViewGroup.LayoutParams params = reviewListView.getLayoutParams();  
	        // Three items of 40 with a divider of 2 give 120 + 2 × 2 = 124.
	        params.height = totalHeight + (reviewListView.getDividerHeight() * (reviewListView.getCount() - 1));  
	      
	        reviewListView.setLayoutParams(params); 
		} else {
			// A null list reaches ReviewHandler, which then stores a new list under the reviews
			// map instead of appending.
			reviewData = null;
			reviewListView.setVisibility(View.GONE);
		}

		// xList is null when the row has no likes; both lists travel to the popup through the
		// button listener.
		registReviewListener(context, view, map, xList, reviewData, position);
	}

	/**
	 * Prefixes a one-character placeholder that an ImageSpan draws as the like icon, gives each
	 * comma-separated name a ClickableSpan whose click does nothing and whose underline is
	 * removed, then appends a count suffix.
	 */
	private SpannableStringBuilder addClickablePart(String str) {
		ImageSpan span = new ImageSpan(context, R.drawable.likeicon);
		SpannableString spanStr = new SpannableString("p");
		spanStr.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		SpannableStringBuilder ssb = new SpannableStringBuilder(spanStr);
		ssb.append(str);
		final String[] likeUsers = str.split(",");

		if (likeUsers.length > 0) {
			int offset = 0;
			for (int i = 0; i < likeUsers.length; i++) {
				final String name = likeUsers[i];
				// The leading "p" carries the like icon, so every name offset is shifted by its
				// length (1). offset counts the names and commas before this one, so for "A,AB"
				// the name "AB" starts at 2 + 1 = 3.
				int start = offset + spanStr.length();
				offset += name.length() + 1;
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, start, start + name.length(), 0);
			}
		}
		// The count is the number of pieces split by commas, so "A,B" appends 等2个人点赞了这个说说.
		return ssb.append("等" + likeUsers.length + "个人点赞了这个说说");
	}

	/**
	 * 获取用户数据
	 */
	public List<String> getUserInfo(Context context) {

		String client_key = "YOUR_CLIENT_KEY";
		String device_id = FDOtherUtil.getUUID(context).replace(":", "");
		String token = FDSharedPreferencesUtil.get(context, "msd", "token");
		String user_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		List<String> list = new ArrayList<String>();
		list.add(client_key);
		list.add(device_id);
		list.add(token);
		list.add(user_id);
		return list;

	}

	/**
	 * 数据刷新
	 */

	public void refersh() {

		// Only notifies the list; callers change hashMaps or a row map first so the rebind shows
		// the change.
		notifyDataSetChanged();
	}

	/**
	 * 删除对话框
	 * 
	 * @param intefaceURL
	 * @param paraName
	 * @param paraValue
	 */
	public void deleteInfo(final String intefaceURL, final String paraName,
			final String paraValue) {
		// 弹出对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Nothing is sent until the positive button is pressed; the negative button has no
		// listener and only closes the dialog.
		builder.setTitle("确定删除吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 字段名
				String[] keys = new String[5];
				// Keys pair by index with the values built from getUserInfo plus paraValue, so
				// both arrays have five entries.
				keys[0] = "client_key";
				keys[1] = "device_id";
				keys[2] = "token";
				keys[3] = "doc_id";
				keys[4] = paraName;

				// 字段值
				String[] values = null;
				List<String> strings = getUserInfo(context);
				strings.add(paraValue);
				netManagement = NetManagement.getNetManagement(context);

				values = strings.toArray(new String[0]);
				String dialogText = null;
				int size = strings.size();
				// After the append, size - 2 is the current doc_id and size - 1 is paraValue; the
				// first row owned by that user with that content_id is used, and with no match
				// nothing is sent.
				for (int i = 0; i <hashMaps.size(); i++) {

					Map<String, Object> map = hashMaps.get(i);
					Object userID = map.get("doctor_id");
					Object contentID = map.get(CONTENT_ID);
					if (strings.get(size - 2).equals(userID)
							&& strings.get(size - 1).equals(contentID)) {
						// The row is remembered here and dropped from the list only when the
						// success branch of callBackDeletePublishInfo runs and calls refersh().
						pendingDeleteMap = map;
						// The reply goes to callBackDeletePublishInfo; dialogText is null here.
						netManagement.getJson(context, callBackDeletePublishInfo, keys, values, intefaceURL, dialogText);

						break;
					}

				}
			}
		});

		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 删除发布的消息处理者
	 */

	Handler callBackDeletePublishInfo = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// 2001 is logged as the request being sent, 2002 carries the reply map, and
					// 2003 is treated as a failed request.
					switch (msg.what) {
					case 2001:
						Log.d("", "send request delete content");
						break;
					case 2002:
						Log.d("", "send request delete content success");

						Map<String, Object> map = (Map<String, Object>) msg.obj;

						String state = DataUtils.getString(map, "state")
								.toString().trim();

						// Accepts a state containing 10001 but not -10001, so "10001" succeeds and
						// "-10001" fails; the other handlers use the same test.
						if (state.contains("10001")&&!state.contains("-10001")) {
							FDToastUtil.show(context, "删除信息成功。");
							// HashMap equality compares contents, so the first row equal to the
							// remembered one is removed.
							hashMaps.remove(pendingDeleteMap);
							refersh();
						} else {
							Log.d("", "send request delete content failure");
							FDToastUtil.show(context, "删除信息失败。");
						}

						break;
					case 2003:
						Log.d("", "send request delete content failure");
						FDToastUtil.show(context, "删除信息失败。");

						break;
					default:
						break;
					}
					// Returning false lets the Handler's own handleMessage run as well.
					return false;
				}
			});

	/**
	 * Deletes button
	 * 
	 * @param view
	 * @param map
	 */
	public void deletePublishInfo(View view, final Map<String, Object> map) {
		// The button is visible only on the current user's rows; INVISIBLE keeps its space in the
		// layout, and with no stored doc_id the recycled state stays.
		final Button delete_publish = (Button) view
				.findViewById(R.id.item_delete_publish_btn);
		String user_id = FDSharedPreferencesUtil.get(view.getContext(), "msd", "doc_id");
		Object currentUser = map.get("doctor_id");
		if (user_id != null) {
			delete_publish.setVisibility(user_id.equals(currentUser) ? View.VISIBLE : View.INVISIBLE);
		}
		// 按钮
		delete_publish.setTag(map);
		// The tag holds the row map bound last, so a recycled view deletes the row it currently
		// shows.
		delete_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> tag;
				try {
					tag = (Map<String, Object>) v.getTag();
				} catch (Exception e) {
					return;
				}
				if (tag == null) {
					return;
				}
				Object object = tag.get(CONTENT_ID);

				String current_user_id = FDSharedPreferencesUtil.get(v.getContext(), "msd",
						"doc_id");
				// Ownership is checked again at click time against the stored doc_id before the
				// dialog opens.
				if (current_user_id != null && object != null && current_user_id.equals(tag.get("doctor_id"))) {
					String intefaceURL = Interfaces.deleteInformation;
					String paramName = CONTENT_ID;
					String paramValue = object.toString();
					deleteInfo(intefaceURL, paramName, paramValue);
				}
			}
		});
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class HoldView {
		ImageView head_img;
		TextView nickname;
		TextView publish_date;
		TextView content;
		GridView imageGridView;
		ListView reviewListView;
		LinearLayout review_bg_LinearLayout;
		GridView approveGridView;
		TextView tv_approve;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HoldView holdView;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = View.inflate(context, R.layout.activity_publish_list_item, null);
			holdView.head_img = (ImageView) convertView.findViewById(R.id.head_img_iv);
			holdView.nickname = (TextView) convertView.findViewById(R.id.nickname_number_txt);
			holdView.publish_date = (TextView) convertView.findViewById(R.id.publish_date_txt);
			holdView.content = (TextView) convertView.findViewById(R.id.content_txt);
			convertView.setTag(holdView);
			// 评论信息
			holdView.reviewListView = (ListView) convertView
					.findViewById(R.id.review_list_lv);
			// 图片列表
			holdView.imageGridView = (GridView) convertView
					.findViewById(R.id.content_imgs_gv);
			// 评论外层布局
			holdView.review_bg_LinearLayout = (LinearLayout) convertView
					.findViewById(R.id.review_list_lv＿bg);
			// 点赞人列表
			holdView.approveGridView = (GridView) convertView
					.findViewById(R.id.approve_gv);
			// 点赞
			holdView.tv_approve = (TextView) convertView
					.findViewById(R.id.tv_approve);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}

		// This local context, taken from the list's parent, shadows the field for the bind calls
		// below.
		Context context = parent.getContext();
		HashMap<String, Object> map = hashMaps.get(position);
		// 头像
		Object headImgUri = map.get(HEAD_PORTRAIT_THMB);
		// A missing or empty avatar URL shows the default picture, so recycled rows do not keep
		// another row's avatar.
		if (headImgUri != null && !"".equals(headImgUri)) {
			mFdImageLoader.displayImage(headImgUri.toString(), holdView.head_img);
		} else {
			holdView.head_img.setImageResource(R.drawable.center_top_pic);
		}
		// 昵称
		holdView.nickname.setText((DataUtils.getString(map, "doctor_name")).toString().trim());
		// 消息发布时间
		String addTime = DataUtils.getString(map, ADD_TIME).toString().trim();
		long lastTime1;
		long currentMillis = System.currentTimeMillis();

		// add_time is read as seconds and multiplied by 1000 to compare with currentTimeMillis; a
		// time not before now shows 刚刚, and an unparsable value leaves the recycled text as it
		// was.
		if (!"".equals(addTime) && addTime != null) {
			try {
				lastTime1 = Long.parseLong(addTime);
				if (currentMillis > lastTime1 * 1000) {
					holdView.publish_date.setText(AppDataUtil.getTimeAgo(currentMillis, lastTime1 * 1000));
				} else {

					holdView.publish_date.setText("刚刚");
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {
			holdView.publish_date.setText("刚刚");
		}

		String from = DataUtils.getString(map, FROM);
		String content = map.get(CONTENT).toString();

		// Rows whose from value is "2" get green text and an orange HTML heading line before the
		// content.
		if ("2".equals(from)) {
			holdView.content.setTextColor(0xff53c292);
			content = "<font color='#ed6614'>我在微寻发现了一个好东东，分享给大家哦</font><br/>"
					+ content;
			holdView.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		// The content is rendered as HTML, so tags in it, including the heading above, are
		// interpreted.
		holdView.content.setText(Html.fromHtml(content));
		// Remembered for cancleApprove; then the pictures, likes and comments (including the
		// review button), and the delete button are bound in that order.
		approve_bg_LinearLayout = holdView.review_bg_LinearLayout;
		// The image
		setImgesToGridView(holdView.imageGridView, context, map);
		// 点赞和评论
		setReviewToListView(holdView.tv_approve, holdView.approveGridView,
				holdView.reviewListView, map, context, position, convertView);
		// Delete
		deletePublishInfo(convertView, map);

		return convertView;
	}

	/**
	 * 注册评论按钮的点击事件
	 */
	private void registReviewListener(Context context, View view,
			final Map<String, Object> map, final List<HashMap<String, Object>> xList,
			final List<HashMap<String, Object>> reviewData, final int position) {

		// Each bind replaces the button's listener so it always carries the lists and position of
		// the row now shown.
		review_btn = (Button) view.findViewById(R.id.review_btn);
		review_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showApproveComment(v, map, xList, reviewData, position);
			}
		});
	}

	/**
	 * Initialize parameters
	 */

	private void getData() {
		// Credentials are reread from preferences on every call; if a lookup throws, the earlier
		// values stay.
		try {
			client_key = "YOUR_CLIENT_KEY";
			device_id = FDOtherUtil.getUUID(context);
			token = FDSharedPreferencesUtil.get(context, "msd", "token");
			doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发布评论
	 * 
	 * @param dialogText
	 */

	private void publishReview(final String dialogText,
			final List<HashMap<String, Object>> reviewData, final int position,
			final String type_send) {

		// position must still index hashMaps, or this lookup throws.
		type = DataUtils.getString(hashMaps.get(position), "type").toString();
		// Puts The Field Name
		String[] key = { "client_key", "device_id", "token", "doc_id", "content_id",
				"review_content" };
		// value
		getData();
		// Values pair by index with the keys; content_id and review_content must already be set by
		// sendComment or sendApprove.
		String[] value = { client_key, device_id, token, doc_id, content_id,
				review_content };
		// Handler
		ReviewHandler reviewHandler = new ReviewHandler();
		// Each request gets its own handler carrying the list to update, the row and the action
		// type ("1" like, "2" comment).
		reviewHandler.setData(reviewData, position, type_send);
		// Request

		netManagement.getJson(context, reviewHandler, key, value,
				Interfaces.review, dialogText);
	}

	/**
	 * delete a review
	 * 
	 * @param review_bg_layout
	 * @param review_id
	 */

	private void deleteReview(final ListView review_bg_layout,
			final String review_id,
			final List<HashMap<String, Object>> reviewData,
			final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确定删除吗？");
		// The handler is built when the dialog opens, so it captures the row at that position
		// then.
		final DeleteReviewHandler deleteHandler = new DeleteReviewHandler(
				review_bg_layout, reviewData, position, review_id);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Puts the field name
				String[] key = { "client_key", "device_id", "token", "doc_id",
						"review_id" };
				// value
				getData();
				String[] value = { client_key, device_id, token, doc_id,
						review_id };

				// getString is used here, so DeleteReviewHandler reads the reply through
				// msg.obj.toString().
				netManagement.getString(context, deleteHandler, key, value,
						Interfaces.deleteReview, null);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Applies a successful comment deletion to the comment list passed in, hides the list when it
	 * becomes empty, and rebinds.
	 */
	private class DeleteReviewHandler extends Handler {
		private final List<HashMap<String, Object>> reviewData;
		private final int position;
		private final HashMap<String, Object> row;
		private final String review_id;

		ListView review_bg_layout;

		/**
		 * @param review_bg_layout
		 *            评论列表，用于控制其显示
		 * @param reviewData
		 *            评论数据
		 * @param position
		 * @param review_id
		 */

		public DeleteReviewHandler(ListView review_bg_layout,
				List<HashMap<String, Object>> reviewData, int position,
				String review_id) {
			this.reviewData = reviewData;
			this.position = position;
			this.row = hashMaps.get(position);
			this.review_id = review_id;
			this.review_bg_layout = review_bg_layout;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				String state = msg.obj.toString();
				if (state == null || "".equals(state)) {
					break;
				}

				if (state.contains("10001")&&!state.contains("-10001")) {
					FDToastUtil.show(context, "删除成功");
					// Iterates over a copy so removing from reviewData does not break the loop,
					// and every entry with the matching id is removed.
					List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
					temp.addAll(reviewData);
					for (HashMap<String, Object> map : temp) {
						if (map.get("review_id").toString()
								.equals(review_id)) {
							reviewData.remove(map);
						}
					}
					// reviewData is the list object from the row's reviews map, so the removal
					// above already changes what the next bind reads.
					row.put("comment", reviewData);
					if (reviewData.size() <= 0) {
						review_bg_layout.setVisibility(View.GONE);
					} else {
						review_bg_layout.setVisibility(View.VISIBLE);
					}

					refersh();
				} else {
					/*
					 * 参数不完整
					 */
					if (state.equals("-10001")) {
						Log.d("DeleteHandler", "参数不完整");

					}

					/*
					 * 安全验证失败
					 */
					else if (state.equals("-10002")) {
						Log.d("DeleteHandler", "安全验证失败");
					}

					/*
					 * 系统错误，请稍后重试！
					 */
					else if (state.equals("-10003")) {
						Log.d("DeleteHandler", "系统错误，请稍后重试！");
					}
				}
				break;
			default:
				break;

			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class ReviewHandler extends Handler {
		private List<HashMap<String, Object>> reviewData;
		private int position;
		private HashMap<String, Object> row;
		private String type_send;

		/**
		 * @param reviewData
		 *            点赞或评论数据
		 * @param position
		 * @param type_send
		 *            "1" 点赞，"2" 评论
		 */

		public void setData(List<HashMap<String, Object>> reviewData,
				int position, String type_send) {
			this.reviewData = reviewData;
			this.position = position;
			this.row = hashMaps.get(position);
			this.type_send = type_send;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 2002:

				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state == null || "".equals(state)) {

					break;
				}

				if (state.contains("10001")&&!state.contains("-10001")) {
					// isApprove, set by the popup listeners, picks the toast text; type_send picks
					// which list is updated.
					if (isApprove) {
						FDToastUtil.show(context, "点赞成功");
					} else {
						FDToastUtil.show(context, "评论成功");
					}
					List<HashMap<String, Object>> temp;
					if (type_send.equals("1")) {
						result.get(REVIEW_TIME);
						temp = new ArrayList<HashMap<String, Object>>();
						// The new like entry takes its id from the reply and the user's id and
						// display name from local storage.
						Object review_id = result.get("review_id").toString();
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("review_id", review_id);
						hashMap.put("review_user_id", doc_id);
						Object fdGetSharedPreferences = FDSharedPreferencesUtil
								.get(context, "msd", "doc_name");
						hashMap.put("review_user_name",
								fdGetSharedPreferences);

						temp.add(hashMap);

						// For likes, reviewData is the praise list from the reviews map, so addAll
						// changes it in place; when there were no likes a new list is stored under
						// reviews instead.
						if (reviewData != null) {
							reviewData.addAll(temp);
							row.put("praise", reviewData);
							refersh();

						} else {
							((HashMap<String, Object>) row
									.get("reviews")).put("praise", temp);
							refersh();
							LogUtils.d(hashMaps.toString());
						}
					}
					if (type_send.equals("2")) {
						temp = new ArrayList<HashMap<String, Object>>();
						result.get(REVIEW_TIME);
						// For comments, the text shown is the review_content echoed in the reply,
						// not the local input.
						Object review_id = result.get("review_id").toString();
						Object review_content = result.get("review_content")
								.toString();

						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("review_id", review_id);
						hashMap.put("review_content", review_content);
						hashMap.put("review_user_id", doc_id);
						Object fdGetSharedPreferences = FDSharedPreferencesUtil
								.get(context, "msd", "doc_name");
						hashMap.put("review_user_name",
								fdGetSharedPreferences);
						temp.add(hashMap);
						// Same in-place rule as for likes: append to the existing comment list, or
						// store a new list under reviews.
						if (reviewData != null) {
							reviewData.addAll(temp);
							row.put("comment", reviewData);
							refersh();

						} else {

							((HashMap<String, Object>) row.get("reviews")).put("comment", temp);

							refersh();

						}
					}

				} else {

					/*
					 * 参数不完整
					 */
					if (state.equals("-10001")) {
						Log.d("ReviewHandler", "参数不完整");
					}

					/*
					 * 安全验证失败
					 */
					else if (state.equals("-10002")) {
						System.out.println("安全验证失败");
						Log.d("ReviewHandler", "安全验证失败");
					}

					/*
					 * 系统错误，请稍后重试！
					 */
					else if (state.equals("-10003")) {
						Log.d("ReviewHandler", "系统错误，请稍后重试！");
					}
				}
				break;
			default:
				break;

			}
		}
	}

	/**
	 * Applies a successful like cancellation to the praise list and rebinds; the layout argument
	 * is not kept.
	 */
	private class DeleteApproveHandler extends Handler {
		private final List<HashMap<String, Object>> reviewData;
		private final int position;
		private final HashMap<String, Object> row;
		private final String review_id;

		/**
		 * @param review_bg_layout
		 * @param reviewData
		 *            点赞数据
		 * @param position
		 * @param review_id
		 */

		@SuppressLint("HandlerLeak")
		public DeleteApproveHandler(LinearLayout review_bg_layout,
				List<HashMap<String, Object>> reviewData, int position,
				String review_id) {

			this.reviewData = reviewData;
			this.position = position;
			this.row = hashMaps.get(position);
			this.review_id = review_id;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				String state = msg.obj.toString();
				if (state == null || "".equals(state)) {
					break;
				}

				if (state.contains("10001")&&!state.contains("-10001")) {
					List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
					temp.addAll(reviewData);
					for (HashMap<String, Object> map : temp) {
						if (map.get("review_id").toString()
								.equals(review_id)) {
							reviewData.remove(map);
						}
					}
					// An emptied praise list is stored as "" under reviews, which
					// setReviewToListView and changeIsApprove treat as no likes.
					if (reviewData.size() > 0) {
						row.put("praise", reviewData);
					} else {
						((HashMap<String, Object>) row.get(
								"reviews")).put("praise", "");
					}

					FDToastUtil.show(context, "取消点赞成功");
					LogUtils.d(hashMaps.toString());
					refersh();
				} else {
					/*
					 * 参数不完整
					 */
					if (state.equals("-10001")) {
						Log.d("DeleteHandler", "参数不完整");

					}

					/*
					 * 安全验证失败
					 */
					else if (state.equals("-10002")) {
						Log.d("DeleteHandler", "安全验证失败");
					}

					/*
					 * 系统错误，请稍后重试！
					 */
					else if (state.equals("-10003")) {
						Log.d("DeleteHandler", "系统错误，请稍后重试！");
					}
				}
				break;
			default:
				break;

			}
		}
	}

	private boolean isApprove = false;

	/**
	 * 取消点赞
	 * 
	 * @param review_bg_layout
	 * @param review_id
	 */
	private void cancleApprove(LinearLayout review_bg_layout,
			final String review_id,
			final List<HashMap<String, Object>> reviewData, final int position) {

		// The reply is requested through getJson, and DeleteApproveHandler tests it through its
		// toString.
		DeleteApproveHandler deleteHandler = new DeleteApproveHandler(
				review_bg_layout, reviewData, position, review_id);
		String[] key = { "client_key", "device_id", "token", "doc_id",
				"review_id" };

		getData();
		String[] value = { client_key, device_id, token, doc_id, review_id };

		netManagement.getJson(context, deleteHandler, key, value,
				Interfaces.deleteReview, null);

	}

	private void showApproveComment(final View approveCommentView,
			final Map<String, Object> map,
			final List<HashMap<String, Object>> xList,
			final List<HashMap<String, Object>> reviewData,
			final int position) {

		// Cleared so a comment or like sets its own content before publishReview reads it.
		review_content = null;
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.approve_comment, null, false);

		mMorePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so touches outside can dismiss the popup.
		mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mMorePopupWindow.setOutsideTouchable(true);
		mMorePopupWindow.setTouchable(true);

		// Measuring before showing gives the size used for the offset below.
		contentView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		mShowMorePopupWindowWidth = contentView.getMeasuredWidth();
		mShowMorePopupWindowHeight = contentView.getMeasuredHeight();

		View parent = mMorePopupWindow.getContentView();
		TextView like = (TextView) parent.findViewById(R.id.like);
		TextView comment = (TextView) parent.findViewById(R.id.comment);
		// Must run before a click, because the like listener reads the flag and review_id it sets.
		changeIsApprove(map, like);
		like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// When flag is true the current user's like, identified by review_id, is
				// cancelled; otherwise a like is sent.
				if (flag) {

					cancleApprove(approve_bg_LinearLayout, review_id,
							xList, position);

				} else {

					sendApprove(map, xList, position);
					isApprove  = true;

				}
				mMorePopupWindow.dismiss();
			}
		});
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				sendComment(approveCommentView, map, reviewData, position);
				isApprove = false;
				mMorePopupWindow.dismiss();

			}
		});

		if (mMorePopupWindow.isShowing()) {
			mMorePopupWindow.dismiss();
		} else {
			// Shows the popup left of the button by its width plus 50 and raised by its height, so
			// a width of 200 gives an x offset of -250.
			mMorePopupWindow.showAsDropDown(approveCommentView,
					-mShowMorePopupWindowWidth - 50,
					-mShowMorePopupWindowHeight);
		}
	}

	private void changeIsApprove(Map<String, Object> map, TextView like) {

		HashMap<String, Object> reviews = (HashMap<String, Object>) map
				.get("reviews");
		String praise = reviews.get("praise").toString();
		if (!TextUtils.isEmpty(praise)) {
			// This local list shadows the hashMaps field; a non-empty praise value must be an
			// ArrayList or the cast throws.
			ArrayList<HashMap<String, Object>> hashMaps = (ArrayList<HashMap<String, Object>>) reviews
					.get("praise");
			List<String> slist = new ArrayList<String>();
			for (int i = 0; i < hashMaps.size(); i++) {
				// After the loop review_user_id holds the last liker, while review_id changes only
				// when the current user's entry is found.
				review_user_id = hashMaps.get(i).get("review_user_id")
						.toString();
				if (hashMaps.get(i).get("review_user_id").toString()
						.equals(doc_id)) {
					review_id = hashMaps.get(i).get("review_id").toString();
				}
				slist.add(review_user_id);

			}

			if (slist.contains(doc_id)) {
				flag = true;
			} else {
				flag = false;
			}
			if (flag) {

				like.setText("取消");

			} else {

				like.setText("点赞");

			}

		} else {
			flag = false;
		}

	}

	private void sendComment(View commentView, final Map<String, Object> map,
			final List<HashMap<String, Object>> reviewData,
			final int position) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.publish_review, null);

		Button btn_send = (Button) contentView
				.findViewById(R.id.btn_publish_review);

		et_review_content = (EditText) contentView
				.findViewById(R.id.et_review_content);

		// The focusable popup lets the EditText receive input, and ADJUST_RESIZE keeps it above
		// the keyboard at the bottom of the window.
		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(new PaintDrawable(
				Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.showAtLocation(commentView, Gravity.BOTTOM, 0, 0);

		KeyBoardUtils.openKeybord(et_review_content, context);

		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_review_content.getText().toString();
				// Only an exactly empty text is rejected; whitespace-only input is sent.
				if ("".equals(content)) {
					FDToastUtil.show(context, "评论的内容不能为空");
				} else {

					// Sets the fields publishReview reads before the request is built, then closes
					// the keyboard and the popup.
					content_doc_id = map.get("doctor_id").toString();
					content_id = map.get(CONTENT_ID).toString();
					review_content = content;
					publishReview(null, reviewData, position, "2");

					KeyBoardUtils.closeKeybord(et_review_content, context);
					popupWindow.dismiss();

				}
			}
		});

	}

	/**
	 * 发布点赞
	 * 
	 * @param map
	 * @param reviewData
	 * @param position
	 */

	private void sendApprove(Map<String, Object> map,
			final List<HashMap<String, Object>> reviewData, final int position) {
		content_doc_id = map.get("doctor_id").toString();
		content_id = map.get(CONTENT_ID).toString();
		// A like is sent as a review whose content is "approve", with type "1" so ReviewHandler
		// updates the praise list.
		review_content = APPROVE;
		publishReview(null, reviewData, position, "1");

	}

}
