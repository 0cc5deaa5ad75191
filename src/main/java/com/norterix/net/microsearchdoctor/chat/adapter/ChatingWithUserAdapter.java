/*
 * Binds a list of chat-message maps to two row layouts: rows whose "who" is "1" use the
 * from-message layout, and all others use the to-message one. getView picks or reuses a row of
 * that type and shows a time separator when TimeUtil returns one for the gap since the previous
 * message. It then fills in text, image or voice content according to "msg_type", and sets a head
 * image. Voice playback goes through the shared VoiceUtil, whose playStart, playCompletion and
 * playFail callbacks swap the voice icon for an animation and back. To-message rows also show
 * sending or failed state, and a failed row's retry icon passes its position to the registered
 * ReferingAdapterListener.
 */
package com.norterix.net.microsearchdoctor.chat.adapter;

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
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;
import com.norterix.net.microsearchdoctor.util.CopyText;
import com.norterix.net.microsearchdoctor.util.PixelUtil;
import com.norterix.net.microsearchdoctor.util.TimeUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatingWithUserAdapter extends BaseAdapter implements
		VoiceUtil.OnPlayListener {
	Context context;
	ArrayList<HashMap<String, Object>> data = null;
	LayoutInflater layoutInflater;
	/**
	 * The animation last started by startOrStop; only one is tracked, so starting another voice
	 * replaces this reference.
	 */
	AnimationDrawable animationDrawable;
	private ReferingAdapterListener referingAdapterListener;
	private final BitmapUtils bitmapUtils;
	private final BitmapDisplayConfig bitmapDisplayConfig;
	private AnimationDrawable ad;
	/**
	 * Position of the voice message last started; it is -1 when nothing is playing.
	 */
	private int playPosition = -1;
	private final VoiceUtil voiceUtil;
	/**
	 * Head image URL read once from preferences in the constructor and shown on to-message rows.
	 */
	private final String doc_head;
	/**
	 * Head image for from-message rows; after setUserHead, the new URL appears only as rows are
	 * bound again.
	 */
	private String userHead;
	public void setUserHead(String userHead){
		this.userHead=userHead;
	}
	public ChatingWithUserAdapter(Context context,
			ArrayList<HashMap<String, Object>> data,String userHead) {

		this.context = context;
		this.data = data;
		this.userHead=userHead;
		layoutInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context
				.getApplicationContext());
		bitmapDisplayConfig = new BitmapDisplayConfig();
		// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which halves the memory
		// of decoded images.
		bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		doc_head = FDSharedPreferencesUtil.get(context, "msd", "head_thumbnail");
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
	 * Only the string "1" gives type 1; any other value, including a missing key, gives type 2.
	 */
	public int getItemType(int position) {
		String who = DataUtils.getString(data.get(position), "who");
		return "1".equals(who) ? 1 : 2;
	}

	/**
	 * 刷新列表
	 */
	public void refreshData() {
		notifyDataSetChanged();
	}

	/**
	 * Static, so all adapter instances share it; it holds the position of the most recent getView
	 * call or voice binding, not a selected row.
	 */
	static int index = 0;

	public int getPosition() {
		return index;
	}

	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		index = position;
		final int type = getItemType(position);
		View view = null;
		view = loadItemView(type, convertView);
		final HoldView holdView = (HoldView) view.getTag();

		long beforTime = 0;
		long afterTime = 0;
		String tmpBeforeTime = "";
		String tmpAfterTime = "";
		// The first row never shows a separator. For later rows, a missing "datetime" leaves that
		// side at 0; for example, a previous time of 1000 with none on this row compares 1000 with
		// 0. A non-numeric value throws NumberFormatException.
		if (position > 0) {

			if (data.get(position - 1).containsKey("datetime"))
				tmpBeforeTime = DataUtils.getString(data.get(position - 1),
						"datetime");// 获取上一条聊天记录的相应时间
			if (data.get(position).containsKey("datetime"))
				tmpAfterTime = DataUtils.getString(data.get(position),
						"datetime");
			if (!"".equals(tmpBeforeTime))
				beforTime = Long.parseLong(tmpBeforeTime);
			if (!"".equals(tmpAfterTime))
				afterTime = Long.parseLong(tmpAfterTime);
			String time = TimeUtil.compareChatTime(beforTime, afterTime);
			// An empty result means no separator. The view is hidden explicitly because a recycled
			// row may still show an earlier time.
			if (!"".equals(time) && holdView.tv_chat_time != null) {
				holdView.tv_chat_time.setText(time);
				holdView.tv_chat_time.setVisibility(View.VISIBLE);
			} else {
				if (holdView.tv_chat_time != null)
					holdView.tv_chat_time.setVisibility(View.GONE);
			}
		} else {
			if (holdView.tv_chat_time != null)
				holdView.tv_chat_time.setVisibility(View.GONE);
		}
		String msg_type = DataUtils.getString(data.get(position), "msg_type");
		if (msg_type.equals("1")) {
			holdView.textView.setText(DataUtils.getString(data.get(position),
					"message"));
			if (holdView.imgView != null)
				holdView.imgView.setVisibility(View.GONE);
			// 长按textview
			holdView.textView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The copy popup is placed 60dp above the text and shifted horizontally: with
					// w=20, textw=100, popw=50 pixels and x=100, it appears at
					// 100-20+(100-50)=130.
					int[] location = new int[2];
					v.getLocationOnScreen(location);// 获取在整个屏幕内的绝对坐标
					int x = location[0];
					int y = location[1];
					int hight = PixelUtil.dp2px(60, context);
					int w = PixelUtil.dp2px(10, context);
					int textw = holdView.textView.getWidth() / 2;
					int popw = PixelUtil.dp2px(25, context);
					CopyText copyText = new CopyText(context,
							DataUtils.getString(data.get(position), "message"));
					copyText.showAtLocation(((Activity) context).getWindow()
							.getDecorView(), Gravity.NO_GRAVITY, x - w+(textw-popw), y
							- hight);
					// Returning false reports the long click as not consumed.
					return false;
				}
			});
			holdView.textView.setVisibility(View.VISIBLE);
			holdView.iv_voice.setVisibility(View.GONE);
			holdView.pd.setVisibility(View.GONE);
			holdView.iv_voice_animatipon.setVisibility(View.GONE);
		} else if (msg_type.equals("2")) {
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.VISIBLE);
				holdView.pd.setVisibility(View.VISIBLE);
				// The URL is loaded and also stored as the view's tag, so the click handler reads
				// the URL from the view being clicked.
				bitmapUtils.display(holdView.imgView,
						DataUtils.getString(data.get(position), "message"),
						bitmapDisplayConfig, new CustomBitmapLoadCallBack(
								holdView, type));
				holdView.imgView.setTag(DataUtils.getString(
						data.get(position), "message"));
				holdView.imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ShowWebImageActivity.class);
						ArrayList<String> imgUrl = new ArrayList<String>();
						imgUrl.add(v.getTag().toString());
						intent.putExtra("image", imgUrl);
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
						// The row type goes on the clicked icon so that startOrStop can choose the
						// from or to drawables. From-message rows play the "cache" path and
						// to-message rows play the "message" value.
						v.setTag(type);
						String path = "";
						if (type == 1) {
							path = DataUtils.getString(data.get(position),
									"cache");
						} else {
							path = DataUtils.getString(data.get(position),
									"message");
						}
						try {
							voiceUtil.play(path,ChatingWithUserAdapter.this, (ImageView) v);
							playPosition = position;
						} catch (Exception e) {
							
							// If play throws, playPosition keeps its previous value and only a
							// toast reports the failure.
							FDToastUtil.show(context, "播放失败！");
						}
					}
				});
				index = position;
			}
			holdView.iv_voice.setVisibility(View.VISIBLE);
			holdView.textView.setVisibility(View.GONE);
			holdView.imgView.setVisibility(View.GONE);
			holdView.pd.setVisibility(View.GONE);
		}
		// Only to-message rows have headImgView, so its presence decides which head is shown: the
		// preferences head there, userHead on from-message rows. A null or empty URL falls back to
		// center_top_pic.
		if (holdView.headImgView != null) {
			if (doc_head != null && !"".equals(doc_head))
			{bitmapUtils.display(holdView.headImgView, doc_head,
					bitmapDisplayConfig);}
			else {
				holdView.headImgView.setImageResource(R.drawable.center_top_pic);
			}
			
		} else {
			if (userHead != null && !"".equals(userHead))
			{bitmapUtils.display(holdView.member_head_iv, userHead,
					bitmapDisplayConfig);
			}
			else {
				holdView.member_head_iv.setImageResource(R.drawable.center_top_pic);
			}
		}
		// 重发加载状态
		// 4发送中，3发送失败
		if (type == 2) {
			// The send-state views are looked up by id on each bind. Any state other than 3 or 4
			// hides both, which clears leftovers on recycled rows.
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
								if (referingAdapterListener != null) {
									referingAdapterListener.reSend(position);
								}
							}
						});
			} else {
				view.findViewById(R.id.pb).setVisibility(View.GONE);
				view.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			}
		}
		return view;
	}

	/**
	 * BaseAdapter reports a single view type here, so the list may pass back a row of the other
	 * layout. A row is reused only when the type stored under the action_settings key matches.
	 */
	private View loadItemView(int type, View convertView) {
		View view = convertView;
		if (view == null) {
			view = loadItemView(type);
		} else {
			if (!view.getTag(R.id.action_settings).equals(type)) {
				view = loadItemView(type);
			}
		}
		return view;
	}

	/**
	 * Inflates the layout for the type, keeps its child views in a HoldView as the default tag,
	 * and stores the type under a separate key for the reuse check. getItemType produces only 1
	 * and 2; any other value leaves view null.
	 */
	public View loadItemView(int type) {
		View view = null;
		switch (type) {
		case 1:
			view = layoutInflater.inflate(R.layout.item_from_message_new, null);
			HoldView holdView = new HoldView();
			holdView.textView = (TextView) view
					.findViewById(R.id.from_message_tv);
			holdView.imgView = (ImageView) view
					.findViewById(R.id.from_message_iv);
			holdView.member_head_iv = (ImageView) view
					.findViewById(R.id.member_head_iv);
			holdView.iv_voice = (ImageView) view
					.findViewById(R.id.iv_from_voice);
			holdView.iv_voice_animatipon = (ImageView) view
					.findViewById(R.id.iv_voice_animatipon_from);
			holdView.tv_chat_time = (TextView) view
					.findViewById(R.id.tv_chat_time);
			holdView.pd = (ProgressBar) view
					.findViewById(R.id.pd_img_loading);

			view.setTag(holdView);

			break;
		case 2:
			view = layoutInflater.inflate(R.layout.item_to_message_new, null);
			HoldView holdViewTo = new HoldView();
			holdViewTo.textView = (TextView) view.findViewById(R.id.to_message_tv);
			holdViewTo.imgView = (ImageView) view.findViewById(R.id.to_message_iv);
			holdViewTo.headImgView = (ImageView) view
					.findViewById(R.id.doctor_head_iv);
			holdViewTo.iv_voice = (ImageView) view.findViewById(R.id.iv_to_voice);
			holdViewTo.iv_voice_animatipon = (ImageView) view.findViewById(R.id.iv_voice_animatipon_to);
			holdViewTo.tv_chat_time = (TextView) view.findViewById(R.id.tv_chat_time);
			// On to-message rows the image progress bar is the same pb view that getView later
			// shows or hides for the send state.
			holdViewTo.pd = (ProgressBar)view.findViewById(R.id.pb);
			view.setTag(holdViewTo);
			break;
		default:
			break;
		}
		view.setTag(R.id.action_settings, type);
		return view;
	}

	/**
	 * Reports one image download's progress on the progress bar of the holder passed in when
	 * display was requested.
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
			// The product is computed in long before dividing; for example, 300 of 1200 bytes
			// gives 25.
			holder.pd.setProgress((int) (100 * current / total));
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {

			super.onLoadCompleted(container, uri, bitmap, config, from);
			// Only from-message rows hide the bar here, because on to-message rows pd is the
			// send-state view.
			if (holder.pd != null && type == 1) {
				holder.pd.setProgress(100);
				holder.pd.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Child views of one row. Views a layout lacks stay null: headImgView exists only on
	 * to-message rows and member_head_iv only on from-message rows.
	 */
	class HoldView {
		TextView textView;
		ImageView imgView;
		ImageView headImgView;
		ImageView iv_voice;
		ImageView iv_voice_animatipon;
		ImageView member_head_iv;
		TextView tv_chat_time;
		ProgressBar pd;
	}

	/**
	 * Called with the row position when the retry icon of a failed to-message row is tapped.
	 */
	public interface ReferingAdapterListener {
		void reSend(int position);
	}

	public void setReferingAdapterListener(
			ReferingAdapterListener referingAdapterListener) {
		this.referingAdapterListener = referingAdapterListener;
	}

	/**
	 * obj must be the voice ImageView whose tag holds the row type set in the click handler; 1
	 * selects the from drawables, and any other value selects the to ones. Stopping halts the
	 * tracked animation before the static icon is restored.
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
			// The drawable set just above must be an AnimationDrawable, or this cast throws
			// ClassCastException.
			animationDrawable = (AnimationDrawable) imageView.getDrawable();
			animationDrawable.start();
		} else {
			if (animationDrawable != null && animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			if (type == 1) {
				imageView.setImageResource(R.drawable.other_voice);
			} else {
				imageView.setImageResource(R.drawable.my_voice);
			}
		}
	}

	@Override
	public void playStart(Object obj) {
		startOrStop(obj, true);

	}

	@Override
	public void playCompletion(Object obj) {
		startOrStop(obj, false);
		// Reset to -1, the same value it has at construction, meaning no voice is playing.
		playPosition = -1;
	}

	@Override
	public void playFail(Object obj) {
		startOrStop(obj, false);
		playPosition = -1;
	}

}
