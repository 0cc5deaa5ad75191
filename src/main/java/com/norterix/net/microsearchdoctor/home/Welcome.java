/*
 * Splash screen that, once its animation ends, either sends the user to the login screen or tries
 * an automatic login with credentials saved on the device. For the automatic login, onAnimationEnd
 * has getData read the saved values and MD5-hash the password, then hands them to NetManagement
 * together with this class's handler. The handler reads the reply's state code, saves the token
 * and doctor details to the "msd" preferences and to MyApplication's static fields, starts the
 * contact list fetch and routes on account_state. Separately, onNewIntent handles push bind
 * responses, storing the returned ids, and receiverPushMessage registers push tags built from the
 * device id.
 */
package com.norterix.net.microsearchdoctor.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.BaiduPushUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.login.RegistFailActivity;
import com.norterix.net.microsearchdoctor.util.GetContactList;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面（启动页）
 */
public class Welcome extends Activity implements Animation.AnimationListener {

    /**
     * Message codes the handler switches on: for VALID it casts msg.obj to the parsed response
     * map, and for INVALID it reads nothing from the message.
     */
    private static final int VALID = 2002; // 有效数据
    private static final int INVALID = 2003; // 无效数据
    Welcome welcome;

    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper and
     * every branch may start activities and show toasts directly.
     */
    private final Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VALID:
                    HashMap<String, Object> obj1 = (HashMap<String, Object>) (msg.obj);
                    if (obj1.get("state") != null) {
                        String state = obj1.get("state").toString().trim();
                        // "10001" is also a substring of "-10001", so the second test is needed;
                        // for example, state "-10001" fails here and reaches the first failure
                        // branch below instead.
                        if (state.contains("10001") && !state.contains("-10001")) {// 成功登录
                            // 保存token
                            FDSharedPreferencesUtil.save(Welcome.this, "msd",
                                    "token", obj1.get("token").toString().trim());
                            // doc_info is a nested map inside the response and holds the doctor's
                            // id, type, balance and account state.
                            HashMap<String, Object> obj2 = (HashMap<String, Object>) obj1
                                    .get("doc_info");
                            FDSharedPreferencesUtil.save(Welcome.this, "msd",
                                    "doc_type",
                                    obj2.get("doc_type").toString().trim());
                            FDSharedPreferencesUtil.save(Welcome.this, "msd",
                                    "money", obj2.get("money").toString().trim());
                            // edit_info is another nested map; only the account_state "3" branch
                            // uses it, to fill the extra passed to the failure screen.
                            HashMap<String, Object> obj3 = (HashMap<String, Object>) obj1
                                    .get("edit_info");// 用于跳到修改资料传参
                            // Concatenation with "" turns a missing account_state into the text
                            // "null", which matches none of the branches below, so the screen
                            // stays open with no navigation.
                            String account_state = obj2.get("account_state")
                                    + "";
                            FDSharedPreferencesUtil
                                    .save(Welcome.this, "msd", "doc_id",
                                            DataUtils.getString(obj2, "doc_id"));
                            FDSharedPreferencesUtil.save(Welcome.this, "msd",
                                    "doc_type",
                                    DataUtils.getString(obj2, "doc_type"));
                            FDSharedPreferencesUtil.save(Welcome.this, "msd",
                                    "city_id",
                                    DataUtils.getString(obj2, "city_id"));
                            // device_id was filled by getData before the request was sent, so it
                            // reflects the same value that went to the server.
                            MyApplication.DEVICE_ID = device_id;
                            MyApplication.TOKEN = obj1.get("token").toString()
                                    .trim();
                            // These statics are set before the contact list is requested and
                            // before this screen is left, so later screens can read the session
                            // from MyApplication.
                            MyApplication.DOC_ID = DataUtils.getString(obj2,
                                    "doc_id").toString();
                            // 获取网络通讯录
                            GetContactList gc = new GetContactList(Welcome.this);
                            gc.getContactList();
                            // States 0, 1 and 2 all lead straight to the home screen, and state 4
                            // does the same with its own inline intent; states 5 and 6 first show
                            // a toast about the outcome of an edit.
                            if (account_state.equals("0")) {
                                goHomeActivity();
                            } else if (account_state.equals("1")) {
                                goHomeActivity();
                            } else if (account_state.equals("2")) {
                                goHomeActivity();
                            } else if (account_state.equals("3")) {
                                // State 3 adds the phone, doc_id and fail_reason to the edit_info
                                // map and passes that HashMap as a Serializable extra to the
                                // registration failure screen.
                                FDToastUtil.show(Welcome.this, "注册审核失败");
                                Intent intent = new Intent(Welcome.this,
                                        RegistFailActivity.class);
                                obj3.put("doc_phone", phone);
                                obj3.put("doc_id", obj2.get("doc_id"));
                                obj3.put("fail_reason",
                                        obj2.get("fail_reason"));
                                intent.putExtra("edit_info", obj3);
                                startActivity(intent);
                            } else if (account_state.equals("4")) {
                                startActivity(new Intent(Welcome.this,
                                        HomeActivity.class));
                                Welcome.this.finish();
                            } else if (account_state.equals("5")) {
                                FDToastUtil.show(Welcome.this, "您的修改通过");
                                goHomeActivity();
                            } else if (account_state.equals("6")) {
                                FDToastUtil.show(Welcome.this, "您的上次修改不通过");
                                goHomeActivity();
                            }
                        } else if (state.contains("-10001")) {
                            System.out.println("自动登录参数不完整");
                            Intent intent = new Intent(Welcome.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (state.contains("-10002")) {
                            System.out.println("自动登录安全验证失败");
                            FDToastUtil.show(Welcome.this, "你的账号已过期或在其他地方登录，请重新登录");
                            Intent intent = new Intent(Welcome.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (state.contains("-10003")) {
                            System.out.println("自动登录手机号不存在");
                            Intent intent = new Intent(Welcome.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (state.contains("-10004")) {
                            System.out.println("自动登录密码错误");
                            Intent intent = new Intent(Welcome.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (state.contains("-10005")) {
                            System.out.println("自动登录系统错误，请稍后重试！");
                            Intent intent = new Intent(Welcome.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                // The request produced no usable data, so the user falls back to manual login.
                case INVALID:
                    System.out.println("自动登录系统错误，请稍后重试！");
                    Intent intent = new Intent(Welcome.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the request fields from two preference files: device_id and token from "msd", and
     * phone and the saved password from "login". The password is replaced by its MD5 hash, so the
     * server receives the hash and not the stored text.
     */
    void getData() {
        client_key = "YOUR_CLIENT_KEY";
        device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(this, "msd", "token");
        phone = FDSharedPreferencesUtil.get(this, "login", "phone");
        pwd = FDSharedPreferencesUtil.get(this, "login", "pwd");
        pwd = FDMD5Util.getMD5(pwd);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Entry point of the startup flow: a saved isLogin of "yes" triggers the automatic login, and
     * any other value, including none, opens the login screen.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        String isLogin = FDSharedPreferencesUtil.get(this, "login", "isLogin");
        if (isLogin != null && isLogin.equals("yes")) {
            mNetManagement = NetManagement.getNetManagement();
            // Keys and values pair by index, so both arrays must keep the same order.
            String[] keys = new String[]{"client_key", "device_id", "token",
                    "phone", "pwd"};
            // Must run before the values array is built, because that array copies whatever the
            // fields hold at that moment.
            getData();
            String[] values = new String[]{client_key, device_id, token, phone,
                    pwd};
            mNetManagement.getJson(this, handler, keys, values,
                    Interfaces.DOC_AUTO_LOGIN, null);
        } else {
            Intent intent = new Intent();
            intent.setClass(Welcome.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }


    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Finishing removes the splash screen from the back stack, so Back from the home screen does
     * not return here.
     */
    public void goHomeActivity() {
        Intent intent;
        intent = new Intent(Welcome.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the push service with the api_key read by BaiduPushUtils.getMetaValue, then registers
     * tags built by splitting device_id at commas.
     */
    public void receiverPushMessage() {
        Debug.print("receiverPushMessage");
        PushManager.startWork(getApplicationContext(),
                0,
                BaiduPushUtils.getMetaValue(this, "api_key"));
        PushManager.setTags(this, getTagsList(device_id));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent returning the newest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only bind responses from the push service are handled; any other action just logs a normal
     * start.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("bccsclient.action.RESPONSE".equals(action)) {
            String method = intent
                    .getStringExtra("method");
            if ("method_bind".equals(method)) {
                // A missing errcode defaults to 0 and so is treated as a successful bind.
                int errorCode = intent.getIntExtra("errcode",
                        0);

                String toastStr = null;
                if (errorCode == 0) {
                    String content = intent
                            .getStringExtra("content");
                    String appid = "";
                    String channelid = "";
                    String userid = "";
                    try {
                        // A JSON parse failure returns early, so neither a toast nor any saved ids
                        // result from a malformed content string.
                        JSONObject jsonContent = new JSONObject(content);
                        JSONObject params = jsonContent
                                .getJSONObject("response_params");
                        appid = params.getString("appid");
                        channelid = params
                                .getString("channel_id");
                        userid = params.getString("user_id");
                    } catch (JSONException e) {
                        Log.e("PushActivity", "Parse bind json infos error: "
                                + e);
                        return;
                    }
                    // The bind ids go to the default shared preferences, not to the "msd" or
                    // "login" files used by the login flow.
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("appid", appid);
                    editor.putString("channel_id", channelid);
                    editor.putString("user_id", userid);
                    editor.commit();
                    Debug.print("userid:::" + userid);
                    toastStr = "Bind Success";
                } else {
                    toastStr = "Bind Fail, Error Code: " + errorCode;
                    // Code 30607 gets an extra debug log; like any other nonzero code, it still
                    // ends in the failure toast.
                    if (errorCode == 30607) {
                        Log.d("Bind Fail",
                                "update channel token-----!");
                    }
                }
                Toast.makeText(Welcome.this, toastStr,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Log.i("PushActivity",
                    "Activity normally start!");
        }
    }

    /**
     * Splits on every comma and keeps empty pieces, for example "a,b,,c" gives ["a", "b", "",
     * "c"], and text with no comma gives a one-element list. The input must be non-null, since
     * indexOf is called on it first.
     */
    private List<String> getTagsList(String originalText) {
        Debug.print("or:::" + originalText);
        List<String> tags = new ArrayList<String>();
        int indexOfComma = originalText.indexOf(',');
        String tag;
        while (indexOfComma != -1) {
            tag = originalText.substring(0, indexOfComma);
            tags.add(tag);

            originalText = originalText.substring(indexOfComma + 1);
            indexOfComma = originalText.indexOf(',');
        }

        // Adds the text after the last comma, which is the whole input when no comma was found.
        tags.add(originalText);
        return tags;
    }

    /**
     * Request fields filled by getData just before the automatic login request is sent.
     */
    String client_key;
    String device_id;
    String token;
    String phone;
    String pwd;
    /**
     * Set in onAnimationEnd from NetManagement.getNetManagement before getJson is called.
     */
    NetManagement mNetManagement;
}
