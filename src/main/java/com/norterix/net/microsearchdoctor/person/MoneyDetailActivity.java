/*
 * Shows a doctor's account balance and lets them top it up through either of two payment flows.
 * onCreate fills the header from shared preferences, then getMoney asks the server for the current
 * total. The pay button posts the amount to the recharge endpoint; the order number it returns
 * goes through `handler` into alipayMoney, which signs an order string and hands it to
 * MobileSecurePayer, whose result reaches mHandler and is then reported back to the server. The
 * UnionPay button asks getUnionPayTN for a transaction number, requestCallBack starts the UnionPay
 * plugin, and onActivityResult reports its outcome. getDate must run before each request because
 * it fills the shared credential and price fields those requests read.
 */
package com.norterix.net.microsearchdoctor.person;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDDialogUtil;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.alipay.BaseHelper;
import com.norterix.net.microsearchdoctor.alipay.MobileSecurePayHelper;
import com.norterix.net.microsearchdoctor.alipay.MobileSecurePayer;
import com.norterix.net.microsearchdoctor.alipay.ResultChecker;
import com.norterix.net.microsearchdoctor.alipay.Rsa;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.PublicUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MoneyDetailActivity extends Activity {
	// 银联支付环境模式
	private static final String SERVERMODE = "00";
	/**
	 * Activity that started the current Alipay payment; mHandler uses it as the owner of every
	 * result dialog it shows.
	 */
	Activity activityAlipay;
	Context context;
	EditText et_money_detail_money;
	Button btn_money_detail_pay;
	Button btn_money_detail_unionpay;
	ImageView mHead;
	TextView tv_money_detail_name;
	TextView tv_money_detail_num;
	TextView tv_money_detail_balance;
	TextView tv_money_detail_balance1;
	String balance;
	String doc_id;
	String client_key;
	String device_id;
	/**
	 * Set by getDate: price holds the amount after PublicUtils.priceEncryption and goes to the
	 * recharge and recharge-callback endpoints, while otherPrice keeps the trimmed text as typed
	 * and goes into the Alipay order and the UnionPay request.
	 */
	String price;
	String otherPrice;
	String token;
	String payM = "";
	/**
	 * Created by getUnionPayTN and dismissed in both requestCallBack branches, so that callback
	 * relies on getUnionPayTN having set it first.
	 */
	private Dialog dialog;
	private HttpUtils httpUtils;
	// 基础数据
	private MyApplication myApplication;
	FDImageLoader mFdImageLoader;
	private FDJsonUtil fdJsonUtil;
	/**
	 * Handles the UnionPay transaction-number request: a success state starts the payment plugin
	 * with the returned tn, and the error states are logged or, for a failed session check, send
	 * the user to login.
	 */
	private final RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> info) {
			// Dismissed before parsing so the spinner closes even when the reply cannot be parsed.
			dialog.dismiss();
			System.out.println(info.result);
			try {
				HashMap<String, Object> map = (HashMap<String, Object>) fdJsonUtil.parseJson(info.result);
				String state = map.get("state").toString();
				// "10001" passes, but "-10001" also contains "10001", so the second test is what
				// keeps that error code out of this branch.
				if (state.contains("10001") && !state.contains("-10001")) {
					String tn = map.get("tn").toString();
					// 调用接口
					UPPayAssistEx.startPayByJAR(MoneyDetailActivity.this, PayActivity.class, null, null, tn,
							SERVERMODE);
				} else if ("-10001".equals(state)) {
					LogUtils.d("参数不完整");
				} else if (state.contains("-10002")) {
					// The user is sent to LoginActivity without this activity being finished, so
					// it is still there on return.
					FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					LogUtils.d("安全验证失败");
				} else if ("-10003".equals(state)) {
					LogUtils.d("插表失败");
				} else if ("-10004".equals(state)) {
					LogUtils.d("服务器应答签名验证失败");
				}
			} catch (Exception e) {
				// Parse errors and a missing "state" or "tn" key end up here and are only printed.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException exception, String msg) {
			dialog.dismiss();
			FDToastUtil.show(context, "当前网络不给力，请稍后重试");
		}
	};
	NetManagement mNetManagement;
	/**
	 * Receives the recharge endpoint's plain-string reply for the Alipay button; any reply that is
	 * not one of the three error codes is taken as the new order number.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:// 请求成功
				// 判断数据，说明服务器有数据返回
				String result = msg.obj.toString().trim();
				if (result != null && !result.equals("")) {
					if (result.equals("-10001")) {
						FDToastUtil.show(MoneyDetailActivity.this, "参数不完整");
					} else if (result.contains("-10002")) {
						FDToastUtil.show(MoneyDetailActivity.this, "安全验证失败");
					} else if (result.contains("-10003")) {
						FDToastUtil.show(MoneyDetailActivity.this, "系统错误，请稍后重试！");
					} else {
						System.out.println("订单号:::::" + result);
						// Kept in the static Constant.ORDER_NUMBER because mHandler later sends it
						// as both recharge_sn and alipay_sn when reporting the payment.
						Constant.ORDER_NUMBER = result;
						HashMap<String, Object> product = new HashMap<String, Object>();
						product.put("goods_number", Constant.ORDER_NUMBER);
						product.put("goods_name", "充值");
						product.put("goods_describe", "充值");
						// The raw amount as typed, not the encrypted price, becomes the Alipay
						// total_fee.
						product.put("price", otherPrice);
						alipayMoney(MoneyDetailActivity.this, product);
					}
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_detail);
		context = MoneyDetailActivity.this;
		// 网络
		mNetManagement = NetManagement.getNetManagement();
		httpUtils = new HttpUtils();
		fdJsonUtil = new FDJsonUtil();

		// initView must run before getMoney, because getMoney calls getDate, which reads
		// et_money_detail_money.
		initView();
		getMoney();
	}

	/**
	 * Requests the account detail and, on a success state, writes total_money into both balance
	 * views; any other reply leaves the cached preference values set by initView.
	 */
	private void getMoney() {
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		// getDate has to run before the values array is built, since the array takes the field
		// values at that moment.
		getDate();
		String[] values = { client_key, device_id, token, doc_id };
		mNetManagement.getJson(MoneyDetailActivity.this, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2002:// 请求成功
					// 判断数据，说明服务器有数据返回
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					if (result.get("state") != null) {
						String state = result.get("state").toString().trim();
						if (state.contains("10001") && !state.contains("-10001")) {
							tv_money_detail_balance.setText("账户余额：" + result.get("total_money"));
							tv_money_detail_balance1.setText(result.get("total_money") + " 元");
						}
					}

					break;
				}
			}

		}, keys, values, Interfaces.ACCOUNT_DETAIL, "");
	}

	/**
	 * Binds the views and fills name, phone, avatar and balance from the "msd" and "login"
	 * preferences, so a cached balance shows until getMoney replaces it.
	 */
	private void initView() {
		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		mHead = (ImageView) findViewById(R.id.iv_person_head);
		mFdImageLoader.displayImage(FDSharedPreferencesUtil.get(context, "msd", "head_thumbnail"), mHead);
		tv_money_detail_name = (TextView) findViewById(R.id.tv_money_detail_name);
		tv_money_detail_name.setText(FDSharedPreferencesUtil.get(context, "msd", "doc_name"));
		tv_money_detail_num = (TextView) findViewById(R.id.tv_money_detail_num);
		tv_money_detail_num.setText("账号：" + FDSharedPreferencesUtil.get(context, "login", "phone"));
		tv_money_detail_balance = (TextView) findViewById(R.id.tv_money_detail_balance);
		tv_money_detail_balance1 = (TextView) findViewById(R.id.tv_money_detail_balance1);
		tv_money_detail_balance.setText(FDSharedPreferencesUtil.get(context, "msd", "money") + "");
		balance = FDSharedPreferencesUtil.get(context, "msd", "money");
		tv_money_detail_balance1.setText(balance + "元");
		et_money_detail_money = (EditText) findViewById(R.id.et_money_detail_money);
		btn_money_detail_pay = (Button) findViewById(R.id.btn_money_detail_pay);
		btn_money_detail_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getDate refreshes price from the input on every click, so an emptied field is
				// caught by the check below.
				getDate();
				if (price == null || price.equals("")) {
					FDToastUtil.show(MoneyDetailActivity.this, "请输入金额");
				} else {
					// 传递订单内容到后台
					String[] keys = { "client_key", "device_id", "token", "doc_id", "price" };
					String[] values = { client_key, device_id, token, doc_id, price };
					// The reply is delivered to `handler`, which continues into alipayMoney.
					mNetManagement.getString(context, handler, keys, values, Interfaces.RECHARGE, "请稍后。。");
				}
			}
		});

		// 支付控件
		btn_money_detail_unionpay = (Button) findViewById(R.id.btn_money_detail_unionpay);
		btn_money_detail_unionpay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDate();
				if (price == null || price.equals("")) {
					FDToastUtil.show(MoneyDetailActivity.this, "请输入金额");
				} else {
					// 传递订单内容到后台
					getUnionPayTN();
				}
			}
		});
	}

	/**
	 * Posts the form to the UnionPay order endpoint through xUtils; this endpoint names the id
	 * field doctor_id, and the reply goes to requestCallBack.
	 */
	private void getUnionPayTN() {
		dialog = FDDialogUtil.create(context, "", null, null, R.drawable.loading, 1);
		RequestParams params = new RequestParams();
		params.addBodyParameter("client_key", client_key);
		params.addBodyParameter("device_id", device_id);
		params.addBodyParameter("token", token);
		params.addBodyParameter("doctor_id", doc_id);
		params.addBodyParameter("price", otherPrice);
		httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTOR_UPMP, params, requestCallBack);
	}

	/**
	 * Overwrites the credential and price fields on every call. For example, input " 50 " gives
	 * otherPrice "50", and price becomes whatever PublicUtils.priceEncryption returns for "50".
	 */
	void getDate() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		price = et_money_detail_money.getText().toString().trim();
		// Copied before the encryption step so the raw amount survives for the payment providers.
		otherPrice = price;
		price = PublicUtils.priceEncryption(price);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the title bar is reset whenever the user comes back from a
		// payment screen.
		myApplication = ((MyApplication) getApplication());
		myApplication.setTitleNohome(this, "账户明细");
	}

	/**
	 * Builds the Alipay order from the product map, signs it and starts the payment; the outcome
	 * arrives asynchronously in mHandler.
	 */
	public void alipayMoney(Activity activity, HashMap<String, Object> product) {
		activityAlipay = activity;
		// 检测安全支付服务是否安装
		Log.v("hh", "支付宝");
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(activity);
		// When the secure pay service is not detected, the method only logs and no payment starts.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist) {
			// 安全支付服务没有安装
			Log.v("hh", "安全支付服务没安装");
		} else {
			// 安全支付服务安装
			// 检测是否有partner或者seller
			if (!checkInfo()) {
				// 检测配置信息
				Log.v("hh", "检测配置信息");
				BaseHelper
						.showDialog(
								activity,
								"提示",
								"缺少partner或者seller，"
										+ "请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
								R.drawable.infoicon);
			} else {
				try {
					// 生成订单信息及签名
					String strOrderInfo = getOrderInfo(product);
					String signType = getSignType();
					String strsign = sign(signType, strOrderInfo);

					Log.v("sign:", strsign);
					// The signature is URL-encoded so it can sit inside the quoted key="value"
					// string built next.
					strsign = URLEncoder.encode(strsign);

					// 组装好参数
					final String info = strOrderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();

					Log.v("orderInfo:", info);

					// start the pay.

					MobileSecurePayer msp = new MobileSecurePayer();
					// The 1 passed here is the message code that mHandler's switch handles.
					boolean bRet = msp.pay(info, mHandler, 1, activity);

					if (bRet) {
						// 显示“正在支付”进度条
						closeProgress();
						mProgress = BaseHelper.showProgress(activity, null, "正在支付", false, true);
					}
				} catch (Exception e) {
					Toast.makeText(activity.getApplicationContext(), R.string.remote_call_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Progress dialog shown while an Alipay payment is running; closeProgress dismisses and clears
	 * it.
	 */
	private ProgressDialog mProgress = null;

	public ProgressDialog getProgress() {
		return mProgress;
	}

	// sResultStatus用来保存支付结果状态码及其对应的详细信息
	private static final Map<String, String> sResultStatus = new HashMap<String, String>();
	static {
		// Maps Alipay result codes to the messages shown in failure dialogs; a code not listed
		// yields null, which String.format prints as "null".
		sResultStatus.put("9000", "支付成功");
		sResultStatus.put("4000", "系统异常");
		sResultStatus.put("4001", "数据格式不正确");
		sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
		sResultStatus.put("4004", "该用户已解除绑定");
		sResultStatus.put("4005", "绑定失败或没有绑定");
		sResultStatus.put("4006", "订单支付失败");
		sResultStatus.put("4010", "重新绑定账户");
		sResultStatus.put("6000", "支付服务正在进行升级操作");
		sResultStatus.put("6001", "用户中途取消支付操作");
		sResultStatus.put("7001", "网页支付失败");
	}

	/**
	 * 获取订单信息
	 * 
	 * @param mProduct
	 * */
	String getOrderInfo(HashMap<String, Object> mProduct) {
		// 对信息进行拼接
		String info = String.format(PAY_URL, "YOUR_ALIPAY_PARTNER_ID", "YOUR_ALIPAY_PARTNER_ID",
				mProduct.get("goods_number"), mProduct.get("goods_name"), mProduct.get("goods_describe"),
				mProduct.get("price"));

		return info;
	}

	/**
	 * The six %s slots are filled in order with partner, seller, out_trade_no, subject, body and
	 * total_fee by getOrderInfo.
	 */
	private static final String PAY_URL="partner=\"%s\"&seller=\"%s\"&out_trade_no=\"%s\"&subject=\"%s\"&body=\"%s\"&total_fee=\"%s\"&notify_url=\"http://www.payserver.example:8088/admin.php/alipay\"";
	/**
	 * get the sign type we use. 获取签名方式
	 * */
	String getSignType() {
		// Returns the sign_type="RSA" fragment that alipayMoney appends after the signature.
		String getSignType = "sign_type=\"" + "RSA" + "\"";
		return getSignType;
	}

	/**
	 * get the characset we use. 获取字符编码格式
	 * */
	String getCharset() {
		String charset = "charset=\"" + "utf-8" + "\"";
		return charset;
	}

	/**
	 * the handler use to receive the pay result. 这里接收支付结果，支付宝手机端同步通知
	 * */
	private final Handler mHandler = new Handler() {
		// Handles the Alipay result string: it extracts the status, checks the signature and, on
		// success, reports the payment to the recharge-callback endpoint.
		public void handleMessage(Message msg) {
			try {

				String strRet = (String) msg.obj;
				Log.d("hh", "支付宝返回：：" + strRet);
				switch (msg.what) {
				case 1:
					closeProgress();
					try {
						// For "resultStatus={9000};memo=…", indexOf gives 0 and adding the
						// 14-character prefix lands on '9'; the substring up to "};memo=" gives
						// "9000".
						String tradeStatus = "resultStatus={";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);
						// 判断签名是否正确
						ResultChecker resultChecker = new ResultChecker(strRet);
						// A checkSign result of 1 is treated as a failed signature in the branch
						// below.
						int retVal = resultChecker.checkSign();
						///////////////////// 这里是支付完成后冲值用的参数////////////////////////
						String recharge_sn = Constant.ORDER_NUMBER;
						String alipay_sn = Constant.ORDER_NUMBER;
						// The body value is cut from between &body=" and "&total_fee, and it is
						// null if findStr throws.
						String alipay_info = findStr(strRet, "&body=\"", "\"&total_fee");
						String sllipa_state;
						// Status "1" is reported for 9000 and "2" for any other code.
						if ("9000".equals(tradeStatus)) {// 成功
							sllipa_state = "1";
						} else {
							sllipa_state = "2";
						}
						// 验证签名失败
						if (retVal == 1) {
							BaseHelper
									.showDialog(
											activityAlipay,
											"提示",
											getResources().getString(
													R.string.check_sign_failed),
											android.R.drawable.ic_dialog_alert);
						} else {
							if ("9000".equals(tradeStatus)) {// 成功
								// The server key is "slipay_state", and it carries the
								// sllipa_state value.
								String[] keys = { "client_key", "device_id", "token", "doc_id", "price", "recharge_sn",
										"alipay_sn", "alipay_info", "slipay_state" };
								// Copied into a final local so the inner callback can compare it.
								final String status = tradeStatus;
								String[] values = { client_key, device_id, token, doc_id, price, recharge_sn, alipay_sn,
										alipay_info, sllipa_state };
								mNetManagement.getString(context, new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										// If parsing fails the map stays empty, so success falls
										// back to the raw reply being exactly "10001".
										if (msg.obj != null) {
											HashMap<String, Object> hashMap = new HashMap<String, Object>();
											FDJsonUtil fdJsonUtil = new FDJsonUtil();
											try {
												hashMap = (HashMap<String, Object>) fdJsonUtil
														.parseJson(msg.obj.toString());
											} catch (Exception e) {
											}
											// 判断结果并对相应事件做出响应
											if ((hashMap.containsKey("state") ? "10001".equals(hashMap.get("state")
													.toString()) : "10001".equals(msg.obj.toString()))
													&& "9000".equals(status)) {
												String strTitle = "提示";
												String strText = "充值成功";
												BaseHelper.showDialog(activityAlipay, strTitle, strText,
														R.drawable.infoicon);
											} else {
												Log.e("CALL_BACK_RECHARGE", msg.obj.toString());
												BaseHelper
														.showDialog(
																activityAlipay,
																"提示",
																String.format(
																		"支付失败。原因:%s,状态码:%s,内部码:%s",
																		sResultStatus.get(status), status,
																		msg.obj.toString()), R.drawable.infoicon);
											}
										}
										// Returning false lets the Handler's own handleMessage run
										// after this callback.
										return false;
									}
								}), keys, values, Interfaces.CALL_BACK_RECHARGE, "请稍后。。");
							} else {// 失败
								// Non-9000 statuses are not reported to the server; the dialog
								// only shows the code and its mapped message.
								BaseHelper.showDialog(activityAlipay, "提示",
										String.format("支付失败。原因:%s,交易状态码:%s", sResultStatus.get(tradeStatus), tradeStatus),
										R.drawable.infoicon);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any extraction or checking error falls back to showing the raw result
						// string.
						BaseHelper.showDialog(activityAlipay, "提示", strRet, R.drawable.infoicon);
					}
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Returns the text between indexStr and endStr, or null when substring throws.
		private String findStr(String strRet, String indexStr, String endStr) {
			String s = null;
			try {
				s = strRet.substring(strRet.indexOf(indexStr) + indexStr.length(), strRet.indexOf(endStr));
			} catch (Exception e) {
			}
			return s;
		}
	};

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param signType
	 *            签名方式
	 * @param content
	 *            待签名订单信息
	 */
	String sign(String signType, String content) {
		// Produces the RSA signature of the order string using the key passed here; alipayMoney
		// URL-encodes the result.
		return Rsa.sign(
				content,
				"YOUR_RSA_PRIVATE_KEY");
	}

	/**
	 * check the account info. (判断partner和seller是否已设置)
	 * */
	private boolean checkInfo() {
		// Returns false only when partner or seller is null or empty, which makes alipayMoney show
		// the configuration dialog instead of paying.
		String partner = "YOUR_ALIPAY_PARTNER_ID";
		String seller = "YOUR_ALIPAY_PARTNER_ID";
		if (partner == null || partner.length() <= 0 || seller == null || seller.length() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * close the progress bar(关闭进度条)
	 */
	void closeProgress() {
		// Clears the field after dismissing so a second call does nothing; dismiss errors are only
		// printed.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns cancelling a dialog into a back-key press on the given activity.
	 */
	public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}

	}

	/**
	 * Receives the UnionPay plugin's outcome from the extra "pay_result": success, fail or cancel.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		if (data != null) {
			String msg = "";
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
				// After a successful payment the balance is reloaded from the server and the
				// amount field is cleared.
				getMoney();
				et_money_detail_money.setText("");
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "您取消了支付";
			}
			// The dialog appears whenever data is non-null; a pay_result other than the three
			// known values leaves msg empty.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
}
