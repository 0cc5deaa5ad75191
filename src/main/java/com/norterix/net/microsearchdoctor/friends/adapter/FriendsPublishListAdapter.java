/*
 * Shows a list of published posts, one row per map in hashMaps, with an avatar, name, date, text,
 * a thumbnail grid and a review list. Each row also lets the user delete their own post, add a
 * review through a bottom popup, or delete their own review. Requests go through NetManagement
 * with a Handler. Each reply edits the row maps in hashMaps and then calls notifyDataSetChanged.
 * Request parameters travel through shared fields: credentials reread from the "msd" preferences
 * by getData, the review fields set just before publishReview, and pendingDelete set just before a
 * post deletion is sent.
 */
package com.norterix.net.microsearchdoctor.friends.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.friends.Add_Friend_Info_Activity;
import com.norterix.net.microsearchdoctor.friends.Chat;
import com.norterix.net.microsearchdoctor.friends.img.ImagePagerActivity;
import com.norterix.net.microsearchdoctor.util.ListViewX;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FriendsPublishListAdapter extends BaseAdapter {
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;

	/**
	 * Set by the review popup's send button and read by publishReview; they must be assigned
	 * before that call.
	 */
	private String content_doc_id;
	private String content_id;
	private String review_content;
	/**
	 * Backing rows for the list. Handlers remove or edit these same map objects, so the list
	 * passed to the constructor is changed in place.
	 */
	public List<Map<String, Object>> hashMaps = new ArrayList<Map<String, Object>>();
	private final String CONTENT_ID = "content_id";
	private final String CONTENT = "content";
	private final String ADD_TIME = "add_time";
	private final String DOCTOR_NAME = "doctor_name";
	private final String DOCTOR_ID = "doctor_id";
	private final String HEAD_PORTRAIT_THMB = "head_portrait_thmb";
	private final String PIC = "pic";
	private final String PIC_THUMB = "pic_thumb";
	private final String REVIEW_CONTENT = "review_content";
	private final String REVIEW_TIME = "review_time";
	private final String REVIEW_DOCTOR_NAME = "review_doctor_name";
	private final String CONTENT_PIC_LIST = "content_pic";
	private final String REVIEWS = "reviews";
	private final String REVIEW_ID = "review_id";

	private NetManagement netManagement;
	private final FDImageLoader mFdImageLoader;
	private final Handler mHandler;

	/**
	 * Width handed in by the caller; the thumbnail grid sizes each image from it.
	 */
	int width;

	public FriendsPublishListAdapter(Context context,
			List<Map<String, Object>> publishList, int _w) {
		this.context = context;
		this.width = _w;
		this.hashMaps = publishList;
		netManagement = NetManagement.getNetManagement();
		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		this.context = context;
		netManagement = NetManagement.getNetManagement();
		// The field initializer for callBackDeletePublishInfo has already run when the constructor
		// body starts, so the handler exists here. getData then caches doc_id, which the review
		// item-click check uses.
		mHandler = callBackDeletePublishInfo;
		getData();
	}

	@Override
	public int getCount() {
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
	 * Fills one row's grid from its "content_pic" list and shows it, or hides the grid when the
	 * list is missing or empty. Any exception, such as a failed cast, is printed and the grid is
	 * left as it was.
	 */
	public void setImgesToGridView(GridView imgesGridView, Context context,
			Map<String, Object> map) {
		try {
			@SuppressWarnings("unchecked")
			final List<HashMap<String, Object>> imges = (List<HashMap<String, Object>>) map
					.get(CONTENT_PIC_LIST);
			if (imges != null && imges.size() > 0) {
				imgesGridView.setVisibility(View.VISIBLE);
				int size = imges.size();
				String[] arr = new String[size];
				// Full picture URLs are collected once so a tap can open the pager at the tapped
				// index with all URLs of the post.
				for (int i = 0; i < arr.length; i++) {
					arr[i] = DataUtils.getString(imges.get(i), PIC).toString()
							.trim();
				}

				imgesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						imageBrower(position, arr);
					}
				});
				imgesGridView.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						ViewHolder holder;
						if (convertView == null) {
							holder = new ViewHolder();
							convertView = LayoutInflater
									.from(context)
									.inflate(
											R.layout.item_publish_img_gv,
											parent, false);
							holder.imageView = (ImageView) convertView
									.findViewById(R.id.item_publish_img_iv);
							convertView.setTag(holder);
						} else {
							holder = (ViewHolder) convertView.getTag();
						}
						RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.imageView
								.getLayoutParams();
						// Three square cells share the width minus 60 pixels of spacing; for a
						// width of 1080 each side is (1080 - 60) / 3 = 340.
						int h = (width - 60) / 3;
						rl.height = h;
						rl.width = h;
						holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						holder.imageView.setLayoutParams(rl);
						String picString = DataUtils
								.getString(imges.get(position), PIC).toString()
								.trim();
						// An empty picture string leaves the recycled cell showing whatever image
						// it last held.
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
				});

			} else {
				imgesGridView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the single image view of a grid cell so recycled cells skip findViewById.
	 */
	private static class ViewHolder {
		ImageView imageView;
	}

	/**
	 * Opens ImagePagerActivity with every URL of the post and the index of the tapped one.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}

	/**
	 * Binds one row's "reviews" list to its inner list view and wires review deletion and the
	 * review button for that row.
	 */
	public void setReviewToListView(ListViewX reviewListView,
			LinearLayout review_bg_layout, Map<String, Object> map,
			Context context, int position, View view) {
		@SuppressWarnings("unchecked")
		List<HashMap<String, Object>> reviewData = (List<HashMap<String, Object>>) map
				.get(REVIEWS);
		// A null list hides the review area but still registers the listeners below. An empty list
		// hides it and returns before the item-click and review-button listeners are set.
		if (reviewData != null) {
			if (reviewData.size() <= 0) {
				review_bg_layout.setVisibility(View.GONE);
				reviewListView.setVisibility(View.GONE);
				return;
			}
			int reviewResource = R.layout.activity_item_review_msg;
			String[] reviewFrom = { REVIEW_DOCTOR_NAME, REVIEW_CONTENT,
					REVIEW_ID, REVIEW_TIME, "review_doctor_id" };
			// Each review map's name, content, id, time and "review_doctor_id" fill the matching
			// text views; the click handler below reads the id fields back from them.
			SimpleAdapter reviewAdapter = new SimpleAdapter(context, reviewData,
					reviewResource, reviewFrom, new int[] {
							R.id.review_item_nickname_txt,
							R.id.review_item_content_txt, R.id.review_id_txt,
							R.id.review_time_txt, R.id.review_doc_id });
			reviewListView.setAdapter(reviewAdapter);
			reviewListView.setTag(reviewData);
			reviewListView.setVisibility(View.VISIBLE);
			review_bg_layout.setVisibility(View.VISIBLE);
		} else {
			review_bg_layout.setVisibility(View.GONE);
			reviewListView.setVisibility(View.GONE);
		}
		reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int p,
					long id) {
				TextView review_doc_id = (TextView) view
						.findViewById(R.id.review_doc_id);
				TextView review_id_txt = (TextView) view
						.findViewById(R.id.review_id_txt);
				String doctor_id = review_doc_id.getText().toString();
				String review_id = review_id_txt.getText().toString();
				// Only reviews whose author id shown in the row equals the doc_id cached by
				// getData can be deleted.
				if (doc_id.equals(doctor_id)) {
					deleteReview(review_bg_layout, review_id, reviewData,
							position);
				}
			}
		});
		registReviewListener(context, view, map, reviewData, position);
	}

	/**
	 * Returns exactly four strings in the order client_key, device_id, token, doc_id. deleteInfo
	 * appends one more value and relies on this order to line up with its key array.
	 */
	public List<String> getUserInfo(Context context) {
		String client_key = "YOUR_CLIENT_KEY";
		String device_id = FDSharedPreferencesUtil.get(this.context,
				"msd", "device_id");
		String token = FDSharedPreferencesUtil.get(context,
				"msd", "token");
		String doc_id = FDSharedPreferencesUtil.get(context,
				"msd", "doc_id");
		List<String> list = new ArrayList<String>();
		list.add(client_key);
		list.add(device_id);
		list.add(token);
		list.add(doc_id);
		return list;
	}

	/**
	 * Redraws every visible row from hashMaps; the handlers call this after changing row data.
	 */
	public void refersh() {
		this.notifyDataSetChanged();
	}

	/**
	 * 删除信息
	 * 
	 * @param intefaceURL
	 *            接口路径
	 * @param paramName
	 *            要传递的参数名称
	 * @param paramValue
	 *            要传递的参数名称对应的值
	 */
	public void deleteInfo(final String intefaceURL, final String paramName,
			final String paramValue) {
		// Nothing is sent until the user confirms; cancel just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确定删除吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Five keys line up by index with the four user values plus paramValue appended
				// below.
				String[] keys = new String[] { "client_key", "device_id",
						"token", "doc_id", paramName };
				List<String> strings = getUserInfo(context);
				strings.add(paramValue);
				String[] values = strings.toArray(new String[0]);
				String dialogText = "";
				String url = intefaceURL;
				int size = strings.size();
				// The request is sent only if a row matches. Example: values [key, dev, tok, "7",
				// "42"] have size 5, so "7" is compared with doctor_id and "42" with content_id.
				// Because equals is used, a row's ids must be Strings to match.
				for (int i = 0; i < hashMaps.size(); i++) {
					Map<String, Object> map = hashMaps.get(i);
					Object doctorID = map.get(DOCTOR_ID);
					Object contentID = map.get(CONTENT_ID);
					if (strings.get(size - 2).equals(doctorID)
							&& strings.get(size - 1).equals(contentID)) {
						// The row stays in hashMaps until the 2002 callback reports success, and
						// the loop stops at the first match.
						pendingDelete = map;
						netManagement.getJson(context, mHandler, keys, values,
								url, dialogText);
						break;
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Handles replies to post deletion. 2002 carries the parsed reply map in msg.obj, and 2003 is
	 * reported as a failure.
	 */
	Handler callBackDeletePublishInfo = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 2001:
				Log.d("", "send request delete content");
				break;
			case 2002:
				Log.d("", "send request delete content success");
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				Object state = map.get("state");
				// Only the exact state "10001" counts as success here, unlike the review handlers,
				// which search for it inside the text.
				if (state.equals("10001")) {// 删除成功
					FDToastUtil.show(context, "删除信息成功。");
					// Removes the row that was stored in pendingDelete when the request was sent,
					// not a row looked up by position.
					hashMaps.remove(pendingDelete);
					refersh();
				} else {// 删除失败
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
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	private Button review_btn;
	/**
	 * The row whose deletion is in flight. A second request sent before the first reply overwrites
	 * it, so the first reply would remove the newer row.
	 */
	private Map<String, Object> pendingDelete;

	/**
	 * Shows the delete button only on rows whose doctor_id equals the stored doc_id and binds the
	 * row map to it as a tag.
	 */
	public void deletePublishInfo(final View view,
			final Map<String, Object> map) {
		Button delete_publish = (Button) view
				.findViewById(R.id.item_delete_publish_btn);
		String doc_id = FDSharedPreferencesUtil.get(view.getContext(),
				"msd", "doc_id");
		Object currentDoctor = map.get(DOCTOR_ID);
		// When no doc_id is stored, visibility is left as the inflated or recycled view had it.
		if (doc_id != null) {
			delete_publish.setVisibility(doc_id.equals(currentDoctor) ? View.VISIBLE
					: View.GONE);
		}
		// The map is kept on the button so the click uses this row's data even after the view is
		// recycled for another position.
		delete_publish.setTag(map);
		delete_publish.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				Map<String, Object> data;
				try {
					data = (Map<String, Object>) v.getTag();
					if (data == null) {
						return;
					}
				} catch (Exception e) {
					return;
				}

				Object object = data.get(CONTENT_ID);
				String current_doc_id = FDSharedPreferencesUtil.get(
						v.getContext(), "msd", "doc_id");
				// Checks ownership again at click time against the current preference value before
				// asking for confirmation.
				if (current_doc_id != null && object != null) {
					if (current_doc_id.equals(data.get(DOCTOR_ID))) {
						String intefaceURL = Interfaces.DELETE_CONTENT;
						String paramName = CONTENT_ID;
						String paramValue = object.toString();
						deleteInfo(intefaceURL, paramName, paramValue);
					}
				}
			}
		});

	}

	Context context;

	/**
	 * Recycles row views through HoldView and rebinds every part of the row from hashMaps for this
	 * position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView = null;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = View.inflate(context,
					R.layout.activity_item_publish_list, null);
			holdView.head_img = (ImageView) convertView
					.findViewById(R.id.head_img_iv);
			holdView.nickname = (TextView) convertView
					.findViewById(R.id.nickname_number_txt);
			holdView.publish_date = (TextView) convertView
					.findViewById(R.id.publish_date_txt);
			holdView.content = (TextView) convertView
					.findViewById(R.id.content_txt);
			convertView.setTag(holdView);
			holdView.reviewListView = (ListViewX) convertView
					.findViewById(R.id.review_list_lv);
			holdView.imageGridView = (GridView) convertView
					.findViewById(R.id.content_imgs_gv);
			holdView.review_bg_LinearLayout = (LinearLayout) convertView
					.findViewById(R.id.review_list_lv＿bg);

		} else {
			holdView = ((HoldView) convertView.getTag());
		}
		// The parent's context is used for this row's listeners and grid; it shadows the adapter's
		// context field.
		final Context context = parent.getContext();
		final Map<String, Object> map = hashMaps.get(position);
		Object headImgUri = map.get(HEAD_PORTRAIT_THMB);
		// A missing or empty avatar URL falls back to the bundled default picture.
		if (headImgUri != null && !"".equals(headImgUri)) {

			mFdImageLoader.displayImage(headImgUri.toString(), holdView.head_img);
		} else {
			holdView.head_img.setImageResource(R.drawable.center_top_pic);
		}
		holdView.head_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String self_id = FDSharedPreferencesUtil
						.get(context, "msd", "doc_id")
						.toString().trim();
				String friend_id = DataUtils.getString(map, DOCTOR_ID)
						.toString().trim();
				String is_friend = DataUtils.getString(map, "is_friend")
						.toString().trim();
				// Tapping one's own avatar does nothing. A friend ("is_friend" equal to "1") opens
				// Chat, and anyone else opens the add-friend screen with the is_friend value.
				if (!self_id.equals(friend_id)) {
					if ("1".equals(is_friend)) {
						Intent intent = new Intent(context, Chat.class);
						intent.putExtra("friend_id", friend_id);
						intent.putExtra("friend_name",
								DataUtils.getString(map, DOCTOR_NAME).toString()
										.trim());
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context,
								Add_Friend_Info_Activity.class);
						intent.putExtra("has_add", is_friend);
						intent.putExtra("friend_id",
								DataUtils.getString(map, DOCTOR_ID));
						context.startActivity(intent);
					}
				}
			}
		});
		// doctor_name, add_time and content must be present in each row, because toString on a
		// missing value throws.
		holdView.nickname.setText(map.get(DOCTOR_NAME).toString());
		holdView.publish_date.setText(map.get(ADD_TIME).toString());
		holdView.content.setText(map.get(CONTENT).toString());
		setImgesToGridView(holdView.imageGridView, context, map);
		setReviewToListView(holdView.reviewListView,
				holdView.review_bg_LinearLayout, map, context, position,
				convertView);
		deletePublishInfo(convertView, map);
		return convertView;
	}

	/**
	 * Caches a post row's child views; it is stored as the row's tag right after the first
	 * inflate.
	 */
	class HoldView {
		GridView imageGridView;
		LinearLayout review_bg_LinearLayout;
		ListViewX reviewListView;
		TextView nickname;
		TextView publish_date;
		ImageView head_img;
		TextView content;
	}

	/**
	 * Sets the row's review button to open a popup for writing a review of this post.
	 */
	private void registReviewListener(final Context context, View view,
			final Map<String, Object> map,
			final List<HashMap<String, Object>> reviewData, final int position) {
		review_btn = (Button) view.findViewById(R.id.review_btn);
		review_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View contentView = LayoutInflater.from(context).inflate(
						R.layout.publish_review, null);
				Button btn_send = (Button) contentView
						.findViewById(R.id.btn_publish_review);
				final EditText et_review_content = (EditText) contentView
						.findViewById(R.id.et_review_content);
				// Focusable so the EditText can take typing; the background plus outside-touchable
				// lets touches outside close the popup.
				final PopupWindow popupWindow = new PopupWindow(contentView,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						true);
				popupWindow.setBackgroundDrawable(new PaintDrawable(
						Color.TRANSPARENT));
				popupWindow.setOutsideTouchable(true);
				popupWindow
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				// The keyboard is toggled 100 ms after the popup is shown, on the timer's thread.
				// The timer then cancels itself after that one run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						timer.cancel();
					}
				}, 100);// 100 是延时的时间

				btn_send.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores a tap within 2000 ms of the last accepted one. Taps at 0 and
						// 1500 ms send once, and a third at 2500 ms sends again. lastClick is
						// shared by every row.
						if (System.currentTimeMillis() - lastClick > 2000) {
							lastClick = System.currentTimeMillis();
							String content = et_review_content.getText()
									.toString().trim();
							if ("".equals(content)) {
								FDToastUtil.show(context, "评论的内容不能为空");
							} else {
								// doctor_id and content_id must be present, or toString throws
								// before anything is sent.
								content_doc_id = map.get(DOCTOR_ID).toString();
								content_id = map.get(CONTENT_ID).toString();
								review_content = content;
								publishReview("", reviewData, position);
								popupWindow.dismiss();
							}
						}
					}
				});
			}
		});
	}

	long lastClick = 0;

	/**
	 * Handles the reply to one review post and appends the new review to the row it was sent from.
	 */
	private class ReviewHandler extends Handler {
		private List<HashMap<String, Object>> reviewData;
		private int position;
		private Map<String, Object> row;

		/**
		 * Captures the row map at request time, so the reply edits that map even if positions
		 * shift before it arrives.
		 */
		public void setData(List<HashMap<String, Object>> reviewData,
				int position) {
			this.reviewData = reviewData;
			this.position = position;
			this.row = hashMaps.get(position);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state != null && !"".equals(state)) {
					// "-10001" also contains "10001", so the negative code is excluded to keep
					// parameter errors from counting as success.
					if (state.contains("10001") && !state.contains("-10001")) {
						FDToastUtil.show(context, "评论成功");
						result.put("review_doctor_name",
								FDSharedPreferencesUtil.get(context,
										"msd", "doc_name"));
						result.put("review_doctor_name",
								FDSharedPreferencesUtil.get(context,
										"msd", "doc_name"));
						// The reply map itself becomes the new review entry, with the local
						// doc_name stored as the reviewer name.
						List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
						Object reviewTime = result.get("review_time");
						if (reviewTime != null) {
							// review_time is read as seconds and multiplied by 1000 for Date; 1500
							// becomes 1,500,000 ms. A non-numeric value throws
							// NumberFormatException.
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");

							String date = formatter
									.format(new Date(Long.parseLong(reviewTime
											.toString()) * 1000));
							result.put("review_time", date);
						}
						temp.add(result);
						// A row with no reviews list gets a new one-item list; otherwise the entry
						// is appended to the list that is already shown.
						if (reviewData != null) {
							reviewData.addAll(temp);
							row.put(REVIEWS, reviewData);
							FriendsPublishListAdapter.this.refersh();
						} else {
							row.put(REVIEWS, temp);
							FriendsPublishListAdapter.this.refersh();
						}
					} else {
						if (state.contains("-10001")) {
							Log.d("ReviewHandler", "参数不完整");
						} else if (state.contains("-10002")) {
							System.out.println("安全验证失败");
							Log.d("ReviewHandler", "安全验证失败");
						} else if (state.contains("-10003")) {
							Log.d("ReviewHandler", "系统错误，请稍后重试！");
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles the reply to one review deletion. It removes every review with the matching id from
	 * the captured list and row, then resizes the review area.
	 */
	private class DeleteReviewHandler extends Handler {
		private final List<HashMap<String, Object>> reviewData;
		private final int position;
		private final Map<String, Object> row;
		private final String review_id;
		LinearLayout review_bg_layout;

		public DeleteReviewHandler(LinearLayout reviewBgLayout,
				List<HashMap<String, Object>> reviewData, int position,
				String review_id) {
			this.reviewData = reviewData;
			this.position = position;
			this.row = hashMaps.get(position);
			this.review_id = review_id;
			this.review_bg_layout = reviewBgLayout;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// The reply arrives as plain text through getString, so success is found by
				// substring with the same "-10001" exclusion.
				String state = msg.obj.toString();
				if (state != null && !"".equals(state)) {
					if (state.contains("10001") && !state.contains("-10001")) {// 成功
						FDToastUtil.show(context, "删除成功");
						// The loop walks a copy so removing from reviewData during iteration does
						// not throw ConcurrentModificationException.
						List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
						temp.addAll(reviewData);
						for (HashMap<String, Object> hashMap : temp) {
							if (hashMap.get(REVIEW_ID).toString()
									.equals(review_id)) {
								reviewData.remove(hashMap);
							}
						}
						row.put(REVIEWS, reviewData);
						// The background is toggled at once so an emptied review list disappears
						// along with the refresh.
						if (reviewData.size() <= 0) {
							review_bg_layout.setVisibility(View.GONE);
						} else {
							review_bg_layout.setVisibility(View.VISIBLE);
						}
						FriendsPublishListAdapter.this.refersh();
					} else {
						if (state.contains("-10001")) {
							Log.d("DeleteHandler", "参数不完整");
						} else if (state.contains("-10002")) {
							Log.d("DeleteHandler", "安全验证失败");
						} else if (state.contains("-10003")) {
							Log.d("DeleteHandler", "系统错误，请稍后重试！");
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rereads credentials from the "msd" preferences on each call, so requests use the current
	 * token and doc_id.
	 */
	private void getData() {
		this.client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context,
				"msd", "device_id");
		token = FDSharedPreferencesUtil.get(context,
				"msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context,
				"msd", "doc_id");
	}

	/**
	 * Sends a review using the fields set by the popup. The ReviewHandler is bound to this row's
	 * review list and position before the request goes out.
	 */
	private void publishReview(String text,
			List<HashMap<String, Object>> reviewData, int position) {
		String[] keys = { "client_key", "device_id", "token",
				"content_doc_id", "doc_id", "content_id", "review_content" };
		getData();
		String[] values = { client_key, device_id, token, content_doc_id,
				doc_id, content_id, review_content };

		ReviewHandler reviewHandler = new ReviewHandler();
		reviewHandler.setData(reviewData, position);
		netManagement.getJson(context, reviewHandler, keys, values,
				Interfaces.REVIEW, text);
	}

	/**
	 * Asks for confirmation, then sends the review id with the current credentials. The
	 * DeleteReviewHandler is built before the dialog shows, so it holds the row as it was at the
	 * tap.
	 */
	private void deleteReview(final LinearLayout review_bg_layout,
			final String review_id, final List<HashMap<String, Object>> reviewData,
			final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确定删除吗？");

		final DeleteReviewHandler deleteHandler = new DeleteReviewHandler(
				review_bg_layout, reviewData, position, review_id);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] keys = { "client_key", "device_id", "token", "doc_id",
						"review_id" };
				getData();
				String[] values = { client_key, device_id, token, doc_id,
						review_id };
				// Uses getString, so the handler receives the raw reply text rather than a parsed
				// map.
				netManagement.getString(context, deleteHandler, keys, values,
						Interfaces.DELETE_REVIEW, null);

			}
		});

		builder.setNegativeButton("取消", null);
		builder.show();
	}
}
