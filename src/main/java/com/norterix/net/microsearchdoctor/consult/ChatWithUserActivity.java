/*
 * Runs a doctor's chat screen with one member. It loads stored messages from the local answer
 * database, adds the doctor's outgoing text, image and voice messages, posts them to the answer
 * service, and appends member messages that arrive by broadcast. Each outgoing message is first
 * saved locally with state 4 and appended to referData under its database _id. sendMessage then
 * posts it, and its callback sets state 1 or 3 on both the list entry and the stored row before
 * refreshing the list. onCreate must run initView before loadData, and loadData must build the
 * adapter before initRecord uses it.
 */
package com.norterix.net.microsearchdoctor.consult;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.calreto.tools.BitmapUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ReferingAdapter;
import com.norterix.net.microsearchdoctor.adapter.ReferingAdapter.ReferingAdapterListener;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.util.BActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.SoundUtil;
import com.norterix.net.microsearchdoctor.util.VoiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also serves as the list adapter's resend listener, so a tap on a failed row comes back through
 * reSend with that row's position.
 */
public class ChatWithUserActivity extends BActivity implements OnClickListener, OnTouchListener, ReferingAdapterListener {

    ListView mLvRefering;
    /**
     * Backing list shared with the adapter. Every change here must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    ArrayList<HashMap<String, Object>> referData = new ArrayList<HashMap<String, Object>>();
    ReferingAdapter referingAdapter;
    private NetManagement netManagement;
    MyApplication myApplication;
    private EditText et_refering_mes;
    private String message;
    private Button btn_refering_send;
    private ImageView back_iv;
    private TextView title_tv;
    private MessageReceiver messageReceiver;
    private Button btn_pic;

    String member_id;
    String member_name;

    String doctor_id;
    String doctor_type;

    String device_id;
    String client_key;
    String token;

    private AnswerDBUtil answerDBUtil;

    /**
     * Names of the six request fields: client key, device, token, doctor, member and message text.
     */
    private final String[] keys = {"client_key", "device_id", "token", "doc_id", "member_id", "message"};
    private String[] values;
    /**
     * Maps a server result code to the text shown in a toast. The value "success" marks the one
     * code treated as sent.
     */
    private final HashMap<String, String> errorCodeMap = new HashMap<String, String>();

    private String userHead = "";

