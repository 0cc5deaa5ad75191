/*
 * Binds a list of chat messages, each a HashMap, to list rows. getItemType picks the row layout
 * from the "who" field, and the "msg_type" field picks text, image or voice content inside it.
 * Rows are recycled only when the type stored under the R.id.action_settings tag matches. Voice
 * taps call VoiceUtil.play with this adapter as listener, and its playStart, playCompletion and
 * playFail callbacks swap the row icon and the shared animationDrawable. The resend button of a
 * type 2 row is passed to the listener set through setChattingAdapterListener.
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

public class ChatingWithDoctorAdapter extends BaseAdapter implements VoiceUtil.OnPlayListener{

	Context context;
	ArrayList<HashMap<String, Object>> data;
	LayoutInflater layoutInflater;
	private final BitmapUtils bitmapUtils;
	private AnimationDrawable animationDrawable;
	private final BitmapDisplayConfig bitmapDisplayConfig;
	private final String doc_head;
	private final VoiceUtil voiceUtil;
	//开始为-1
	private int playPosition = -1; 
	
	public ChatingWithDoctorAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super();
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
		layoutInflater = LayoutInflater.from(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
		bitmapDisplayConfig = new BitmapDisplayConfig();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so chat images take
		// about half the memory.
		bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		// Read once here, so a head image saved to preferences later is not shown until a new
		// adapter is built.
		doc_head = FDSharedPreferencesUtil.get(context,"msd","head_thumbnail");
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

	public int getItemType(int position) {
		// Only the exact string "1" gives type 1; anything else, including a missing value, gives
		// type 2, so loadItemView never gets a type it cannot inflate.
		String type = DataUtils.getString(data.get(position), "who");
		if ("1".equals(type)) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * 刷新数据
	 */
	public void refresh(){
		// Moves the playing index down by one, for example 5 becomes 4, while 0 and -1 stay as
		// they are, before the list is rebound.
		if(playPosition > 0){
			playPosition --;
		}
		notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final int type = getItemType(position);
		convertView = loadItemView(type, convertView);
		final HoldView holdView = (HoldView) convertView.getTag();
		// date_time must be epoch milliseconds as a decimal string, because Long.parseLong throws
		// on anything else. Only the type 1 layout has tv_chat_time.
		String time = DataUtils.getString(data.get(position), "date_time");
		if (holdView.tv_chat_time != null ) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			holdView.tv_chat_time.setText(sdf.format(Long.parseLong(time)));
		}
		String msg_type = DataUtils.getString(data.get(position), "msg_type");
		/* 如果是文字消息 */
		if (msg_type.equals("1")) {
			if (holdView.imgView != null) {
				// 8 is the value of View.GONE.
				holdView.imgView.setVisibility(8);
			}
			holdView.textView.setText(DataUtils.getString(data.get(position), "message"));
			holdView.textView.setVisibility(View.VISIBLE);
			
			// Shows a CopyText popup for the message text. The cast below requires the adapter's
			// Context to be an Activity.
			holdView.textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					
					int[] arrayOfInt = new int[2];
					view.getLocationOnScreen(arrayOfInt);
					int x = arrayOfInt[0];
					int y = arrayOfInt[1];

					// With a density of 2, hight is 120px, w is 20px and popw is 50px. A 300px
					// wide text at x=100, y=500 gives textw 150, so the popup is placed at
					// 100-20+(150-50)=180 and 500-120=380, above the bubble.
					int hight = PixelUtil.dp2px(60, context);
					int w = PixelUtil.dp2px(10, context);
					
					int textw =holdView.textView.getWidth()/2;
					int popw = PixelUtil.dp2px(25, context);
					
					CopyText copyText = new CopyText(context, DataUtils.getString(data.get(position), "message"));
					copyText.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.NO_GRAVITY, x-w+(textw-popw), y- hight);
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			holdView.imgView.setVisibility(8);
			holdView.iv_voice.setVisibility(8);
			holdView.iv_voice_animatipon.setVisibility(8);
			if(holdView.pd != null){
				holdView.pd.setVisibility(View.GONE);
			}
		} else if (msg_type.toString().equals("2")) {
			if (holdView.imgView != null) {
				holdView.imgView.setVisibility(View.VISIBLE);
				if(holdView.pd != null){
					holdView.pd.setVisibility(View.VISIBLE);
				}
				
				// The callback updates this row's progress bar while the image at the "message"
				// URL loads.
				bitmapUtils.display(holdView.imgView, DataUtils.getString(data.get(position), "message"),
						bitmapDisplayConfig, new CustomBitmapLoadCallBack(holdView, type));
				
				// The URL is kept on the view so that the click handler reads the value bound
				// last, not the one from the row's first binding.
				holdView.imgView.setTag(DataUtils.getString(data.get(position), "message"));
				holdView.imgView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ShowWebImageActivity.class);
						ArrayList<String> list = new ArrayList<String>();
						list.add(v.getTag().toString());
						intent.putExtra("image", list);
						intent.putExtra("isDownload", true);
						context.startActivity(intent);
					}
				});
			}
			holdView.textView.setVisibility(8);
			holdView.iv_voice.setVisibility(8);
			holdView.iv_voice_animatipon.setVisibility(8);
			
		}else if(msg_type.equals("3")){
			if(holdView.iv_voice != null){
				holdView.iv_voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// startOrStop reads this tag back to choose the from or to animation and
						// icon.
						v.setTag(type);
						String path="";
						if(type == 1){
							// Type 1 voice plays the local path under "cache", and type 2 plays
							// the "message" value.
							path = DataUtils.getString(data.get(position), "cache");
						}else{
							path = DataUtils.getString(data.get(position), "message");
						}
						try{
							voiceUtil.play(path, ChatingWithDoctorAdapter.this,(ImageView) v);
							// Only reached when play did not throw; on an exception the index
							// keeps its old value and a toast is shown.
							playPosition = position;
						}catch(Exception e){
							e.printStackTrace();
							FDToastUtil.show(context, "播放失败！");
						}
					}
				});
			}
			holdView.iv_voice.setVisibility(View.VISIBLE);
			holdView.textView.setVisibility(View.GONE);
			holdView.imgView.setVisibility(View.GONE);
			if(holdView.pd != null ){
				holdView.pd.setVisibility(View.GONE);
			}
		}
		if (holdView.headImgView != null) {
			bitmapUtils.display(holdView.headImgView, doc_head);
		}
		
		if(holdView.member_head_iv != null){
			// The friend's head URL is looked up in the "friends" preferences under the row's
			// friend_id, and an empty result falls back to a bundled picture.
			String friend_head = FDSharedPreferencesUtil.get(context, "friends", DataUtils.getString(data.get(position), "friend_id"));
			if(friend_head != null && !"".equals(friend_head)){
				bitmapUtils.display(holdView.member_head_iv, friend_head);
			}else{
				holdView.member_head_iv.setImageResource(R.drawable.center_top_pic);
			}
		}
		if(type == 2){
			//重发
			int state = DataUtils.getInt(data.get(position), "state");
			// State 4 shows the sending spinner and state 3 shows the resend button. Every other
			// state hides both, so a recycled row does not keep a stale indicator.
			if(state == 4){
				convertView.findViewById(R.id.pb).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			}else if(state == 3){
				convertView.findViewById(R.id.pb).setVisibility(View.GONE);
				convertView.findViewById(R.id.heavy_iv).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.heavy_iv).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Does nothing until setChattingAdapterListener has been called.
						if(chattingAdapterListener != null)
						chattingAdapterListener.reSend(position);
					}
				});
			}else{
				convertView.findViewById(R.id.pb).setVisibility(View.GONE);
				convertView.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	private View loadItemView(int type, View convertView) {
		if (convertView == null) {
			convertView = loadItemView(type);
		} else {
			// A recycled view is reused only for the same type, because the two layouts hold
			// different children. The tag is boxed as an Integer, so equals compares it against
			// the autoboxed type.
			if (!convertView.getTag(R.id.action_settings).equals(type)) {
				convertView = loadItemView(type);
			}
		}
		return convertView;
	}

	public View loadItemView(int type) {
		View convertView = null;
		HoldView holdView;
		switch (type) {
		case 1:
			convertView = layoutInflater.inflate(R.layout.item_from_message_new,
					null);
			holdView = new HoldView();
			holdView.textView = (TextView) convertView
					.findViewById(R.id.from_message_tv);
			holdView.imgView = (ImageView) convertView
					.findViewById(R.id.from_message_iv);
			holdView.member_head_iv = (ImageView) convertView
					.findViewById(R.id.member_head_iv);
			holdView.iv_voice = (ImageView) convertView.findViewById(R.id.iv_from_voice);
			// Sets the type tag that startOrStop needs, even if the voice view is never tapped.
			holdView.iv_voice.setTag(type);
			holdView.iv_voice_animatipon = (ImageView) convertView.findViewById(R.id.iv_voice_animatipon_from);
			holdView.tv_chat_time = (TextView) convertView.findViewById(R.id.tv_chat_time);
			holdView.pd = (ProgressBar)convertView.findViewById(R.id.pd_img_loading);
			convertView.setTag(holdView);
			break;
		case 2:
			convertView = layoutInflater.inflate(R.layout.item_to_message_new,
					null);
			holdView = new HoldView();
			holdView.textView = (TextView) convertView
					.findViewById(R.id.to_message_tv);
			holdView.imgView = (ImageView) convertView
					.findViewById(R.id.to_message_iv);
			holdView.headImgView = (ImageView) convertView
					.findViewById(R.id.doctor_head_iv);
			holdView.headImgView.setImageResource(R.drawable.back);
			holdView.iv_voice = (ImageView) convertView.findViewById(R.id.iv_to_voice);
			holdView.iv_voice.setTag(type);
			holdView.iv_voice_animatipon = (ImageView) convertView.findViewById(R.id.iv_voice_animatipon_to);
			holdView.heavy_iv = (ImageView) convertView.findViewById(R.id.heavy_iv);
			convertView.setTag(holdView);
			break;
		}
		// Every inflated view gets this tag, so the getTag check in loadItemView never sees null
		// for views made here.
		convertView.setTag(R.id.action_settings, type);
		return convertView;
	}

	class HoldView {
		TextView textView;
		ImageView imgView;
		ImageView headImgView;
		ImageView member_head_iv;
		ImageView iv_voice;
		ImageView iv_voice_animatipon;
		ImageView heavy_iv;
		TextView 		tv_chat_time;
		ProgressBar 	pd;
	}
	
	/**
	 * Shows download progress on the row's ProgressBar and hides it when the image is done. Type 2
	 * rows have no pd, so both methods skip them.
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView>{

		private final HoldView holder;
		private final int type;
		
		public CustomBitmapLoadCallBack(HoldView holder,int type){
			this.holder = holder;
			this.type = type;
		}
		
		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
			if(holder.pd != null){
				// The percentage is 100*current/total in long arithmetic, so 512 of 2048 bytes
				// gives 25.
				holder.pd.setProgress((int)(100*current/total));
			}
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			super.onLoadCompleted(container, uri, bitmap, config, from);
			if(holder.pd != null && type == 1){
				holder.pd.setProgress(100);
				holder.pd.setVisibility(View.GONE);
			}
		}
	}
	private ChattingAdapterListener chattingAdapterListener;
	public interface ChattingAdapterListener{
		public void reSend(int position);
	}
	
	public void setChattingAdapterListener(
			ChattingAdapterListener chattingAdapterListener) {
		this.chattingAdapterListener = chattingAdapterListener;
	}
	/**
	 * 开始还是停止动画 
	 * @param obj
	 * @param isPlay
	 */
	private void startOrStop(Object obj,Boolean isPlay){
		// obj must be the voice ImageView, with a tag that parses as the row type 1 or 2.
		ImageView imageView = (ImageView) obj;
		int type = Integer.valueOf(imageView.getTag().toString());
		if(isPlay){
			if (type == 1) {
				imageView.setImageResource(R.drawable.animation_from);
            } else {
            	imageView.setImageResource(R.drawable.animation_to);
            }
			// Only the last started animation is kept, so a stop halts whichever one started most
			// recently.
			animationDrawable = (AnimationDrawable) imageView.getDrawable();
			animationDrawable.start();
		}else{
			if (animationDrawable != null && animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			if (type == 1) {
            	imageView.setImageResource(R.drawable.other_voice);
            } else {
            	imageView.setImageResource(R.drawable.my_voice);
            }
			// Rebinds all rows so that each voice view shows its idle icon again.
			notifyDataSetChanged();
		}
	}
	@Override
	public void playStart(Object obj) {
		startOrStop(obj, true);
	}
	@Override
	public void playCompletion(Object obj) {
		startOrStop(obj, false);
		// -1 marks that nothing is playing.
		playPosition = -1;
	}
	@Override
	public void playFail(Object obj) {
		startOrStop(obj, false);
		playPosition = -1;
	}
}
