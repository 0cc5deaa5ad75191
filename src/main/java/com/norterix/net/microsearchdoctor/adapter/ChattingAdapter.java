/*
 * Binds chat message maps to list rows. The "who" value picks one of two row layouts, and
 * "msg_type" picks text, image or voice content. A row is reused only when the type stored under
 * R.id.action_settings matches; otherwise a fresh layout with a new HoldView is inflated. Voice
 * taps go to the shared VoiceUtil with this adapter as listener, and its playStart, playCompletion
 * and playFail callbacks swap the tapped icon between an animation and a still image. Image loads
 * report progress through CustomBitmapLoadCallBack, and resend taps on type 2 rows are passed to
 * ChattingAdapterListener.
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
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;
import com.norterix.net.microsearchdoctor.util.CopyText;
import com.norterix.net.microsearchdoctor.util.PixelUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ChattingAdapter extends BaseAdapter implements VoiceUtil.OnPlayListener {
	Context context;
	ArrayList<HashMap<String, Object>> data;
	LayoutInflater layoutInflater;
	private final BitmapUtils bitmapUtils;
	private final BitmapDisplayConfig bitmapDisplayConfig;
	private final String doc_head;
	private final VoiceUtil voiceUtil;
	/**
	 * Row of the voice message being played, or -1 when none. It is set only after VoiceUtil.play
	 * returns without throwing, and playCompletion and playFail reset it to -1. refresh shifts it
	 * down by one, so 5 becomes 4, while 0 and -1 stay as they are.
	 */
	private int playPosition = -1;

	public ChattingAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		super();
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
		layoutInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
		bitmapDisplayConfig = new BitmapDisplayConfig();
		bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		// Read once here, so a later change to the stored thumbnail shows only in a new adapter.
		// It is drawn into headImgView, which only the type 2 layout has.
		doc_head = (String) FDSharedPreferencesUtil.get(context, "msd", "head_thumbnail");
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
	 * Only the exact string "1" gives type 1; every other "who" value gives type 2, so
	 * loadItemView never sees a third type.
	 */
	public int getItemType(int position) {
		String type = DataUtils.getString(data.get(position), "who");
		return ("1".equals(type)) ? 1 : 2;
	}
	
	public void refresh(){
		// The guard keeps 0 and -1 from going lower, so -1 still means nothing is playing.
		if(playPosition > 0){
			playPosition--;
		}
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemType(position);
		// loadItemView returns a view whose plain tag is a HoldView built for this type, which the
		// cast on the next line relies on.
		final View view = loadItemView(type, convertView);
		final HoldView holdView = (HoldView) view.getTag();
		String time = DataUtils.getString(data.get(position), "date_time");
		// Only the type 1 layout binds tv_chat_time, so type 2 rows show no time. date_time must
		// hold a decimal millisecond count, since Long.parseLong throws on anything else; it is
		// printed as month-day and 24-hour time in the default time zone.
		if (holdView.tv_chat_time != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			holdView.tv_chat_time.setText((sdf.format((Long
					.parseLong(time)))));
		}
		// 1 is text, 2 is image and 3 is voice; any other value touches none of the content views,
		// so a reused row keeps whatever it showed last.
		String msg_type = DataUtils.getString(data.get(position), "msg_type");
		// text message
		if (msg_type.equals("1")) {
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.GONE);
			}
			holdView.textView.setText(DataUtils.getString(data
					.get(position), "message"));
			holdView.textView.setVisibility(View.VISIBLE);
			holdView.textView
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(final View v) {
							// show the copy popup above the message bubble
							final int[] arrayOfInt = new int[2];  
			          		v.getLocationOnScreen(arrayOfInt);
			          		int x=arrayOfInt[0];
			          		int y=arrayOfInt[1];
			          		// The popup is placed above the bubble: x moves right by half the text
			          		// width minus popw and left by w, and y moves up by i. For example,
			          		// with x 100, y 500, a 300 px wide text and dp2px giving w 20, popw 50
			          		// and i 120, the popup lands at (180, 380).
			          		int i = PixelUtil.dp2px(60,context);
			          		int w = PixelUtil.dp2px(10,context);
			          		int textw=holdView.textView.getWidth()/2;
			          		int popw = PixelUtil.dp2px(25,context);
			          		
			          		CopyText copyText = new CopyText(context,DataUtils.getString(data.get(position), "message"));
			          		// The cast means the adapter's context must be an Activity, whose
			          		// decor view anchors the popup.
			          		copyText.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.NO_GRAVITY,
			          				x-w+(textw - popw), y - i);
							// Returning false reports the long click as not consumed.
							return false;
						}
					});
			holdView.imgView.setVisibility(View.GONE);
			holdView.iv_voice.setVisibility(View.GONE);
			holdView.iv_voice_animatipon.setVisibility(View.GONE);
			if (holdView.pd != null)
				holdView.pd.setVisibility(View.GONE);
		} else if (msg_type.toString().equals("2")) // image message
		{
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.VISIBLE);
				if (holdView.pd != null) {
					holdView.pd.setVisibility(View.VISIBLE);
				}
				// Loads with the RGB_565 config set in the constructor; the callback drives pd on
				// type 1 rows, where pd exists.
				bitmapUtils.display(
						holdView.imgView,
						DataUtils.getString(data.get(position), "message"),
						bitmapDisplayConfig,
						new CustomBitmapLoadCallBack(holdView,type));
				// The URL is kept on the view, so the click listener reads it from v at tap time
				// rather than from the row's position.
				holdView.imgView.setTag(DataUtils.getString(data.get(position), "message"));
				holdView.imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context,ShowWebImageActivity.class);
						ArrayList<String> list = new ArrayList<>();
						list.add(v.getTag().toString());
						// ShowWebImageActivity gets a one-item list holding this URL, with
						// isDownload set to true.
						intent.putExtra("image", list);
						intent.putExtra("isDownload", true);
						context.startActivity(intent);
					}
				});
			}
			holdView.textView.setVisibility(View.GONE);
			holdView.iv_voice.setVisibility(View.GONE);
			holdView.iv_voice_animatipon.setVisibility(View.GONE);
		} else if (msg_type.equals("3")) // voice message
		{
			if (holdView.iv_voice != null) {
				holdView.iv_voice.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(final View v) {
						// Tagging the icon with the row type lets startOrStop choose
						// animation_from or animation_to and the matching still image.
						v.setTag(type);
						String path_audio;
						// Type 1 rows play the path stored under cache, and type 2 rows the one
						// under message.
						if(type == 1){
							path_audio = DataUtils.getString(data.get(position), "cache");
						}else{
							path_audio = DataUtils.getString(data.get(position), "message");
						}
						try {
							// startOrStop casts the object it is handed to ImageView and reads its
							// tag, so the icon passed here must be the view tagged above. If play
							// throws, playPosition keeps its old value and a toast reports the
							// failure.
							voiceUtil.play(path_audio,ChattingAdapter.this, (ImageView) v);
							playPosition = position;
						} catch (Exception e) {
							e.printStackTrace();
							FDToastUtil.show(context, "播放失败！");
						}
					}

				});
			}
			holdView.iv_voice.setVisibility(View.VISIBLE);
			holdView.textView.setVisibility(View.GONE);
			holdView.imgView.setVisibility(View.GONE);

			if (holdView.pd != null) {
				holdView.pd.setVisibility(View.GONE);
			}

		}
		// headImgView exists only in the type 2 layout, and every such row shows the same doc_head
		// image.
		if (holdView.headImgView != null) {
			bitmapUtils
					.display(holdView.headImgView, doc_head);
		}
		// member_head_iv exists only in the type 1 layout. Its image URL is looked up in the
		// friends preferences under this row's friend_id, and a null or empty result falls back to
		// center_top_pic.
		if (holdView.member_head_iv != null) {
			String friend_head = (String) FDSharedPreferencesUtil.get(
					context,
					"friends",
					DataUtils.getString(data.get(position),
							"friend_id"));
			if (friend_head != null && !"".equals(friend_head)) {
				bitmapUtils.display(holdView.member_head_iv, friend_head);
			} else {
				holdView.member_head_iv
						.setImageResource(R.drawable.center_top_pic);
			}

		}

		// Only type 2 rows have pb and heavy_iv. State 4 shows pb, state 3 shows heavy_iv wired to
		// reSend for this position, and any other state hides both, so a reused row never keeps an
		// old indicator.
		if (type == 2) {
			int state = DataUtils.getInt(data.get(position), "state");
			if (state == 4) {
				view.findViewById(R.id.pb).setVisibility(View.VISIBLE);
				view.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			} else if (state == 3) {
				view.findViewById(R.id.pb).setVisibility(View.GONE);
				view.findViewById(R.id.heavy_iv).setVisibility(View.VISIBLE);
				view.findViewById(R.id.heavy_iv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(chattingAdapterListener != null){
							chattingAdapterListener.reSend(position);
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

	private View loadItemView(int type, View convertView) {
		// A view is reused only when the type stored under R.id.action_settings equals this row's
		// type; the boxed Integer tag compares equal to the autoboxed int. getItemType yields only
		// 1 or 2, so each switch always inflates.
		if (convertView == null) {
			switch (type) {
			case 1:
				convertView = loadItemView(type);
				break;
			case 2:
				convertView = loadItemView(type);
				break;
			}
		} else {
			Object object = convertView.getTag(R.id.action_settings);
			if (object.equals(type)) {

			} else {
				switch (type) {
				case 1:
					convertView = loadItemView(type);
					break;
				case 2:
					convertView = loadItemView(type);
					break;
				}
			}
		}

		return convertView;
	}

	/**
	 * Inflates with no parent and stores two tags: the HoldView as the plain tag and the type
	 * under R.id.action_settings. The two layouts fill different holder fields, so any field a
	 * layout lacks stays null, which is why getView null-checks them.
	 */
	public View loadItemView(int type) {
		View convertView = null;
		switch (type) {
		case 1:
			convertView = layoutInflater.inflate(R.layout.item_from_message_new, null);
			HoldView holdView = new HoldView();
			holdView.textView = (TextView) convertView
					.findViewById(R.id.from_message_tv);
			holdView.imgView = (ImageView) convertView
					.findViewById(R.id.from_message_iv);
			holdView.member_head_iv = (ImageView) convertView
					.findViewById(R.id.member_head_iv);
			holdView.iv_voice = (ImageView) convertView
					.findViewById(R.id.iv_from_voice);
			holdView.iv_voice.setTag(type);
			holdView.iv_voice_animatipon = (ImageView) convertView
					.findViewById(R.id.iv_voice_animatipon_from);
			holdView.tv_chat_time = (TextView) convertView
					.findViewById(R.id.tv_chat_time);
			holdView.pd = (ProgressBar) convertView
					.findViewById(R.id.pd_img_loading);
			convertView.setTag(holdView);
			break;
		case 2:
			convertView = layoutInflater.inflate(
					R.layout.item_to_message_new, null);
			HoldView holdViewTo = new HoldView();
			holdViewTo.textView = (TextView) convertView
					.findViewById(R.id.to_message_tv);
			holdViewTo.imgView = (ImageView) convertView
					.findViewById(R.id.to_message_iv);
			holdViewTo.headImgView = (ImageView) convertView
					.findViewById(R.id.doctor_head_iv);
			// Placeholder shown until getView loads doc_head into this view.
			holdViewTo.headImgView.setImageResource(R.drawable.back);
			holdViewTo.iv_voice = (ImageView) convertView
					.findViewById(R.id.iv_to_voice);
			holdViewTo.iv_voice.setTag(type);
			holdViewTo.iv_voice_animatipon = (ImageView) convertView
					.findViewById(R.id.iv_voice_animatipon_to);
			holdViewTo.heavy_iv = (ImageView) convertView
					.findViewById(R.id.heavy_iv);
			convertView.setTag(holdViewTo);
			break;
		}
		convertView.setTag(R.id.action_settings, type);
		return convertView;
	}

	/**
	 * Per-row cache of a layout's child views; which fields are set depends on the layout type.
	 */
	class HoldView {
		TextView textView, tv_chat_time;
		ImageView imgView, member_head_iv, headImgView, iv_voice, iv_voice_animatipon,
				heavy_iv;
		ProgressBar pd;
	}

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
			if (holder.pd != null) {
				// Computed in long before the cast, so 100 * current does not overflow an int;
				// e.g. 512 of 2048 gives 25. total must be positive, since long division by zero
				// throws.
				holder.pd.setProgress((int) (100 * current / total));
			}
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// The super call keeps the default callback's handling of the loaded bitmap before pd
			// is finished off.
			super.onLoadCompleted(container, uri, bitmap, config, from);
			if (holder.pd != null && type == 1) {
				holder.pd.setProgress(100);
				holder.pd.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * Null until set, in which case resend taps do nothing.
	 */
	private ChattingAdapterListener chattingAdapterListener;
	public void setChattingAdapterListener(ChattingAdapterListener chattingAdapterListener){
		this.chattingAdapterListener = chattingAdapterListener;
	}
	
	public interface ChattingAdapterListener{
		public void reSend(int postion);
	}
	
	/**
	 * Holds only the most recently started animation. Stopping acts on this field, not on the icon
	 * passed in, so it stops whichever animation started last.
	 */
	private AnimationDrawable animationDrawable;
	
	private void startOrStop(Object obj, Boolean isPlay){
		ImageView imageView = (ImageView) obj;
		// The icon's tag must hold 1 or 2 as set in loadItemView or the voice click. 1 selects
		// animation_from and other_voice, and anything else selects animation_to and my_voice.
		int type = Integer.valueOf(imageView.getTag().toString());
		if(isPlay){
			if(type == 1){
				imageView.setImageResource(R.drawable.animation_from);
			}else{
				imageView.setImageResource(R.drawable.animation_to);
			}
			// The cast requires the chosen resource to be an animation-list drawable.
			animationDrawable = (AnimationDrawable) imageView.getDrawable();
			animationDrawable.start();
		}else{
			if(animationDrawable != null && animationDrawable.isRunning()){
				animationDrawable.stop();
			}
			if(type == 1){
				imageView.setImageResource(R.drawable.other_voice);
			}else{
				imageView.setImageResource(R.drawable.my_voice);
			}
			// Stopping also asks the list to rebind its rows from the data.
			notifyDataSetChanged();
		}
	}

	@Override
	public void playStart(Object obj) {
		startOrStop(obj, true);
	}

	@Override
	public void playCompletion(Object obj) {
		// Completion and failure both restore the still icon and clear playPosition to -1.
		startOrStop(obj, false);
		playPosition = -1;
	}

	@Override
	public void playFail(Object obj) {
		startOrStop(obj, false);
		playPosition = -1;
	}
	
}
