/*
 * Binds a list of chat message maps to two row layouts: messages from others (type 1) and messages
 * the user sent (type 2), chosen per item by getItemType. getView gets a row from loadItemView,
 * which keeps a HoldView in the row's tag and the layout type under a second tag key. It then
 * fills the time header and the text, image or voice content, plus the send state for the user's
 * own rows. Voice playback goes through the shared VoiceUtil, which calls back playStart,
 * playCompletion or playFail with the tapped ImageView. playPosition records which row is playing,
 * so rebinding does not reset that row's animation, and resend taps are passed to the
 * WorkChatAdapterListener.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;
import com.norterix.net.microsearchdoctor.util.CopyText;
import com.norterix.net.microsearchdoctor.util.ImageUtils;
import com.norterix.net.microsearchdoctor.util.PixelUtil;
import com.norterix.net.microsearchdoctor.util.TimeUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkChattingAdapter extends BaseAdapter implements VoiceUtil.OnPlayListener {

	Context context;
	ArrayList<HashMap<String, Object>> data;
	LayoutInflater layoutInflater;

	private final BitmapUtils bitmapUtils;
	private final BitmapDisplayConfig bitmapDisplayConfig;

	private final String doc_head;
	private final String doc_id;

	private String chat_type;
	private String group_id;

	private final VoiceUtil voiceUtil;

	/**
	 * Index of the row whose voice clip is playing, or -1 when none; set only after play() returns
	 * without throwing and cleared by playCompletion or playFail.
	 */
	private int playPosition = -1;
	private AnimationDrawable ad;
	private WorkChatAdapterListener workChatAdapterListener;

	public void setGroupId(String group_id) {
		this.group_id = group_id;
	}

	public void setChatType(String chat_type) {
		this.chat_type = chat_type;
	}

	private final ImageUtils imageUtils;

	/**
	 * The user's avatar thumbnail and doc_id are read once here from the "msd" preferences, so
	 * later changes are not seen by this instance. RGB_565 uses 2 bytes per pixel instead of 4 for
	 * ARGB_8888, halving the memory of decoded chat images.
	 */
	public WorkChattingAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		this.context = context;
		imageUtils = new ImageUtils(context, R.drawable.default_avatar);
		this.data = data;
		layoutInflater = LayoutInflater.from(context);

		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
		bitmapDisplayConfig = new BitmapDisplayConfig();
		bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);

		doc_head = FDSharedPreferencesUtil.get(context, "msd",
				"head_thumbnail");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");

		voiceUtil = VoiceUtil.getInstance(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns 1 for a message from someone else and 2 for one the user sent. When the item's own
	 * chat_type is "1", msgfrom decides ("1" gives 1). Otherwise send_id is compared with the
	 * stored doc_id, e.g. send_id "42" with doc_id "42" gives 2. The item's chat_type is read
	 * here, not the field set by setChatType.
	 */
	public int getItemType(final int position) {
		String to_id = DataUtils.getString(data.get(position), "to_id");
		String msgfrom = DataUtils.getString(data.get(position), "msgfrom");
		String chat_type = DataUtils.getString(data.get(position), "chat_type");
		String send_id = DataUtils.getString(data.get(position), "send_id");
		if (chat_type.equals("1")) {// 同事聊天类型
			if (msgfrom.equals("1")) {
				return 1;
			} else {
				return 2;
			}
		} else {
			if (!doc_id.equals(send_id)) {
				return 1;
			} else {
				return 2;
			}

		}
	}

	public void refreshData() {
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final int type = getItemType(position);
		convertView = loadItemView(type, convertView);
		final View view = convertView;
		final HoldView holdView = (HoldView) convertView.getTag();
		String timestampBefor;
		String timestampNow;
		long before = 0, after = 0;
		// The first row never shows a time header. For later rows each timestamp comes from
		// date_time when that key exists, else add_time, and an empty value is left as 0.
		if (position > 0) {
			if (data.get(position - 1).containsKey("date_time")) {
				timestampBefor = DataUtils.getString(data.get(position - 1),
						"date_time");
			} else {
				timestampBefor = DataUtils.getString(data.get(position - 1),
						"add_time");
			}
			if (data.get(position).containsKey("date_time")) {
				timestampNow = DataUtils.getString(data.get(position),
						"date_time");
			} else {
				timestampNow = DataUtils.getString(data.get(position),
						"add_time");
			}
			if (!"".equals(timestampBefor)) {
				before = Long.parseLong(timestampBefor);
			}
			if (!"".equals(timestampNow)) {
				after = Long.parseLong(timestampNow);
			}
			// An empty result from compareChatTime means no header is wanted, so the time view is
			// hidden.
			String time = TimeUtil.compareChatTime(before, after);
			if (!"".equals(time)) {
				holdView.tv_chat_time.setText(time);
				holdView.tv_chat_time.setVisibility(View.VISIBLE);
			} else {
				holdView.tv_chat_time.setVisibility(View.GONE);
			}
		} else {
			holdView.tv_chat_time.setVisibility(View.GONE);
		}
		// Only the incoming layout binds tv_member_name, so own rows skip the sender name.
		if (holdView.tv_member_name != null) {
			holdView.tv_member_name.setVisibility(View.VISIBLE);
			String doc_name = DataUtils
					.getString(data.get(position), "doc_name");
			holdView.tv_member_name.setText(doc_name);
		}
		// message_type "1" is text, "2" an image URL and "3" a voice clip; each branch hides the
		// other content views because recycled rows keep whatever the last bind showed.
		String msg_type = DataUtils.getString(data.get(position), "message_type");
		if (msg_type.equals("1")) {
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.GONE);
			}
			holdView.textView.setText(DataUtils.getString(data.get(position),
					"message"));
			holdView.textView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					// The popup is centred over the bubble and raised 60dp. For example, with
					// x=100, a 400px-wide text view and density 2, the left edge is 100 - 20 +
					// (200 - 50) = 230 and the top is y - 120.
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
					int hight = PixelUtil.dp2px(60.0f, context);
					int w = PixelUtil.dp2px(10.0f, context);
					int textw = holdView.textView.getWidth() / 2;
					int popw = PixelUtil.dp2px(25.0f, context);
					CopyText pop = new CopyText(context, DataUtils.getString(
							data.get(position), "message"));
					pop.showAtLocation(((Activity) context).getWindow()
							.getDecorView(), Gravity.NO_GRAVITY, x - w
							+ (textw - popw), y - hight);
					// Returning false reports the long click as not consumed.
					return false;
				}
			});
			holdView.textView.setVisibility(View.VISIBLE);
			holdView.imgView.setVisibility(View.GONE);
			holdView.iv_voice.setVisibility(View.GONE);
			if (holdView.pd != null) {
				holdView.pd.setVisibility(View.GONE);
			}
			holdView.iv_voice_animatipon.setVisibility(View.GONE);
		} else if (msg_type.equals("2")) {
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.VISIBLE);
				if (holdView.pd != null) {
					holdView.pd.setVisibility(View.VISIBLE);
				}
				// For own rows holdView.pd is the same R.id.pb view used for send state, so the
				// state check at the end of getView can override this visibility.
				bitmapUtils.display(
						holdView.imgView,
						DataUtils.getString(data.get(position), "message"),
						bitmapDisplayConfig, new CustomBitmapLoadCallBack(
								holdView, type));
				// The URL is kept in the view's tag so the click handler, which only receives the
				// view, can pass it as a one-item list to ShowWebImageActivity.
				holdView.imgView.setTag(DataUtils.getString(
						data.get(position), "message"));
				holdView.imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ShowWebImageActivity.class);
						ArrayList<String> paths = new ArrayList<String>();
						paths.add(v.getTag().toString());
						intent.putExtra("image", paths);
						intent.putExtra("isDownload", true);
						context.startActivity(intent);
					}
				});
			}
			holdView.textView.setVisibility(View.GONE);

			holdView.iv_voice.setVisibility(View.GONE);
			holdView.iv_voice_animatipon.setVisibility(View.GONE);
		} else if (msg_type.equals("3")) {
			if (holdView.iv_voice != null) {
				holdView.iv_voice.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row type is stored on the icon so startOrStop can pick the incoming
						// or outgoing animation when VoiceUtil calls back with this view.
						v.setTag(type);
						LogUtils.d(type + "");
						String voicePath;
						// Incoming clips play from the item's cache entry; own clips play from
						// message.
						if (type == 1) {
							voicePath = DataUtils.getString(
									data.get(position), "cache");
						} else {
							voicePath = DataUtils.getString(
									data.get(position), "message");
						}
						try {
							voiceUtil.play(voicePath, WorkChattingAdapter.this,
									(ImageView) v);
							playPosition = position;
						} catch (Exception e) {
							FDToastUtil.show(context, "播放失败！");
						}
					}
				});
			}
			holdView.iv_voice.setVisibility(View.VISIBLE);
			// Rows other than the playing one get the static icon; the playing row keeps the
			// animated drawable set by playStart.
			if (position != playPosition) {
				holdView.iv_voice.setImageResource(type == 1 ? R.drawable.other_voice
						: R.drawable.my_voice);
			}
			holdView.textView.setVisibility(View.GONE);
			holdView.imgView.setVisibility(View.GONE);
			if (holdView.pd != null) {
				holdView.pd.setVisibility(View.GONE);
			}
		}

		// Own rows show the current user's avatar from preferences; incoming rows load the
		// sender's doc_pic with default_avatar as placeholder.
		if (holdView.headImgView != null) {
			bitmapUtils.display(holdView.headImgView, doc_head);
		}
		if (holdView.member_head_iv != null) {
			String doc_pic = DataUtils.getString(data.get(position), "doc_pic");
			imageUtils.displayImage(doc_pic, holdView.member_head_iv);
		}
		// Own messages show send state: 4 shows the progress bar, 3 shows the resend icon whose
		// tap passes this position to the listener, and any other value hides both.
		if (type == 2) {
			int state = DataUtils.getInt(data.get(position), "state");
			if (state == 4) {
				view.findViewById(R.id.pb).setVisibility(View.VISIBLE);
				view.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			} else if (state == 3) {
				view.findViewById(R.id.pb).setVisibility(View.GONE);
				view.findViewById(R.id.heavy_iv).setVisibility(View.VISIBLE);
				view.findViewById(R.id.heavy_iv).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (workChatAdapterListener != null) {
									workChatAdapterListener.reSend(position);
								}
							}
						});
			} else {
				view.findViewById(R.id.pb).setVisibility(View.GONE);
				view.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * 加载视图
	 * @param type
	 * @param convertView
	 * @return
	 */
	private View loadItemView(int type, View convertView) {
		// getViewTypeCount is not overridden, so a recycled row may have the other layout. The
		// type stored under R.id.action_settings is compared, and a new row is inflated on a
		// mismatch.
		if (convertView == null) {
			convertView = loadItemView(type);
		} else {
			int viewType = (Integer) convertView.getTag(R.id.action_settings);
			if (viewType != type) {
				convertView = loadItemView(type);
			}
		}
		return convertView;
	}

	/**
	 * Inflates the incoming (1) or outgoing (2) layout and stores its HoldView as the default tag.
	 * The two holders fill different fields, which is why getView null-checks member_head_iv,
	 * tv_member_name and headImgView to tell them apart.
	 */
	public View loadItemView(int type) {
		View convertView = null;
		switch (type) {
		case 1:
			convertView = layoutInflater.inflate(
					R.layout.item_from_message_new, null);
			HoldView holdView = new HoldView();
			holdView.textView = (TextView) convertView
					.findViewById(R.id.from_message_tv);
			holdView.imgView = (ImageView) convertView
					.findViewById(R.id.from_message_iv);
			holdView.member_head_iv = (ImageView) convertView
					.findViewById(R.id.member_head_iv);
			holdView.iv_voice_animatipon = (ImageView) convertView
					.findViewById(R.id.iv_voice_animatipon_from);
			holdView.iv_voice = (ImageView) convertView
					.findViewById(R.id.iv_from_voice);
			holdView.tv_chat_time = (TextView) convertView
					.findViewById(R.id.tv_chat_time);
			holdView.pd = (ProgressBar) convertView
					.findViewById(R.id.pd_img_loading);
			holdView.tv_member_name = (TextView) convertView
					.findViewById(R.id.tv_member_name);
			convertView.setTag(holdView);
			break;
		case 2:
			convertView = layoutInflater.inflate(R.layout.item_to_message_new,
					null);
			HoldView holdViewTo = new HoldView();
			holdViewTo.tv_chat_time = (TextView) convertView
					.findViewById(R.id.tv_chat_time);
			holdViewTo.textView = (TextView) convertView
					.findViewById(R.id.to_message_tv);
			holdViewTo.imgView = (ImageView) convertView
					.findViewById(R.id.to_message_iv);
			holdViewTo.iv_voice = (ImageView) convertView
					.findViewById(R.id.iv_to_voice);
			holdViewTo.iv_voice_animatipon = (ImageView) convertView
					.findViewById(R.id.iv_voice_animatipon_to);
			holdViewTo.headImgView = (ImageView) convertView
					.findViewById(R.id.doctor_head_iv);
			// The head shows the back drawable until bitmapUtils replaces it in getView.
			holdViewTo.headImgView.setImageResource(R.drawable.back);
			holdViewTo.pd = (ProgressBar) convertView.findViewById(R.id.pb);
			holdViewTo.heavy_iv = (ImageView) convertView
					.findViewById(R.id.heavy_iv);
			convertView.setTag(holdViewTo);
			break;

		default:
			break;
		}
		// The layout type is kept under its own key so loadItemView(int, View) can decide whether
		// a recycled row fits.
		convertView.setTag(R.id.action_settings, type);
		return convertView;
	}

	class HoldView {
		TextView textView;
		ImageView imgView;
		ImageView member_head_iv;
		TextView tv_chat_time;
		ImageView heavy_iv;
		ImageView iv_voice_animatipon;
		ProgressBar pd;
		ImageView iv_voice;
		ImageView headImgView;
		TextView tv_member_name;
	}

	/**
	 * 重载BitmapLoadCallBack, 自定义下载进度
	 */
	public class CustomBitmapLoadCallBack extends
			DefaultBitmapLoadCallBack<ImageView> {

		private final HoldView holder;
		private final int type;

		public CustomBitmapLoadCallBack(HoldView holder, int type) {
			this.holder = holder;
			this.type = type;
		}

		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
			// The percentage is computed in long before the cast; e.g. current 30000 of total
			// 120000 gives 25.
			holder.pd.setProgress((int) (100 * current / total));
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			super.onLoadCompleted(container, uri, bitmap, config, from);
			// Only incoming rows hide the bar here; in own rows the bar doubles as the send
			// indicator and is set by the state check in getView.
			if (holder.pd != null) {
				if (type == 1) {
					holder.pd.setProgress(100);
					holder.pd.setVisibility(View.GONE);
				}
			}
		}
	}

	public void setWorkChatAdapterListener(
			WorkChatAdapterListener workChatAdapterListener) {
		this.workChatAdapterListener = workChatAdapterListener;
	}

	/**
	 * Implemented by the host to resend the message at a position whose state is 3.
	 */
	public interface WorkChatAdapterListener {
		void reSend(int position);
	}

	@Override
	public void playStart(Object obj) {
		startOrStop(obj, true);
	}

	/**
	 * Reads the row type that the voice icon's click handler stored in its tag; 1 selects the
	 * incoming drawables and anything else the outgoing ones. On start, the new drawable is cast
	 * to AnimationDrawable and started. On stop, the static icon replaces it.
	 */
	private void startOrStop(Object obj, Boolean isPlay) {
		ImageView imageView = (ImageView) obj;
		int type = Integer.valueOf(imageView.getTag().toString());
		if (isPlay) {
			if (type == 1) {
				imageView.setImageResource(R.drawable.animation_from);
			} else {
				imageView.setImageResource(R.drawable.animation_to);
			}
			AnimationDrawable animationDrawable = (AnimationDrawable) imageView
					.getDrawable();
			animationDrawable.start();
		} else {
			if (type == 1) {
				imageView.setImageResource(R.drawable.other_voice);
			} else {
				imageView.setImageResource(R.drawable.my_voice);
			}
		}

	}

	/**
	 * Completion and failure both restore the static icon and clear playPosition, so the next bind
	 * resets every voice row's icon.
	 */
	@Override
	public void playCompletion(Object obj) {
		startOrStop(obj, false);
		playPosition = -1;
	}

	@Override
	public void playFail(Object obj) {
		startOrStop(obj, false);
		playPosition = -1;
	}
}
