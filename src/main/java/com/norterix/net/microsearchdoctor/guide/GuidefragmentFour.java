/*
 * One guide page whose image, when tapped, opens MainActivity, finishes the host activity and
 * stores p=1 in the msd preferences. It also carries an auto-login path. getData fills the
 * credential fields from preferences, and isLoginEnd sends them when the login preferences hold
 * isLogin yes; otherwise it opens the login screen. The handler reads the reply. On success it
 * saves the token and doctor fields to preferences and MyApplication and moves to HomeActivity; on
 * a failed state or the failure message it opens the login screen.
 */
package com.norterix.net.microsearchdoctor.guide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kwapp.net.fastdevelop.utils.FDMD5Util;
import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;

public class GuidefragmentFour extends Fragment implements View.OnClickListener {
    ImageView iv;
    /**
     * Filled by getData and read by isLoginEnd, so getData has to run first or these values are
     * still null when sent.
     */
    String  client_key,device_id,token,phone,pwd,user_id,member_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.guide4, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        iv = (ImageView) view.findViewById(R.id.iv);
        iv.setOnClickListener(this);
    }
    /**
     * finish() only schedules the end of the activity, so getActivity() still returns it for the
     * preference write that follows.
     */
    public void goHomeActivity()
    {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
        getActivity().finish();
        FDSharedPreferencesUtil.save(getActivity(), "msd", "p", "1");
    }

    public void isLoginEnd() {
        String isLogin = FDSharedPreferencesUtil.get(getActivity(), "login", "isLogin");
        // Only the exact value yes leads to the network request. Anything else, including a
        // missing value, opens the login screen.
        if (isLogin != null && !"".equals(isLogin) && isLogin.equals("yes")) {
            // keys and values pair up by index, seven each. bd_user_id is sent the stored
            // registration_id, and bd_channel_id the static field of LoginActivity.
            String[] keys = {"client_key", "device_id", "token", "phone",
                    "pwd","bd_user_id","bd_channel_id"};
            String[] values = {client_key, device_id, token, phone, pwd,FDSharedPreferencesUtil.get(getActivity(),"msd","registration_id"),LoginActivity.bd_channel_id};
            NetManagement.getNetManagement().getJson(getActivity(), handler,
                    keys, values, Interfaces.DOC_AUTO_LOGIN, null);
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), LoginActivity.class); // 登录界面
            startActivity(intent);
            getActivity().finish();
        }
    }
    private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The handler treats 2002 as a returned result and 2003 as a failed load; any other
			// message is ignored.
			switch (msg.what)
			{
				case 2002: // 请求返回数据
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					// A reply with no state does nothing, and this page stays on screen.
					if (result.get("state") != null) {
						
						String state = DataUtils.getString(result, "state").toString().trim();
						// contains is used, and "-10001" also contains "10001", so the second test
						// is needed. A state of 10001 succeeds, while -10001 goes to the login
						// screen.
						if (state.contains("10001") && !state.contains("-10001")) {
							// 登录成功
							try {
                                // Any exception in this block, such as a missing token or
                                // doc_info, is only printed. No navigation follows, so the user
                                // stays on this page.
                                FDSharedPreferencesUtil.save(getActivity(),"msd","device_id",FDOtherUtil.getUUID(getActivity()));
                                FDSharedPreferencesUtil.save(getActivity(),"msd","token",result.get("token").toString().trim());
                                HashMap<String, Object> doc_info = (HashMap<String, Object>) result.get("doc_info");
                                FDSharedPreferencesUtil.save(getActivity(),"msd","doc_type",(doc_info.get("doc_type")).toString().trim());
                                FDSharedPreferencesUtil.save(getActivity(),"msd","money",(doc_info.get("money")).toString().trim());
                                HashMap<String, Object> edit_info = (HashMap<String, Object>) result.get("edit_info");
                                String account_state=doc_info.get("account_state")+"";
                                FDSharedPreferencesUtil.save(getActivity(),"msd","doc_id",DataUtils.getString(doc_info, "doc_id"));
                                FDSharedPreferencesUtil.save(getActivity(),"msd","doc_type",DataUtils.getString(doc_info,"doc_type"));
                                FDSharedPreferencesUtil.save(getActivity(),"msd","city_id",DataUtils.getString(doc_info, "city_id"));
                                // MyApplication gets the same token and doc_id as the preferences,
                                // plus the device_id field set by getData.
                                MyApplication.DEVICE_ID=device_id;
                                MyApplication.TOKEN=result.get("token").toString().trim();
                                MyApplication.DOC_ID=DataUtils.getString(doc_info, "doc_id").toString();
                                goHomeActivity();


                            } catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							//自动登录失败
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
                            getActivity().finish();
						}
					}
					break;
				// A failed request ends like a rejected login: the login screen opens and the host
				// activity finishes.
				case 2003:
					//加载失败
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
                    getActivity().finish();
					break;
			}
		}
	};

    /**
     * Reads stored credentials for isLoginEnd. device_id is the UUID with every colon removed, and
     * pwd is the MD5 of the stored password string.
     */
    private void getData() {
        // 登录
        client_key = "YOUR_CLIENT_KEY";
        token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
        phone = FDSharedPreferencesUtil
                .get(getActivity(), "login", "phone");
        device_id = FDOtherUtil.getUUID(getActivity()).replace(":", "");
        pwd = FDMD5Util.getMD5(FDSharedPreferencesUtil
                .get(getActivity(), "login", "pwd"));


    }
    /**
     * Tapping the guide image skips the login check and goes straight to MainActivity.
     */
    @Override
    public void onClick(View v) {
        goMainActivity();
    }
    /**
     * Same steps as goHomeActivity with MainActivity as the target, so both exits leave p=1 saved.
     */
    private void goMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
        FDSharedPreferencesUtil.save(getActivity(), "msd", "p", "1");
    }

}