    /**
     * Refreshes the list and scrolls to the newest row. With an empty list, size 0 gives -1, which
     * is clamped to 0.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            referingAdapter.notifyDataSetChanged();
            mLvRefering.setSelection(referData.size() - 1 < 0 ? 0 : referData.size() - 1);
        }
    };

    /**
     * Expects msg.obj to be a Double level and shows one, two or three volume bars. For example,
     * 2950.4 rounds to 2950, which falls in the 2800 to 3000 band and shows only the second image.
     */
    private final Handler volumeHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("haha", msg.obj.toString());
            long volume = Math.round((Double) msg.obj);
            if (volume <= 2800) {
                iv_volume1.setVisibility(View.VISIBLE);
                iv_volume2.setVisibility(View.GONE);
                iv_volume3.setVisibility(View.GONE);
            } else if (volume > 2800 && volume <= 3000) {
                iv_volume1.setVisibility(View.GONE);
                iv_volume2.setVisibility(View.VISIBLE);
                iv_volume3.setVisibility(View.GONE);
            } else if (volume > 3000) {
                iv_volume1.setVisibility(View.GONE);
                iv_volume2.setVisibility(View.GONE);
                iv_volume3.setVisibility(View.VISIBLE);
            }
        }
    };
    ImageView iv_volume1;
    ImageView iv_volume2;
    ImageView iv_volume3;
    AlertDialog volumeDialog;

    private VoiceUtil voiceUtil;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initRecord(intent);
    }

    /**
     * Takes the member identity and avatar from the intent and replaces the whole visible history
     * with this doctor and member's stored chat. A null member_id also passes the empty-string
     * check, so only an explicit "" keeps the list as it was.
     */
    private void initRecord(Intent intent) {
        member_id = intent.getStringExtra("member_id");
        member_name = intent.getStringExtra("member_name");
        userHead = intent.getStringExtra("user_head");
        if (!"".equals(member_id)) {
            referingAdapter.setUserHead(userHead);
            // Reloads from the database rather than appending, so calling this again for a new
            // intent cannot duplicate rows.
            ArrayList<HashMap<String, Object>> record = answerDBUtil.getChatList(null, doctor_id, member_id);
            referData.clear();
            referData.addAll(record);
            referingAdapter.notifyDataSetChanged();
            mLvRefering.setSelection(referData.size() - 1 < 0 ? 0 : referData.size() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refering);
        answerDBUtil = AnswerDBUtil.getInstance(this);
        initView();
        loadData();
        // Runs after loadData because member_id is only set once initRecord has read the intent.
        answerDBUtil.updateMessageUnreadCount(member_id, doctor_id, doctor_type);
        loadErrorCode();
    }

    private void loadErrorCode() {
        errorCodeMap.put("10001", "success");
        // Strings are the toast texts for incomplete parameters, failed security check, send
        // failure and system error.
        errorCodeMap.put("10001", "success");
        errorCodeMap.put("-10001", "参数不完整");
        errorCodeMap.put("-10002", "安全验证失败");
        errorCodeMap.put("-10003", "发送失败");
        errorCodeMap.put("-10004", "系统错误，请稍后重试！");
    }

    private void loadData() {
        // Doctor identity and session values come from the "msd" shared preferences that the
        // request body needs.
        doctor_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
        doctor_type = FDSharedPreferencesUtil.get(this, "msd", "doc_type");
        token = FDSharedPreferencesUtil.get(this, "msd", "token");
        device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
        client_key = "YOUR_CLIENT_KEY";
        // member_id is still unset here, so this first query runs with a null member. initRecord
        // below replaces the result with the real conversation.
        ArrayList<HashMap<String, Object>> list = answerDBUtil.getChatList(null, doctor_id, member_id);
        referData.addAll(list);
        Debug.print("" + referData);
        referingAdapter = new ReferingAdapter(this, referData, userHead);
        referingAdapter.setReferingAdapterListener(this);
        mLvRefering.setAdapter(referingAdapter);
        mLvRefering.setSelection(referData.size() - 1 < 0 ? 0 : referData.size() - 1);
        initRecord(getIntent());
    }

    private void initView() {
        voiceUtil = VoiceUtil.getInstance(this);
        mLvRefering = (ListView) findViewById(R.id.lv_refering);
        // The volume dialog is built once with its three bar images and reused for every
        // recording.
        View view = getLayoutInflater().inflate(R.layout.dialog_volume, null);
        if (view != null) {
            iv_volume1 = (ImageView) view.findViewById(R.id.iv_volume1);
            iv_volume2 = (ImageView) view.findViewById(R.id.iv_volume2);
            iv_volume3 = (ImageView) view.findViewById(R.id.iv_volume3);
        }
        Builder builder = new AlertDialog.Builder(this).setView(view);
        volumeDialog = builder.create();

        et_refering_mes = (EditText) findViewById(R.id.et_refering_mes);
        et_refering_mes = (EditText) findViewById(R.id.et_refering_mes);
        // Swaps the voice toggle for the send button whenever the box holds text. The watcher only
        // fires on later edits, and by then both buttons have been found below.
        et_refering_mes.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!"".equals(s.toString())) {
                    btn_voice_chat.setVisibility(View.GONE);
                    btn_refering_send.setVisibility(View.VISIBLE);
                } else {
                    btn_voice_chat.setVisibility(View.VISIBLE);
                    btn_refering_send.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btn_refering_send = (Button) findViewById(R.id.btn_refering_send);
        // 填写 标题栏
        back_iv = (ImageView) findViewById(R.id.back_nohome_iv);
        title_tv = (TextView) findViewById(R.id.title_nohome_tv);
        // The launching intent must carry member_name, because it is dereferenced without a null
        // check.
        title_tv.setText("正在回答" + getIntent().getStringExtra("member_name").toString().trim() + "的咨询");
        title_tv.setTextSize(20);
        btn_refering_send.setBackgroundDrawable(com.calreto.tools.BitmapUtil.newSelector(this,
                btn_refering_send.getBackground()));
        btn_refering_send.setOnClickListener(this);
        back_iv.setOnClickListener(this);
        btn_pic = (Button) findViewById(R.id.btn_pic);
        btn_pic.setOnClickListener(this);
        btn_voice_chat = (Button) findViewById(R.id.btn_voice_chat);
        btn_voice_chat.setOnClickListener(this);
        btn_press_voice = (Button) findViewById(R.id.btn_press_voice);
        btn_press_voice.setOnTouchListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        myApplication = (MyApplication) getApplication();
        netManagement = NetManagement.getNetManagement();
        // The null guard keeps repeated resumes from registering the receiver twice. It stays
        // registered until onDestroy.
        if (messageReceiver == null) {
            messageReceiver = new MessageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norterix.net.microsearchdoctor.action.new_consult");
            registerReceiver(messageReceiver, filter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        voiceUtil.stopPlaying();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundUtil.release();
        unregisterReceiver(messageReceiver);
        // Updated again on exit so any messages read during the session are accounted for.
        answerDBUtil.updateMessageUnreadCount(member_id, doctor_id, doctor_type);
        voiceUtil.stopPlaying();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is a gallery pick and is sent directly. Code 2 is a camera shot, which
        // goes to cropping first. Code 3 is the cropped result, which is sent. All three read the
        // shared imagePath rather than the returned intent.
        if (resultCode == RESULT_OK) {
            System.out.println("state:" + requestCode + " imagePath1:" + imagePath);
            if (requestCode == 1) { // 手机
                String id = addMessage(2, imagePath);
                sendMessage(id, 2, imagePath);
                refreshMessage();
            } else if (requestCode == 2) { // 拍照
                File file = new File(imagePath);
                startPhotoZoom(Uri.fromFile(file));
            } else if (requestCode == 3) { // 图片裁切
                String id = addMessage(2, imagePath);
                sendMessage(id, 2, imagePath);
                refreshMessage();
            }
        }
    }

    long lastClick = 0;

    public void onClick(android.view.View v) {
        switch (v.getId()) {
            case R.id.btn_pic: // 上传图片
                createUploadDialogNotCrop();
                break;
            case R.id.btn_refering_send:
                // Ignores send taps within 2000 ms of the last accepted one. For example, taps at
                // 10000 and 11500 ms send only once, because lastClick is updated only when a tap
                // is accepted.
                if (System.currentTimeMillis() - lastClick > 2000) {
                    lastClick = System.currentTimeMillis();
                    message = et_refering_mes.getText().toString().trim();
                    // The box is cleared before the empty check, so whitespace-only input is also
                    // wiped and reported as empty.
                    et_refering_mes.setText("");
                    if (!message.equals("")) {
                        String id = addMessage(1, message);// 消息类型1为文字
                        sendMessage(id, 1, message);
                        refreshMessage();
                    } else {
                        FDToastUtil.show(this, "请输入消息内容");
                    }
                }
                break;
            case R.id.btn_voice_chat:
                // Toggles between typing and the press-to-talk button. Only one of the two is
                // visible at a time.
                if (btn_press_voice.getVisibility() == View.GONE) {
                    et_refering_mes.setVisibility(View.GONE);
                    btn_press_voice.setVisibility(View.VISIBLE);
                } else {
                    et_refering_mes.setVisibility(View.VISIBLE);
                    btn_press_voice.setVisibility(View.GONE);
                }
                break;
            case R.id.back_nohome_iv:
                finish();
                break;
            default:
                break;
        }

    }

    public void addMessage(HashMap<String, Object> map) {

    }

    /**
     * Saves an outgoing message and shows it immediately with state 4 until the server replies.
     * The database row id becomes the "_id" string that later callbacks use to find this entry.
     * For type 2 the stored content is imagePath, not the message argument.
     */
    public String addMessage(int msg_type, String message) {
        int result = 4;
        HashMap<String, Object> temp = new HashMap<String, Object>();
        temp.put("member_id", member_id);
        temp.put("member_name", member_name);
        temp.put("appointment_number", "");
        temp.put("doc_id", doctor_id);
        temp.put("doc_type", doctor_type);
        // The doctor's outgoing rows are stored with who set to "2".
        temp.put("who", "2");
        if (msg_type == 2) {
            temp.put("message", imagePath);
        } else {
            temp.put("message", message);
        }
        temp.put("state", result);
        temp.put("add_time", System.currentTimeMillis());
        temp.put("msg_type", msg_type + "");
        String id = answerDBUtil.addMessage(temp) + "";
        temp.put("_id", id);
        referData.add(temp);
        return id;
    }

    HttpUtils httpUtils = new HttpUtils();

    private final ReferingAdapterListener referingAdapterListener = new ReferingAdapterListener() {
        @Override
        public void reSend(int position) {
            reSendDialog(position);
        }
    };

    /**
     * Text goes in the "message" field. Images and voice, types 2 and 3, are uploaded as a file
     * under "pic", and an empty path sends no file. Either outcome updates the entry matched by
     * _id, so the row's position in the list may change without harm.
     */
    public void sendMessage(final String _id,int msg_type, String message) {
        final HashMap<String, Object> param = new HashMap<String, Object>();
        RequestParams rp = new RequestParams();
        rp.addBodyParameter("client_key", client_key);
        rp.addBodyParameter("token", token);
        rp.addBodyParameter("device_id", device_id);

        rp.addBodyParameter("message_type", msg_type + "");
        rp.addBodyParameter("member_id", member_id);
        rp.addBodyParameter("doc_id", doctor_id);
        if (msg_type == 1) {// 文字
            rp.addBodyParameter("message", message);
        } else if (!message.equals("")) {// 图片以及语音
            File mFile = new File(message);
            rp.addBodyParameter("pic", mFile);
        }
        httpUtils.send(HttpMethod.POST, Interfaces.ONLINEDOCTORSERVICEANSWER, rp, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                String state = "3";
                setMessageState(_id, state);
                answerDBUtil.updateState(_id, state);
                FDToastUtil.show(ChatWithUserActivity.this, "发送失败");
                refreshMessage();
            }

            @Override
            public void onSuccess(ResponseInfo<String> info) {
                String re = info.result.toString().trim();
                System.out.println(re + "jj");
                // The negative check is needed because "-10001" contains "10001". A body holding
                // "-10001" would otherwise be marked sent, but here it falls to state 3.
                if (re.contains("10001") && !re.contains("-10001")) {
                    String state = "1";
                    setMessageState(_id, state);
                    answerDBUtil.updateState(_id, state);
                    refreshMessage();
                } else {// 发送失败
                    String state = "3";
                    setMessageState(_id, state);
                    answerDBUtil.updateState(_id, state);
                    FDToastUtil.show(ChatWithUserActivity.this, "发送失败");
                    refreshMessage();
                }
            }
        });
    }

    /**
     * Scans the whole list and updates every entry whose _id matches. An unknown id changes
     * nothing.
     */
    public void setMessageState(String _id, String state) {
        for (HashMap<String, Object> temp : referData) {
            String id = DataUtils.getString(temp, "_id");
            if (_id.equals(id)) {
                temp.put("state", state);
            }
        }
    }

    public void refreshMessage() {
        referingAdapter.notifyDataSetChanged();
        mLvRefering.setSelection(referData.size() - 1 < 0 ? 0 : referData.size() - 1);
    }

    /**
     * Carries the list position and database id of one message so a result message can update that
     * row. Message 2002 holds a result code in obj, and 2003 means failure. The position must
     * still index the same entry in referData.
     */
    private class SendHandler extends Handler {
        int position;
        String _id;

        public SendHandler(int position, String _id) {
            super();
            this.position = position;
            this._id = _id;
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2002:
                    String result = "" + msg.obj;
                    // Codes missing from errorCodeMap are treated as success. Known non-success
                    // codes show their text and set state 3.
                    if (errorCodeMap.get(result) != null) {
                        if (errorCodeMap.get(result).equals("success")) {
                            answerDBUtil.updateMessageState("1", _id);
                            Debug.print("success");
                            referData.get(position).put("state", "1");
                            referingAdapter.notifyDataSetChanged();
                        } else {
                            FDToastUtil.show(ChatWithUserActivity.this, errorCodeMap.get(result));
                            answerDBUtil.updateMessageState("3", _id);
                            referData.get(position).put("state", "3");
                            referingAdapter.notifyDataSetChanged();
                        }
                    } else {
                        answerDBUtil.updateMessageState("1", _id);
                        Debug.print("success");
                        referData.get(position).put("state", "1");
                        referingAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2003:
                    answerDBUtil.updateMessageState("3", _id);
                    referData.get(position).put("state", "3");
                    referingAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks for confirmation before resending the row at position. Confirming marks it as sending
     * (state 4) in memory and in the database.
     */
    public void reSendDialog(final int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_mess_show, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before setContentView because an AlertDialog installs its own
        // content when first shown, which would replace a layout set earlier.
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        view.findViewById(R.id.mess_qd_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


                referData.get(position).put("state", 4 + "");
                answerDBUtil.updateMessageState(4 + "", DataUtils.getString(referData.get(position), "_id"));
                referingAdapter.notifyDataSetChanged();
                HashMap<String, Object> msg = referData.get(position);
                int msg_type = Integer.parseInt(msg.get("msg_type").toString());
                String message = msg.get("message").toString();
            }
        });

        view.findViewById(R.id.mess_qx_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Prefix for sound file names passed to SoundUtil, so "x" is played from "sound/x".
     */
    private static final String SOUND_PREFIX = "sound/";

    /**
     * 播放语音
     *
     * @param soundName 语音ID
     */
    private void playSound(String soundName) {
        SoundUtil.play(getApplicationContext(), SOUND_PREFIX + soundName);
    }

    /**
     * Bottom sheet with three choices. The camera writes to getUri() with request 2, which leads
     * to cropping in onActivityResult. The gallery uses request 1, and cancel just closes.
     */
    public void uploadImage() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);
        final AlertDialog myDialog = new AlertDialog.Builder(this).create();
        myDialog.getWindow().setGravity(Gravity.BOTTOM);
        myDialog.show();
        myDialog.setContentView(view);
        Button camera = (Button) view.findViewById(R.id.camera);
        camera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
                startActivityForResult(intent, 2);
                myDialog.dismiss();
            }
        });
        Button photo = (Button) view.findViewById(R.id.photo);
        photo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent;
                // On API 19 and above, the action is switched to ACTION_PICK against external
                // images. Older versions use ACTION_GET_CONTENT.
                if (Build.VERSION.SDK_INT >= 19) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                intent.putExtra("crop", "true");
                intent.setType("image/*");
                intent.putExtra("output", getUri());
                startActivityForResult(intent, 1);
                myDialog.dismiss();
            }
        });
        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
    }

    @Override
    public void startPhotoZoom(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("output", getUri());
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 3);
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries one message map under "refer". It is shown only when it
            // belongs to the member on screen.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> advice = (HashMap<String, Object>) intent.getExtras().get("refer");
            if (member_id.equals(advice.get("member_id"))) {
                Debug.Log("has Message");
                referData.add(advice);
                referingAdapter.notifyDataSetChanged();
                mLvRefering.setSelection(referData.size() - 1 < 0 ? 0 : referData.size() - 1);
                answerDBUtil.updateMessageUnreadCount(member_id, doctor_id, doctor_type);
            }
        }
    }

    private Button btn_press_voice;
    private Button btn_voice_chat;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.btn_press_voice:
                voiceTouch(event);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Press starts recording, stopping any playback first. Release stops recording and sends the
     * file only when dismissVolumeDialog reports it long enough. A cancelled gesture discards the
     * recording without sending.
     */
    private void voiceTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (voiceUtil.isPlaying()) {
                    voiceUtil.stopPlaying();
                }
                voiceUtil.startRecord(this);
                break;
            case MotionEvent.ACTION_UP:
                boolean isSend = voiceUtil.dismissVolumeDialog();
                String path = voiceUtil.stopRecord();
                if (!isSend) {
                    voiceUtil.stopRecord();
                    FDToastUtil.show(ChatWithUserActivity.this, "录制时间太短");
                } else {
                    // Voice messages use type 3 and are uploaded through the same "pic" file field
                    // as images.
                    String id = addMessage(3, path);
                    sendMessage(id, 3, path);
                    refreshMessage();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                voiceUtil.dismissVolumeDialog();
                voiceUtil.stopRecord();
                break;
            default:
                break;
        }
    }

    @Override
    public void reSend(int position) {
        // msg_type is stored as a string such as "1", and DataUtils.getInt reads it back as a
        // number for sendMessage.
        int msg_type = DataUtils.getInt(referData.get(position), "msg_type");
        String message = DataUtils.getString(referData.get(position), "message");
        String id = DataUtils.getString(referData.get(position), "_id");
        setMessageState(id, "4");
        answerDBUtil.updateState(id, "4");
        sendMessage(id, msg_type, message);
        referingAdapter.notifyDataSetChanged();
    }
}
