/*
 * Feeds a chat-style list from message maps, choosing an incoming or outgoing row layout for each
 * item from its "who" value. getView inflates or recycles a row through loadItemView, then fills
 * in text, image or voice content according to "msg_type". It also sets the avatar and, for
 * outgoing rows, shows the send state held in "state". Voice rows call VoiceUtil.play with this
 * adapter as listener, and the playStart, playCompletion and playFail callbacks swap the tapped
 * icon between an animation and a still drawable through startOrStop, which keeps the running
 * animation in a shared field. Image downloads report their progress back into the row through
 * CustomBitmapLoadCallBack.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.ArrowKeyMovementMethod;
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
import com.norterix.net.microsearchdoctor.util.OtherUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ReferingAdapter extends BaseAdapter implements
        VoiceUtil.OnPlayListener {
    Context context;
    /**
     * Backing list shared with the caller; changes to it appear on screen only after refreshData.
     */
    ArrayList<HashMap<String, Object>> data;
    LayoutInflater layoutInflater;
    private ReferingAdapterListener referingAdapterListener;
    private final BitmapUtils bitmapUtils;
    private final BitmapDisplayConfig bitmapDisplayConfig;
    /**
     * Member avatar URL shown on incoming rows; setUserHead replaces it.
     */
    private String userHead;
    private final String doc_head;
    private final VoiceUtil voiceUtil;
    /**
     * Position of the row whose voice message is playing, or -1 when none is; it is set after a
     * play call returns without error and cleared by the completion and failure callbacks.
     */
    private int playPosition = -1;
    private AnimationDrawable ad;
    /**
     * The animation started by the last playStart, kept so the next stop can halt it; only one
     * reference is held, so starting another voice message replaces it.
     */
    AnimationDrawable animationDrawable;

    //刷新用户头像
    public void setUserHead(String userHead) {
        // Only stores the URL; visible rows keep the old avatar until refreshData or another
        // getView call binds them again.
        this.userHead = userHead;
    }

    //构造函数
    public ReferingAdapter(Context context, ArrayList<HashMap<String, Object>> data, String userHead) {
        this.context = context;
        this.data = data;
        this.userHead = userHead;

        layoutInflater = LayoutInflater.from(context);
        bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving decoded
        // bitmap memory at the cost of the alpha channel.
        bitmapDisplayConfig = new BitmapDisplayConfig();
        bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
        //获取医生头像
        doc_head = FDSharedPreferencesUtil.get(context, "msd", "head_thumbnail");
        voiceUtil=VoiceUtil.getInstance(context);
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
        // Ids are just positions, so they change when items are inserted or removed.
        return position;
    }

    /**
     * Any "who" value other than "1", including a missing one, yields type 2, the outgoing layout:
     * "1" gives 1, while "2" or "" gives 2.
     */
    public int getItemType(int position) {
        String whoo = DataUtils.getString(data.get(position), "who");
        return "1".equals(whoo) ? 1 : 2;
    }

    /**
     * Caches the child views of one inflated row. Which fields are filled depends on the layout:
     * type 1 sets member_head_iv and tv_chat_time, type 2 sets headImgView, and pd refers to a
     * different view in each.
     */
    class HoldView {
        TextView textView;
        ImageView imgView, member_head_iv, headImgView, iv_voice, iv_voice_animatipon;
        TextView tv_chat_time;
        ProgressBar pd;
    }

    /**
     * 刷新所有item
     */
    public void refreshData() {
        notifyDataSetChanged();
    }


    //执行过程
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View mView, ViewGroup parent) {
        // The type decides the layout, so it has to be known before a recycled view is reused.
        final int type = getItemType(position);
        final View view = loadItemView(type, mView);
        HoldView holdView = (HoldView) view.getTag();
        String time = DataUtils.getString(data.get(position), "datetime");
        // Only incoming rows have a time view. "datetime" must be a millisecond epoch string; "0",
        // for example, formats as the epoch start in the device time zone.
        if (holdView.tv_chat_time != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holdView.tv_chat_time.setText(sdf.format(Long.parseLong(time)));
        }
        String msg_type = DataUtils.getString(data.get(position), "msg_type");
        if (msg_type.equals("1")) {// 为文字
            holdView.textView.setText(DataUtils.getString(data.get(position),
                    "message"));
            // From API 11 onward setTextIsSelectable enables copying. Older versions get selection
            // by making the view focusable, giving it an arrow-key movement method and setting the
            // text again as spannable.
            if (OtherUtil.sdkVersion > 10) {
                holdView.textView.setTextIsSelectable(true);
            } else {
                holdView.textView.setFocusableInTouchMode(true);
                holdView.textView.setFocusable(true);
                holdView.textView.setClickable(true);
                holdView.textView.setLongClickable(true);
                holdView.textView.setMovementMethod(ArrowKeyMovementMethod
                        .getInstance());
                holdView.textView.setText(holdView.textView.getText(),
                        TextView.BufferType.SPANNABLE);
            }

            if (holdView.imgView != null) {
                holdView.imgView.setVisibility(View.GONE);
            }
            holdView.textView.setVisibility(View.VISIBLE);
            holdView.iv_voice.setVisibility(View.GONE);
            holdView.pd.setVisibility(View.GONE);

            holdView.iv_voice_animatipon.setVisibility(View.GONE);

        } else if (msg_type.equals("2")) {// 为图片
            // The URL is kept as the image tag so the click handler opens exactly what this row
            // shows; the viewer receives it as a one-item list.
            if (holdView.imgView != null) {
                holdView.imgView.setVisibility(View.VISIBLE);
                holdView.pd.setVisibility(View.VISIBLE);
                // The progress bar made visible above is advanced by CustomBitmapLoadCallBack as
                // the download proceeds.
                bitmapUtils.display(holdView.imgView, DataUtils.getString(data.get(position), "message"), bitmapDisplayConfig, new CustomBitmapLoadCallBack(holdView, type));

                holdView.imgView.setTag(DataUtils.getString(data.get(position), "message"));
                holdView.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,
                                ShowWebImageActivity.class);
                        ArrayList<String> listData = new ArrayList<>();

                        listData.add(v.getTag().toString());
                        intent.putExtra("image", listData);
                        intent.putExtra("isDownload",true);
                        context.startActivity(intent);
                    }
                });

            }
            holdView.textView.setVisibility(View.GONE);
            holdView.iv_voice.setVisibility(View.GONE);
            holdView.iv_voice_animatipon.setVisibility(View.GONE);

        } else if (msg_type.equals("3")) {// 为语音
            if (holdView.iv_voice != null) {
                holdView.iv_voice.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //记录消息类型，供播放动画切换图片使用
                        v.setTag(type);
                        // Incoming voice plays from the "cache" value and outgoing voice from the
                        // "message" URL.
                        String path ;
                        if(type==1) {//好友说
                            path = DataUtils.getString(data.get(position), "cache");
                        }else{//自己说--显示网络路径
                            path = DataUtils.getString(data.get(position), "message");
                        }
                        try {
                            // If play throws any exception, a toast is shown and playPosition
                            // stays unchanged.
                            voiceUtil.play(path,ReferingAdapter.this, (ImageView) v);
                            playPosition=position;
                        } catch (Exception e) {
                            FDToastUtil.show(context, "播放失败！");
                        }
                    }
                });
            }
            holdView.iv_voice.setVisibility(View.VISIBLE);
            holdView.textView.setVisibility(View.GONE);
            holdView.imgView.setVisibility(View.GONE);
            holdView.pd.setVisibility(View.GONE);
        }

        // headImgView exists only in the outgoing layout, so incoming rows fall through and show
        // userHead on member_head_iv.
        if (holdView.headImgView != null) {// 自己的头像
            bitmapUtils.display(holdView.headImgView, doc_head, bitmapDisplayConfig);
        } else {
            bitmapUtils.display(holdView.member_head_iv, userHead,
                    bitmapDisplayConfig);
        }

        // Outgoing rows show their send state inside frame fl: 4 shows the spinner, 3 shows the
        // resend icon, and any other value hides the frame. Because pd in outgoing rows is this
        // same pb view, this block also decides whether the image spinner stays visible.
        if (type == 2) {
            int state = DataUtils.getInt(data.get(position), "state");
            if (state == 4) {//发送中
                view.findViewById(R.id.fl).setVisibility(View.VISIBLE);
                view.findViewById(R.id.pb).setVisibility(View.VISIBLE);
                view.findViewById(R.id.heavy_iv).setVisibility(View.GONE);
            } else if (state == 3) {//发送失败
                view.findViewById(R.id.fl).setVisibility(View.VISIBLE);
                view.findViewById(R.id.pb).setVisibility(View.GONE);
                view.findViewById(R.id.heavy_iv).setVisibility(View.VISIBLE);
                // Resending is handed to the registered listener with the row position; with no
                // listener set, the tap does nothing.
                view.findViewById(R.id.heavy_iv).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (referingAdapterListener != null)
                            referingAdapterListener.reSend(position);
                    }
                });
            } else {
                view.findViewById(R.id.fl).setVisibility(View.GONE);
            }
        }
        return view;
    }

    private View loadItemView(int type, View mView) {
        // The type stored under the R.id.action_settings tag lets a recycled row of the wrong kind
        // be dropped: a view tagged 1 offered for a type 2 item is replaced by a freshly inflated
        // outgoing row.
        if (mView == null) {
            mView = loadItemView(type);
        } else {
            if (!mView.getTag(R.id.action_settings).equals(type)) {
                mView = loadItemView(type);
            }
        }
        return mView;
    }

    /**
     * Inflating with no parent means the XML root's layout params are not applied. The holder goes
     * in the plain tag and the type in the keyed tag, and getView depends on both.
     */
    public View loadItemView(int type) {
        View view = null;
        switch (type) {
            case 1:// from
                view = layoutInflater.inflate(R.layout.item_from_message1, null);
                HoldView holdView = new HoldView();
                holdView.textView = (TextView) view
                        .findViewById(R.id.from_message_tv);
                holdView.imgView = (ImageView) view
                        .findViewById(R.id.from_message_iv);
                holdView.member_head_iv = (ImageView) view.findViewById(R.id.member_head_iv);
                holdView.iv_voice = (ImageView) view
                        .findViewById(R.id.iv_from_voice);
                holdView.iv_voice_animatipon= (ImageView) view
                        .findViewById(R.id.iv_voice_animatipon_from);
                holdView.tv_chat_time = (TextView) view
                        .findViewById(R.id.tv_chat_time);
                holdView.pd = (ProgressBar) view
                        .findViewById(R.id.pd_img_loading);
                view.setTag(holdView);
                break;
            case 2:// to
                view = layoutInflater.inflate(R.layout.item_to_message, null);
                HoldView holdViewTo = new HoldView();
                holdViewTo.textView = (TextView) view
                        .findViewById(R.id.to_message_tv);
                holdViewTo.imgView = (ImageView) view
                        .findViewById(R.id.to_message_iv);
                holdViewTo.headImgView = (ImageView) view
                        .findViewById(R.id.doctor_head_iv);
                holdViewTo.iv_voice = (ImageView) view
                        .findViewById(R.id.iv_to_voice);
                holdViewTo.iv_voice_animatipon= (ImageView) view
                        .findViewById(R.id.iv_voice_animatipon_to);
                holdViewTo.pd = (ProgressBar) view
                        .findViewById(R.id.pb);
                view.setTag(holdViewTo);
                break;

            default:
                break;
        }
        view.setTag(R.id.action_settings, type);
        return view;
    }

    public interface ReferingAdapterListener {
        void reSend(int position);

    }

    public void setReferingAdapterListener(

            ReferingAdapterListener referingAdapterListener) {
        this.referingAdapterListener = referingAdapterListener;
    }

    //控制动画状态
    private void startOrStop(Object obj, Boolean isPlay) {
        ImageView iv = (ImageView) obj;
        int type = Integer.valueOf(iv.getTag().toString());
        if (isPlay) {
            if (type == 1) {
                iv.setImageResource(R.drawable.animation_from);
            } else {
                iv.setImageResource(R.drawable.animation_to);
            }
            // The drawable set just above must be an AnimationDrawable for this cast to succeed.
            animationDrawable = (AnimationDrawable) iv.getDrawable();
            animationDrawable.start();
        } else {
            // Stops the animation that was started last, which may not be the one on this icon,
            // then restores the still icon.
            if (animationDrawable != null && animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            if (type == 1) {
                iv.setImageResource(R.drawable.other_voice);
            } else {
                iv.setImageResource(R.drawable.my_voice);
            }
        }

    }

    @Override
    public void playStart(Object obj) {
        startOrStop(obj, true);
    }

    @Override
    public void playCompletion(Object obj) {
        // playCompletion and playFail behave identically: both restore the icon and clear
        // playPosition.
        startOrStop(obj, false);
        playPosition = -1;
    }

    @Override
    public void playFail(Object obj) {
        startOrStop(obj, false);
        playPosition = -1;
    }

    /**
     * Holds the row's holder and type so the download can update that row's progress bar.
     */
    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
        private final HoldView holder;
        private final int type;

        public CustomBitmapLoadCallBack(HoldView holder, int type) {
            this.holder = holder;
            this.type = type;
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,
                              long total, long current) {
            // The percentage is computed in long arithmetic before narrowing, so 512 of 2048 bytes
            // gives 512*100/2048 = 25; total must be nonzero.
            holder.pd.setProgress((int) (current * 100 / total));
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
            super.onLoadCompleted(container, uri, bitmap, config, from);
            // Only incoming rows hide the spinner on completion; outgoing rows leave pb to the
            // send-state block in getView.
            if (holder.pd != null&&type==1) {
                holder.pd.setProgress(100);
                holder.pd.setVisibility(View.GONE);
            }
        }
    }


}
