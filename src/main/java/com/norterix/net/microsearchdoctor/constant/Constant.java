/*
 * Holds app-wide values in static fields: broadcast action strings, the shared-preferences file
 * name and its keys, server state codes, and settings used for chat and networking. The final
 * members are fixed strings and numbers. The non-final static fields act as process-wide state
 * that any class can read and overwrite.
 */
package com.norterix.net.microsearchdoctor.constant;

import java.util.HashMap;

public class Constant {

    /**
     * The three action strings start with the app's package name followed by a suffix.
     */
    public static final String RECRVIE_MESSAGE_ACTION = "com.norterix.net.microsearchdoctor.Message";
    public static final String RECRVIE_PRICE_ACTION = "com.norterix.net.microsearchdoctor.Price";
    public static final String RECRVIE_NEWORDER_ACTION = "com.norterix.net.microsearchdoctor.NewOrder";
    public static final String LOGIN = "login";

    public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    /**
     * SerchCaseActivity reads DEVICE_ID, TOKEN and DOC_ID from this file in getData.
     */
    public static final String SP_NAME = "msd";    // sp的文件名
    public static final String DEVICE_ID = "device_id";
    public static final String TOKEN = "token";
    public static final String DOC_ID = "doc_id";
    public static final String DOC_TYPE = "doc_type";
    public static final String DOC_NAME = "doc_name";
    public static final String DOC_HEAD = "head_thumbnail";
    public static final String SUBJECT_ID = "subject_id";
    public static final String SUBJECT_NAME = "subject_name";
    public static final String CITY_ID = "city_id";
    public static final String PROVINCE_ID = "province_id";

    public static final String SEX = "sex";                // 医师的性别
    public static final String IS_AUTHEN = "is_authen";    // 是否是认证医生
    public static final String REGISTRATION_ID = "registration_id";

    /**
     * Non-final and shared across the process; it stays null until some code assigns it.
     */
    public static HashMap<String, Object> HASHMAP;

    public static final String imageSubDirInSDCard = "calreToDoctor";
    /**
     * connectionTime is 20000, which differs from the CONNECTION_TIME value of 15000 below.
     */
    public static final int connectionTime = 20000;
    public static final String PERMISSION_CONSULT = "com.norterix.net.microsearchdoctor.permission.consult";
    public static final String ACTION_NEW_CONSULT = "com.norterix.net.microsearchdoctor.action.new_consult";
    public static final String ACTION_APPOINT = "com.norterix.net.microsearchdoctor.action.appoint";
    public static final String ACTION_NEW_CHAT = "com.norterix.net.microsearchdoctor.action.new_chat";
    public static final String ACTION_NEW_FRIEND_VERIFY = "com.norterix.net.microsearchdoctor.action.new_friend_verify";
    public static final String ACTION_NEW_WORK_CHAT = "com.norterix.net.microsearchdoctor.action.new_work_chat";
    public static final String ACTION_NEW_QUESTION = "com.norterix.net.microsearchdoctor.action.new_question";
    public static final String ACTION_RECONNECTION = "com.norterix.net.microsearchdoctor.action.recon";
    public static final String ACTION_COL_CIRCLE_CHAT = "com.norterix.net.microsearchdoctor.action.col_circle_chat";
    public static final String ACTION_COL_WORK_CHAT = "com.norterix.net.microsearchdoctor.action.col_work_chat";
    public static final String ACTION_COL_CIRCLE_GROUP = "com.norterix.net.microsearchdoctor.action.col_circle_group";
    public static final String ACTION_COL_WORK_GROUP = "com.norterix.net.microsearchdoctor.action.col_work_group";
    public static final String ACTION_COL_CIRCLE_EDLETED = "com.norterix.net.microsearchdoctor.action.col_circle_deleted";
    public static final String ACTION_NEW_REQUEST = "com.norterix.net.microsearchdoctor.action.new_request";
    public static final String APP_ID = "YOUR_APP_ID";
    /**
     * The static fields that are not final can be reassigned at run time, and the new value is
     * seen by every reader in the process.
     */
    public static String account = "";
    public static String HEAD_THUMBNAIL = "";
    public static String SERVICE = "chatservice";
    public static String BANNER_FLAG = "0";
    public static String TOOL_FLAG = "1";
    public static String SERVER_HOST = "www.service.example";
    /**
     * HOST has no initializer, so it is null until it is assigned.
     */
    public static String HOST;
    public static String password = "YOUR_PASSWORD";
    public static String group_type = "";

    public static String picorvoicefront = "http://api.service.example/app/data/xmpp_chat/";

    // 判断是否有一个线程正在发送数据
    public static boolean keepThreadRun = false;
    public static boolean backflag = false;
    public static Integer CONNECTION_TIME = 15000; //Socket连接超时的时间

    /**
     * 发送消息超时时间
     */
    public static int CHAT_SEND_TIMEOUT = 5 * 1000;
    public static String ORDER_NUMBER = "";

    /**
     * SerchCaseActivity matches these codes with contains(). Since "-10001" contains "10001", a
     * success check must also exclude STATE_PARAMS_ERROR.
     */
    public static final String STATE_SUCCESS = "10001";        // 正常获取到数据
    public static final String STATE_PARAMS_ERROR = "-10001";    // 参数不完整
    public static final String STATE_RELOGIN = "-10002";        // 重新登录
    public static final String STATE_THREE = "-10003";        // 没有数据
    public static final String STATE_fOUR = "-10004";

    /**
     * Equals "state", the key under which SerchCaseActivity reads the reply code.
     */
    public static final String STATE = "state";    // 返回结果的键名

    /**
     * Not final, unlike the other key names here, so it can be reassigned at run time.
     */
    public static String ISFIRSTRECORD = "isFirstRecord";    // 是否第一次开启录音


}
