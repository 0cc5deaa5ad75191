/*
 * Backs a group chat list with one row per GroupMassegeEntity, showing each message either in an
 * outgoing panel or an incoming panel, depending on whether its sender id matches the member id
 * stored in shared preferences. Within a panel, the text, picture or voice views are shown
 * according to the first non-empty field among message, pic and voice. Pictures load through
 * xUtils BitmapUtils, and incoming pictures report progress to a ProgressBar through
 * CustomBitmapLoadCallBack. Tapping a picture opens ShowWebImageActivity. Tapping a voice icon
 * tags the icon 1 or 2 and passes it to VoiceUtil.play with this adapter as listener, and the
 * playStart, playCompletion and playFail callbacks start or stop the icon's animation from that
 * tag. member_id is filled in by getView and read by setItemData, and ad holds the animation
 * started last.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.method.ArrowKeyMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;
import com.norterix.net.microsearchdoctor.util.CopyText;
import com.norterix.net.microsearchdoctor.util.PixelUtil;
import com.norterix.net.microsearchdoctor.util.TimeUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;
import com.norterix.net.microsearchdoctor.view.ShowWebImageActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupChatAdapter extends BaseAdapter implements VoiceUtil.OnPlayListener {

    /**
     * The caller's list is kept, not copied, so every position-based lookup here, including those
     * in click listeners, reads its current contents.
     */
    ArrayList<GroupMassegeEntity> totals;
    Context context;

    String sender_id = "";
    /**
     * Starts empty and is loaded from preferences only when getView inflates a new row;
     * setItemData compares each message's sender id against it.
     */
    String member_id = "";

    private final BitmapUtils bitmapUtils;
    /**
     * RGB_565 stores 2 bytes per pixel instead of 4, and it is applied to message pictures but not
     * to avatars.
     */
    private final BitmapDisplayConfig bitmapDisplayConfig;

    private final VoiceUtil voiceUtil;//语音工具类
    /**
     * Overwritten on each voice click with the clicked message's id as a String.
     */
    private String currentMsgID;//记录当前播放的语音ID
    /**
     * Shared by all rows, so a stop in startOrStop stops the animation started last, whichever
     * icon it belongs to.
     */
    private AnimationDrawable ad;//语音动画

    public GroupChatAdapter(ArrayList<GroupMassegeEntity> totals, Context context) {
        this.totals = totals;
        this.context = context;
        // BitmapHelp is given the application context rather than the activity.
        bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
        bitmapDisplayConfig = new BitmapDisplayConfig();
        bitmapDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);

        //语音
        voiceUtil = VoiceUtil.getInstance(context);
    }

    @Override
    public int getCount() {
        return totals.size();
    }

    @Override
    public Object getItem(int position) {
        return this.totals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying a
        // message.
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder holde = null;
        if (v == null) {
            holde = new ViewHolder();
            sender_id = this.totals.get(position).getSender_id();
            // Read only on inflation, so the comparison in setItemData uses the value that was
            // current when the first row was created.
            member_id = FDSharedPreferencesUtil.get(this.context, "msd", "member_ids");

            v = LayoutInflater.from(this.context).inflate(R.layout.item_group_chat, null);
            //发送的文字
            holde.to_relativeLayout = (RelativeLayout) v.findViewById(R.id.member_send);
            holde.to_message_tv = (TextView) v.findViewById(R.id.to_message_tv);
            setTextSelectable(holde.to_message_tv);

            //发送的图片
            holde.to_message_iv = (ImageView) v.findViewById(R.id.to_message_iv);
            // This listener keeps the inflation-time position; setItemData replaces the picture
            // and voice listeners with ones for the row's current position each time the row is
            // bound.
            holde.to_message_iv.setOnClickListener(new clickListen(position, holde));

            //重新发送
            holde.re_send_btn = (Button) v.findViewById(R.id.re_send_btn);
            //用户头像
            holde.myHeader_iv = (ImageView) v.findViewById(R.id.myHeaderImage_iv);
            holde.re_send_btn.setOnClickListener(new clickListen(position, holde));

            //发送的语音
            holde.to_iv_voice = (ImageView) v.findViewById(R.id.iv_to_voice);
            holde.to_animation_voice = (ImageView) v.findViewById(R.id.animation_voice_to);
            //添加监听点击的事件
            holde.to_iv_voice.setOnClickListener(new clickListen(position, holde));
            holde.tv_from_sendTime = (TextView) v.findViewById(R.id.tv_from_sendTime);  //我方的时间
            //用来显示我方聊天的头像
            try {
                // The current user's avatar is the same for every outgoing row, so it is set once
                // per inflated row; the stored value may be a URL or a file path, both of which
                // BitmapUtils.display accepts.
                String url_OR_filepath = FDSharedPreferencesUtil.get(this.context, "msd", "member_head_thumbnail");
                View myHeaderImage = holde.myHeader_iv;
                if (url_OR_filepath != null && !"".equals(url_OR_filepath)) {
                    bitmapUtils.display(myHeaderImage, url_OR_filepath);
                } else {
                    // With no stored avatar, the default picture is set as the background rather
                    // than as the image.
                    myHeaderImage.setBackgroundResource(R.drawable.center_top_pic);
                }
            } catch (Exception e) {
                // A failure is only logged, and the rest of the row is still built.
                e.printStackTrace();
            }


            //接收的消息
            holde.from_relativeLayout = (RelativeLayout) v.findViewById(R.id.other_send);
            //用户头像
            holde.user_iv = (ImageView) v.findViewById(R.id.group_sender_head);
            //用户姓名
            holde.user_name = (TextView) v.findViewById(R.id.sender_name_tv);
            //消息文本
            holde.from_message_tv = (TextView) v.findViewById(R.id.from_message_tv);
            //消息图片
            holde.from_message_iv = (ImageView) v.findViewById(R.id.from_message_iv);
            //添加on点击事件
            holde.from_message_iv.setOnClickListener(new clickListen(position, holde));
            //接收的语音
            holde.iv_voice = (ImageView) v.findViewById(R.id.iv_from_voice);
            holde.from_animation_voice = (ImageView) v.findViewById(R.id.animation_voice_from);
            //添加监听点击的事件
            holde.iv_voice.setOnClickListener(new clickListen(position, holde));
            //进度条
            holde.pd = (ProgressBar) v.findViewById(R.id.pd_img_loading);
            holde.tv_other_sendTime = (TextView) v.findViewById(R.id.tv_other_sendTime);//他方的时间

            // Storing the holder as the tag lets recycled rows skip every findViewById call.
            v.setTag(holde);
        } else {
            holde = (ViewHolder) v.getTag();
        }

        setItemData(holde, position);
        return v;
    }

    /**
     * 设置数据到Item布局
     *
     * @param holde
     * @param position
     */
    public void setItemData(ViewHolder holde, int position) {
        // Any sender id other than member_id takes the second branch, because that condition is
        // the negation of the first.
        final GroupMassegeEntity groupMasstotals = totals.get(position);
        if (member_id.equals(groupMasstotals.getSender_id())) {//我发的
            if (holde.to_message_iv != null) {
                holde.to_message_iv.setOnClickListener(new clickListen(position, holde));
            }
            if (holde.to_iv_voice != null) {
                holde.to_iv_voice.setOnClickListener(new clickListen(position, holde));
            }
            // Outgoing rows put their time in tv_from_sendTime and incoming rows in
            // tv_other_sendTime, since each panel has its own label.
            showTime(holde.tv_from_sendTime, position, totals);
            loadToMessage(holde, groupMasstotals);
        } else if (!groupMasstotals.getSender_id().equals(member_id)) {//对方发的
            if (holde.from_message_iv != null) {
                holde.from_message_iv.setOnClickListener(new clickListen(position, holde));
            }
            if (holde.iv_voice != null) {
                holde.iv_voice.setOnClickListener(new clickListen(position, holde));
            }
            loadFromMessage(holde, groupMasstotals);
            showTime(holde.tv_other_sendTime, position, totals);

        }
    }

    /***
     * 显示发送时间
     *
     * @param tv :需要显示时间的控件
     * @param i  :当前item的下标
     */
    public void showTime(TextView tv, int i, List<GroupMassegeEntity> totals) {
        // Parses add_time as a long, with an empty string giving 0, and asks TimeUtil whether a
        // label is due between the previous and current messages; a non-empty value that is not a
        // whole number makes Long.parseLong throw. For example, at i = 3 with add_time "1500"
        // before and "1620" now, compareChatTime(1500, 1620) decides the text, and an empty result
        // hides the label.
        long first = 0;
        long second = 0;
        String duration;
        if (i > 0) {
            String isfirst = totals.get(i - 1).getAdd_time();
            String issecond = totals.get(i).getAdd_time();
            if (!"".equals(isfirst)) {
                first = Long.parseLong(isfirst);
            }
            if (!"".equals(issecond)) {
                second = Long.parseLong(issecond);
            }
            //比较相邻两条消息的时间
            duration = TimeUtil.compareChatTime(first, second);
            if (!"".equals(duration)) {
                tv.setText(duration);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        } else {
            // For the first row, the label text is computed and set but the view is hidden, so the
            // first message never shows a time.
            duration = TimeUtil.getChatTime("".equals(totals.get(i).getAdd_time()) ? 0 : Long.parseLong(totals.get(i).getAdd_time()));
            tv.setText(duration);
            tv.setVisibility(View.GONE);
        }
    }

    /***
     * 加载聊天发送的消息
     * @param holde holde
     * @param group_msg group_msg
     */
    public void loadToMessage(ViewHolder holde, GroupMassegeEntity group_msg) {
        // Rows are recycled, so the incoming panel must be hidden here or it could remain from an
        // earlier binding.
        holde.from_relativeLayout.setVisibility(View.GONE);
        holde.to_relativeLayout.setVisibility(View.VISIBLE);
        // Text takes priority over a picture, and a picture over voice. "".equals(null) is false,
        // so a null message is treated as text. If all three fields are empty, the child views
        // keep whatever visibility the previous binding left.
        if (!"".equals(group_msg.getMessage())) {//1文字
            holde.to_message_tv.setVisibility(View.VISIBLE);
            holde.to_message_iv.setVisibility(View.GONE);
            holde.to_iv_voice.setVisibility(View.GONE);
            holde.to_animation_voice.setVisibility(View.GONE);
            holde.to_message_tv.setText(group_msg.getMessage());
            //长按复制
            holde.to_message_tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //得到这个TextView的位置
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int locationX = location[0];
                    int locationY = location[1];
                    // Worked example at density 2: hight 120, w 20 and popw 50 px. For a 300 px
                    // wide view at (100, 800), textw is 150, so the popup goes to x = 100 - 20 +
                    // (150 - 50) = 180 and y = 800 - 120 = 680, which is 60 dp above the text.
                    int hight = PixelUtil.dp2px(60, context);
                    int w = PixelUtil.dp2px(10, context);
                    int textw = holde.to_message_tv.getWidth() / 2;
                    int popw = PixelUtil.dp2px(25, context);
                    //根据屏幕，控制弹出框中的箭头在中间位置
                    CopyText copyText = new CopyText(context, group_msg.getMessage());
                    // The cast requires the adapter to have been built with a GroupChatActivity as
                    // its context; the popup is anchored to that window's decor view.
                    copyText.showAtLocation(((GroupChatActivity) context).getWindow().getDecorView(), Gravity
                            .NO_GRAVITY, locationX - w + (textw - popw), locationY - hight);
                    // Returning false reports the long press as not consumed, so the TextView's
                    // own long-press handling can still run.
                    return false;
                }
            });
        } else if (!"".equals(group_msg.getPic())) {//2图片
            holde.to_message_iv.setVisibility(View.VISIBLE);
            holde.to_message_tv.setVisibility(View.GONE);
            holde.to_iv_voice.setVisibility(View.GONE);
            holde.to_animation_voice.setVisibility(View.GONE);
            // Outgoing pictures get no progress callback, and the outgoing panel has no progress
            // bar.
            bitmapUtils.display(holde.to_message_iv, group_msg.getPic(), bitmapDisplayConfig);
        } else if (!"".equals(group_msg.getVoice())) {//3语音
            holde.to_iv_voice.setVisibility(View.VISIBLE);
            holde.to_message_tv.setVisibility(View.GONE);
            holde.to_message_iv.setVisibility(View.GONE);
        }

    }

    /***
     * 加载聊天接收到的消息
     *
     * @param holde    holde
     * @param group_msg group_msg
     */
    public void loadFromMessage(ViewHolder holde, GroupMassegeEntity group_msg) {
        holde.to_relativeLayout.setVisibility(View.GONE);
        holde.from_relativeLayout.setVisibility(View.VISIBLE);
        if (!"".equals(group_msg.getMessage())) {//1文字
            holde.from_message_tv.setVisibility(View.VISIBLE);
            holde.from_message_iv.setVisibility(View.GONE);
            holde.iv_voice.setVisibility(View.GONE);
            holde.from_animation_voice.setVisibility(View.GONE);
            holde.from_message_tv.setText(group_msg.getMessage());
            holde.from_message_tv.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    //得到这个TextView的位置
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int locationX = location[0];
                    int locationY = location[1];
                    int hight = PixelUtil.dp2px(60, context);
                    int w = PixelUtil.dp2px(10, context);
                    int textw = holde.from_message_tv.getWidth() / 2;
                    int popw = PixelUtil.dp2px(25, context);
                    //根据屏幕，控制弹出框中的箭头在中间位置
                    CopyText copyText = new CopyText(context, group_msg.getMessage());
                    copyText.showAtLocation(((GroupChatActivity) context).getWindow().getDecorView(), Gravity
                            .NO_GRAVITY, locationX - w + (textw - popw), locationY - hight);

                    return false;
                }
            });

            // The progress bar sits in the incoming panel and is hidden for text and voice, so a
            // recycled row does not keep showing one.
            holde.pd.setVisibility(View.GONE);
        } else if (!"".equals(group_msg.getPic())) {//2图片
            holde.from_message_iv.setVisibility(View.VISIBLE);
            holde.from_message_tv.setVisibility(View.GONE);
            holde.iv_voice.setVisibility(View.GONE);
            holde.from_animation_voice.setVisibility(View.GONE);
            // Shown before loading starts; CustomBitmapLoadCallBack with type 2 updates it and
            // hides it when the load completes.
            holde.pd.setVisibility(View.VISIBLE);
            bitmapUtils.display(holde.from_message_iv, group_msg.getPic(), bitmapDisplayConfig, new
                    CustomBitmapLoadCallBack(holde, 2));
        } else if (!"".equals(group_msg.getVoice())) {//3语音
            holde.iv_voice.setVisibility(View.VISIBLE);
            holde.from_message_tv.setVisibility(View.GONE);
            holde.from_message_iv.setVisibility(View.GONE);
            holde.pd.setVisibility(View.GONE);
        }
        // The sender name and avatar are set for every incoming row whatever the content type,
        // with the default picture used when no head URL is present.
        holde.user_name.setText(group_msg.getSender_name());
        if (group_msg.getSender_head() != null && !"".equals(group_msg.getSender_head())) {
            bitmapUtils.display(holde.user_iv, group_msg.getSender_head());
        } else {
            try {
                holde.user_iv.setImageResource(R.drawable.center_top_pic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /***辅助类
     *
     * bitmapLoad********************************************************/
    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
        /**
         * Holds the holder whose progress bar is updated; a recycled row can be rebound before the
         * load finishes, and the updates still go to this holder.
         */
        private final ViewHolder holder;
        private final int type;

        public CustomBitmapLoadCallBack(ViewHolder holder, int i) {
            this.holder = holder;
            this.type = i;
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,
                              long total, long current) {
            // Computes a percentage in long arithmetic before narrowing; for example, 30000 of
            // 120000 bytes gives 30000 * 100 / 120000 = 25. A total of 0 would make the long
            // division throw.
            holder.pd.setProgress((int) (current * 100 / total));
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                                    BitmapDisplayConfig config, BitmapLoadFrom from) {
            // The superclass places the loaded bitmap into the container.
            super.onLoadCompleted(container, uri, bitmap, config, from);
            // Only type 2 hides the bar, and loadFromMessage is the one caller shown, which always
            // passes 2.
            if (type == Integer.valueOf(2)) {
                holder.pd.setProgress(100);//隐藏加载进度条
                holder.pd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 标识Item布局中的控件
     */
    class ViewHolder {
        //to 发
        RelativeLayout to_relativeLayout;//父布局(包括图片，文字，语音)
        /**
         * Each row inflates both panels, so the holder keeps the views of both and the bind
         * methods toggle which panel is visible.
         */
        TextView to_message_tv;            //发送的文字信息
        ImageView to_message_iv;        //发送的图片
        Button re_send_btn;
        ImageView myHeader_iv;            //用户的头像
        ImageView to_iv_voice;//发送的语音
        ImageView to_animation_voice;    //发送语音的动画
        TextView tv_from_sendTime;//我的发送时间

        //接收from
        RelativeLayout from_relativeLayout;//父布局(包括图片，文字，语音)
        ImageView user_iv;//用户头像
        TextView user_name;//用户名
        TextView from_message_tv;
        ImageView from_message_iv;
        ImageView iv_voice;//接收到的语音
        ImageView from_animation_voice;//接收到的语音动画
        /**
         * Used both by the incoming picture branch and by CustomBitmapLoadCallBack.
         */
        ProgressBar pd;//接收内容中图片的加载
        TextView tv_other_sendTime;//他的发送时间
    }

    /**
     * 图片查看与语音播放的点击事件
     */
    class clickListen implements View.OnClickListener {
        /**
         * Dispatches on the clicked view's id and reads the message at index from totals when
         * clicked, not when created.
         */
        int index;
        ViewHolder viewHolder;

        public clickListen(int index, ViewHolder viewHolder) {
            this.index = index;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //发送方图片点击查看
                case R.id.to_message_iv:
                    // The viewer receives a single-item list holding this message's picture under
                    // the "image" extra.
                    Intent intent = new Intent(context, ShowWebImageActivity.class);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(totals.get(index).getPic());
                    intent.putExtra("image", list);
                    context.startActivity(intent);
                    break;
                //接收方图片点击查看
                case R.id.from_message_iv:
                    Intent i = new Intent(context, ShowWebImageActivity.class);
                    ArrayList<String> list1 = new ArrayList<>();
                    list1.add(totals.get(index).getPic());
                    i.putExtra("image", list1);
                    context.startActivity(i);
                    break;
                //点击播放语音
                case R.id.iv_to_voice:
                    String path = totals.get(index).getVoice();
                    currentMsgID = String.valueOf(totals.get(index).getId());
                    try {
                        // Tag 2 marks an outgoing icon, and it must be set before play because
                        // startOrStop reads it to choose the "to" drawables.
                        v.setTag(2);
                        voiceUtil.play(path, GroupChatAdapter.this, (ImageView) v);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure to start playback is shown to the user as a toast.
                        FDToastUtil.show(context, "播放失败！");
                    }
                    break;
                //点击播放语音
                case R.id.iv_from_voice:
                    String path1 = totals.get(index).getVoice();
                    currentMsgID = String.valueOf(totals.get(index).getId());
                    try {
                        // Tag 1 marks an incoming icon, which startOrStop maps to the "from"
                        // drawables.
                        v.setTag(1);
                        voiceUtil.play(path1, GroupChatAdapter.this, (ImageView) v);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FDToastUtil.show(context, "播放失败！");
                    }
                    break;


            }
        }
    }


    /**
     * 设置文本可长按选择
     */
    public static void setTextSelectable(TextView mTextView) {
        // Chooses between the setTextIsSelectable API, available from Honeycomb (API 11), and a
        // manual setup for older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setTextSelectableBase(mTextView);
        } else {
            setTextSelectableV11(mTextView);
        }
    }

    private static void setTextSelectableBase(final TextView mTextView) {
        mTextView.setFocusableInTouchMode(true);
        mTextView.setFocusable(true);
        mTextView.setClickable(true);
        mTextView.setLongClickable(true);
        mTextView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
        // Re-setting the text as SPANNABLE gives the TextView a buffer that can hold a selection,
        // which ArrowKeyMovementMethod needs.
        mTextView.setText(mTextView.getText(), TextView.BufferType.SPANNABLE);
    }

    private static void setTextSelectableV11(final TextView mTextView) {
        mTextView.setTextIsSelectable(true);
    }

    /**
     * 语音动画
     * **/
    @Override
    public void playStart(Object o) {
        // VoiceUtil passes back the ImageView given to play, which carries the side tag set in
        // clickListen.
        startOrStop(o, true);
    }

    @Override
    public void playCompletion(Object o) {
        startOrStop(o, false);
    }

    @Override
    public void playFail(Object o) {
        startOrStop(o, false);
    }

    /**
     * Reads the side from the view's tag, where 1 means incoming and anything else means outgoing.
     * On start it sets the matching animation-list drawable and starts it, remembering it in ad.
     * On stop it stops ad if it is running and restores the matching still icon. The cast at the
     * start assumes the view is an ImageView carrying a numeric tag.
     */
    private void startOrStop(Object o, Boolean isPlay) {
        ImageView imgAnimVoice = (ImageView) o;
        int type = Integer.valueOf(imgAnimVoice.getTag().toString());
        if (isPlay) {  //开始播音
            if (type == 1) { //从哪一方来
                imgAnimVoice.setImageResource(R.drawable.animation_voice_from);
            } else {
                imgAnimVoice.setImageResource(R.drawable.animation_voice_to);
            }
            // The cast assumes both animation resources are AnimationDrawables.
            ad = (AnimationDrawable) imgAnimVoice.getDrawable();
            ad.start();
        } else {
            if (ad != null && ad.isRunning()) {
                ad.stop();
            }
            if (type == 1) {
                imgAnimVoice.setImageResource(R.drawable.other_voice);
            } else {
                imgAnimVoice.setImageResource(R.drawable.my_voice);
            }
        }
    }
}
