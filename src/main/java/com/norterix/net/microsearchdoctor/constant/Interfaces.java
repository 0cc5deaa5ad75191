package com.norterix.net.microsearchdoctor.constant;

/**
 * Has only static fields and declares no constructor, so an instance would carry nothing. Every
 * value is read through the class name.
 */
public class Interfaces {
	/**
	 * The one public address not built from Constant.HOST. It is a fixed absolute page address, so
	 * changing the host setting leaves it unchanged.
	 */
	public static final String SHARE_VSUN = "http://www.share-site.example/otherPage/page20150522.html";
	private static final String URL = "http://" + Constant.HOST
			+ "/weixun/admin.php/interface/";
	/**
	 * Base for the camelCase doctor endpoints. It ends with a slash, so the appended segment
	 * follows it directly. A segment that also began with a slash would give a double slash in the
	 * path.
	 */
	private static final String URL1 = "http://" + Constant.HOST
			+ "/weixun/admin.php/interfaceDoctor/";
	/**
	 * Prefix for the doctor-service endpoints, used by exactly four fields: GETDOCTORFRIENDSLIST,
	 * getDoctorFriendsReleaseMessageList, GETDOCTORCOLLEAGUESLIST and
	 * addDoctorBillsChatIsAuthorized.
	 */
	private static final String NEWURL = "http://" + Constant.HOST
			+ "/weixun/admin.php/IDoctorService/";
	/**
	 * Used by a single field, searchUserListByDoctorId, further down.
	 */
	private static final String NEWURL1 = "http://" + Constant.HOST
			+ "/weixun/admin.php/IUserService/";
	/**
	 * Prefix for seven fields: the answer, message, chat, group chat, appointment confirmation,
	 * online answer and medical record sending endpoints. These often have near-namesakes on URL
	 * or URL1, so the base decides which server path receives the call.
	 */
	private static final String JURL = "http://" + Constant.HOST
			+ "/weixun/admin.php/InterfaceJPush/";
	/**
	 * Points into the data/system folder rather than admin.php. Every field built on it names an
	 * .html file, not a script action: DOC_RENZHENG, DOC_USE_EXPLAIN and DOC_STATEMENT.
	 */
	private static final String SYSTEM_URL = "http://" + Constant.HOST
			+ "/weixun/data/system/"; // 网页

	/**
	 * The camelCase fields in this block use the server action name as the field name. The field
	 * and the appended segment therefore match letter for letter, which makes it easy to find a
	 * field from a server action.
	 */
	public static final String getUserQuestionList = URL1 + "getUserQuestionList";
	/**
	 * DOCLOGIN and DOC_LOGIN both resolve to URL1 + "docLogin". They are separate fields, so
	 * editing one segment does not change the other.
	 */
	public static final String DOCLOGIN = URL1 + "docLogin";
	public static final String GETPATIENT_QUESTIONSLIST = URL1 + "getPatientQuestionsList";
	/**
	 * Ends in "A", like consultUserListA below. Each field carries its own literal, so renaming
	 * one on the server means editing only the field that uses it.
	 */
	public static final String GETPATIENT_CONTACTSLISTA = URL1 + "getPatientContactsListA";
	/**
	 * Uses URL1, while CONSULT_USER further down uses URL with a snake_case segment. Despite the
	 * similar names, the two give different addresses.
	 */
	public static final String CONSULT_USER_LIST = URL1 + "consultUserListA";
	/**
	 * Goes to the interfaceDoctor path, not the snake_case interface path used by CHANGE_DOC_INFO
	 * and similar update fields.
	 */
	public static final String UPDATE_CONSULT_USER = URL1 + "updateConsultUser";

	/**
	 * Differs from FRIENDS: this is URL1 + "friendList", while FRIENDS is URL + "friend_list".
	 * Each call site picks its address by which field it reads.
	 */
	public static final String friendList = URL1 + "friendList";
	/**
	 * The snake_case partner is ADD_FRIEND_LIST, which is URL + "add_friend_list". The two never
	 * resolve to the same string.
	 */
	public static final String addFriendList = URL1 + "addFriendList";
	public static final String dynamicList = URL1 + "dynamicList";
	/**
	 * Publishing has three separate addresses: this one on URL1, PUBLISH_CONTENT on URL, and
	 * SUBJECTS_PUBLISH_CONTENT on URL.
	 */
	public static final String doctorPublishDynamic = URL1 + "doctorPublishDynamic";
	public static final String deleteInformation = URL1 + "deleteInformation";
	/**
	 * review is URL1 + "review", and REVIEW is URL + "review". The segment is the same but the
	 * base differs, so the full strings differ only in "interfaceDoctor/" versus "interface/".
	 */
	public static final String review = URL1 + "review";
	/**
	 * URL1 + "deleteReview". Both DELETE_REVIEW and DOCTOR_DELETE_REVIEW resolve to the same URL +
	 * "delete_review" string, and neither equals this one.
	 */
	public static final String deleteReview = URL1 + "deleteReview";
	public static final String searchDoctor = URL1 + "searchDoctor";
	/**
	 * ADDDOCTORFRIENDS reads this field again further down. It must stay declared above that
	 * field, because a simple-name forward reference in a static field initializer does not
	 * compile.
	 */
	public static final String addDoctorFriends = URL1 + "addDoctorFriends";
	public static final String deleteFriend = URL1 + "deleteFriend";
	/**
	 * The snake_case counterpart is IS_ADD_FRIEND_STRING, which is URL + "is_add_friend".
	 */
	public static final String isAddFriend = URL1 + "isAddFriend";

	/** 医生的预约用户 */
	public final static String MEDICAL_RECORD_USER = URL + "medical_record_user";
	/** 预约列表 */
	public final static String RESERVATION_USER = URL + "reservation_user";
	/** 与我咨询的用户 */
	public final static String CONSULT_USER = URL + "consult_user";
	/** 我咨询列表 */
	public final static String doc_question_list = URL + "doc_question_list";
	/** 我回复的列表 */
	public final static String doc_reply_list = URL + "doc_reply_list";
	/** 贝贝屋，回复。追问 */
	public final static String doctor_reply = URL + "doctor_reply";
	
	/**
	 * Built on JURL, while questionAnswer below uses URL1 and doctor_reply above uses URL, so
	 * three answering addresses go to three different paths.
	 */
	public final static String DOCTORANSWERUSERQUESTION = JURL + "doctorAnswerUserQuestion";
	/**
	 * URL1 + "questionAnswer"; the segment is camelCase, as on the rest of the URL1 fields.
	 */
	public final static String questionAnswer = URL1 + "questionAnswer";
	/** 回复详情检查. */
	public final static String doc_check_one_reply = URL + "doc_check_one_reply";
	/** 医生认证。 */
	public final static String DOC_RENZHENG = SYSTEM_URL + "service.html";
	/** 医生获取apk. */
	public final static String GET_APK = URL + "doc_check_updata";
	/** 医生登录. */
	public final static String DOC_LOGIN = URL1 + "docLogin";
	/** 医生获取忘记密码验证码 */
	public final static String GET_DTPSW = URL + "doc_forget_pwd_authcode";
	/** 医生忘记密码 */
	public final static String FGET_DPSW = URL + "doc_forget_pwd";
	/** 医生注册时获取验证码 */
	public final static String DOC_REG_AUTHCODE = URL
			+ "doc_reg_authcode";
	/** 更换医生信息 */
	public final static String CHANGE_DOC_INFO = URL
			+ "change_doc_info";
	/** 修改密码 */
	public final static String CHANGE_DOC_PWD = URL + "change_doc_pwd";
	/** 充值 */
	public final static String RECHARGE = URL + "recharge";
	/** 支付宝，微信，查询充值成功的回调 */
	public final static String CALL_BACK_RECHARGE = URL
			+ "call_back_recharge";
	/** 平台流水 */
	public final static String GET_TRANSACTIONS_LIST = URL
			+ "get_transactions_list";
	/** 今日委托 */
	public final static String LAST_CLIENT_LIST = URL
			+ "last_client_list";
	/** 我的预约 */
	public final static String MY_APPOINTMENT_LIST = URL
			+ "my_appointment_list";
	/** 查看我的次数跑马灯 */
	public final static String GET_MY_BID = URL + "get_my_bid";
	/** 医生自动登录 */
	public final static String DOC_AUTO_LOGIN = URL
			+ "doc_auto_login";
	/** 使用说明 */
	public final static String DOC_USE_EXPLAIN = SYSTEM_URL + "doc_use_explain.html";
	/**
	 * A page under SYSTEM_URL in the same folder as DOC_USE_EXPLAIN. The value already ends with
	 * ".html", so nothing should be appended to it.
	 */
	public final static String DOC_STATEMENT = SYSTEM_URL + "doc_statement.html";
	/** 搜索会员 */
	public final static String SEARCH_MEMBER = URL + "search_member";
	/** 委托详情 */
	public final static String LAST_CLIENT_DETAIL = URL + "last_client_detail";
	/** 预约详情 */
	public final static String MY_APPOINTMENT_DETAIL = URL + "my_appointment_detail";
	/** 解锁 */
	public final static String DEBLOCKING = URL + "deblocking";
	/**添加出价*/
	public final static String ADD_BID = URL + "add_bid";
	/**提问列表*/
	public final static String GET_CASE_HISTORY_LIST = URL + "get_case_history_list";
	/**提问详情*/
	public final static String GET_CASE_HISTORY = URL + "get_case_history";
	/** 群发短信 */
	public final static String DOCTOR_SEND_MESSAGE = URL + "doctor_send_message";
	/** 群发短信*/
	public final static String DOCTORSENDMESSAGETOUSERS = JURL + "doctorSendMessageToUsers";
	/**查看群发短信*/
	public final static String GET_DOCTOR_MESSAGE = URL + "get_doctor_message";
	/** 医生回复 */
	public final static String DOC_CALLBACK = URL + "doc_callback";
	/**医生回复（预约）*/
	public final static String DOCTOR_ANSWER = URL + "doctor_answer";
	/**图片，语音回调 */
	public final static String RECEIVEPICTUREORVOICE = URL1 + "receivePictureOrVoice/";
	/**
	 * Uses JURL, unlike DOC_CALLBACK and DOCTOR_ANSWER above, which use URL. The nearby field
	 * RECEIVEPICTUREORVOICE is the only one here that ends with a slash, so anything added to it
	 * becomes a further path segment.
	 */
	public final static String ONLINEDOCTORSERVICEANSWER = JURL + "onlineDoctorServiceAnswer";
	/**账户明细*/
	public final static String ACCOUNT_DETAIL = URL + "account_detail";
	/**用户复诊列表*/
	public final static String USER_FOLLOW_UP = URL + "user_follow_up";
	/**复诊回复*/
	public final static String FOLLOW_UP_SEND = URL + "follow_up_send";
	
	/**
	 * Built on JURL, while the neighbouring reservation fields CHANGE_RSV_TIME, RSV_LIST and
	 * DOC_RSV_LIST use URL.
	 */
	public final static String CONFIRMORDECLINEUSERAPPOINTMENT = JURL + "confirmOrDeclineUserAppointment";
	/** 更改预约时间. */
	public final static String CHANGE_RSV_TIME = URL + "change_rsv_time";
	/** 预约列表. */
	public final static String RSV_LIST = URL + "rsv_list";

	/** 医生预约列表. */
	public final static String DOC_RSV_LIST = URL + "doc_rsv_list";
	
	/** 药品,检查单子. */
	public final static String SUB_ITEMS = URL + "sub_items";
	/**编辑病历. */
	public final static String EDIT_MEDICAL_RECORD = URL + "edit_medical_record";
	/**编辑病历过程. */
	public final static String EDIT_PROCEEDING = URL + "edit_proceeding";
	
	/**病历编号. */
	public final static String MEDICAL_RECORD_NUM = URL + "medical_record_num";
	/**病历用户录入. */
	public final static String ENTRY_MEDICAL_RECORD = URL + "entry_medical_record";
	/**病历下载模板. */
	public final static String doctor_download_mould = URL + "doctor_download_mould";
	/**删除病历过程. */
	public final static String DELETE_PROCEEDING = URL + "delete_proceeding";
	/**删除病历. */
	public final static String DELETE_MEDICAL_RECORD = URL + "delete_medical_record";
	
	/**好友动态列表. */
	public final static String FRIENDS_PUBLISH_CONTENT_LIST = URL + "content_list";
	/** 评论*/
	public final static String REVIEW = URL + "review";
	
	/**动态列表*/
	public final static String CONTENT_LIST = URL + "content_list";
	
	/**删除评论*/
	public final static String DOCTOR_DELETE_REVIEW = URL + "delete_review";


	/**好友列表*/
	public final static String FRIENDS = URL + "friend_list";
	
	/**我的好友**/
	public final static String GETDOCTORFRIENDSLIST=NEWURL+"getDoctorFriendsList";
	
	
	/**我的公告**/
	public final static String getDoctorFriendsReleaseMessageList=NEWURL+"getDoctorFriendsReleaseMessageList";
	
	/**搜索好友*/
	public final static String SEARCH_FRIENDS = URL + "search_friend";
	/**好友详情*/
	public final static String FRIEND_DETAILS = URL + "friend_details";

	/**删除专家*/
	public final static String DELETE_FRIEND = URL + "delete_friend";
	
	/** 这个用户是否为预约用户，是否是会员用户 userType:预约 添加专家用  立即提问用 */
	public final static String MEMBER_LIST = URL + "reservation_user";

	
	/**删除专家动态*/
	public final static String DELETE_CONTENT = URL + "delete_content";
	
	/**删除评论*/
	public final static String DELETE_REVIEW = URL + "delete_review";
	
	/**专家寻友**/
	public final static String SEEK_FRIEND = URL + "seek_friend";
	
	/**专家发帖**/
	public final static String  PUBLISH_CONTENT= URL + "publish_content";
	/**添加好友请求**/
	public final static String  ffREQUEST_FRIEND= URL + "request_friend";
	/**
	 * An alias that takes its value from addDoctorFriends, so both names give URL1 +
	 * "addDoctorFriends". It is not the snake_case URL form of nearby friend fields such as
	 * ffREQUEST_FRIEND.
	 */
	public final static String ADDDOCTORFRIENDS = addDoctorFriends;
	/**判断是否好友和谁请求加好友**/
	public final static String IS_ADD_FRIEND_STRING=URL+"is_add_friend";
	/**操作添加好友请求**/
	public final static String ADD_FRIEND_LIST=URL+"add_friend_list";
	/**与药代聊天**/
	public final static String  DOCTOR_TO_DOC= URL + "doctor_to_doc";
	/**统一聊天**/
	public final static String DOCTORCHAT=JURL+"doctorChat";
	
	
	// ---------------------------关于同事与群组---------------------------------------
	/** 同事列表 */
	public static final String MATE_LIST = URL + "mate_list";
	/**辖区同事列表*/
	public static final String GETCOLLEAGUELIST=URL1+"getColleagueList";
	/**同事列表*/
	public static final String GETDOCTORCOLLEAGUESLIST=NEWURL+"getDoctorColleaguesList";
	/**创建群组**/
	public static final String createDoctorGroup=URL1+"createDoctorGroup";
	/**删除群组**/
	public static final String deleteDoctorGroup=URL1+"deleteDoctorGroup";
	/**退出群组**/
	public static final String quitDoctorGroup=URL1+"quitDoctorGroup";
	/**踢出群组**/
	public static final String kickDoctorGroup=URL1+"kickDoctorGroup";
	/**添加群组成员**/
	public static final String addDoctorGroupMember=URL1+"addDoctorGroupMember";
	/**群组成员列表**/
	public static final String getDoctorGroupMemberList=URL1+"getDoctorGroupMemberList";
	/**群组列表**/
	public static final String groupList=URL1+"groupList";
	/**编辑摘要**/
	public static final String setDoctorGroup=URL1+"setDoctorGroup";
	/** 群组列表 */
	public static final String GROUP_LIST = URL1 + "group_list";
	/** 退出群组 */
	public static final String QUIT_GROUP = URL1 + "quit_group";
	/** 解散群组 */
	public static final String DELETE_GROUP = URL1 + "delete_group";
	/** 建立群组 */
	public static final String CREATE_GROUP = URL1 + "create_group";
	/** 发送消息列表 */
	public static final String CHAT_RECORD = URL + "chat_record";
	/** 医生注册 */
	public static final String doctorReg=URL1+ "doctorReg";
	/** 医生注册验证码 */
	public static final String docRegAuthcode=URL1+ "docRegAuthcode";
	/** 医生忘记秘密验证码 */
	public static final String docForgetPwdAuthcode=URL1+ "docForgetPwdAuthcode";
	/** 医生忘记秘密 */
	public static final String doctorForgetPWD=URL1+"doctorForgetPWD";
	/** 医生更改密码 */
	public static final String changeDocPwd=URL1+"changeDocPwd";
	/**药代群发**/
	public final static String DOCTORGROUPCHAT=JURL+"doctorGroupChat";
	/** 回复 mate_callback */
	public final static String MATE_CALLBACK = URL + "mate_callback";
	/** 调阅该群成员 */
	public final static String GROUP_MEMBER_LIST = URL + "group_member_list";
	/** 转让组长 */
	public final static String TRANSFER_ADMIN = URL + "transfer_admin";
	/** 删除一个组员 */
	public final static String DELETE_ONE = URL + "delete_one";
	/** 添加一组员 */
	public final static String INVITE_MATE = URL + "invite_mate";
	/** 科室列表 */
	public final static String SUBJECT = URL + "subject";
	// ---------------------------关于达人展示---------------------------------------
	/** 关键词 */
	public final static String KEYWORD_LIST = URL + "keyword_list";
	/** 添加出价关键词列表 */
	public final static String ADD_PRICE_KEYWORD_LIST = URL
			+ "add_price_keyword_list";
	/** 添加关键词 */
	public final static String ADD_KEYWORD_LIST = URL + "add_keyword_list";
	/** 我出价列表 */
	public final static String PRICE_KEYWORD_LIST = URL + "price_keyword_list";
	/**出价**/
	public final static String ADD_PRICE= URL + "add_price";
	/** 医生添加关键词 */
	public final static String DOCTOR_ADD_KEYWORD = URL + "doctor_add_keyword";
	/** 搜索关键词 */
	public final static String SEARCH_KEYWORD = URL + "search_keyword";
	/** 回答详情 */
	public final static String MY_ANSWER_DETAILS = URL + "my_answer_details";
	/** 回答被点击人列表 */
	public final static String ANSWER_CLICK_USER_LIST = URL
			+ "answer_click_user_list";

	/** 医生注册 */
	public static final String DOCTOR_REG = URL + "doctor_reg";

	/** 查询默认科室的专家信息 */
	public static final String DEFAULT_DOCTOR_LIST = URL + "default_doctor_list";

	/** 科室上新的流水明细 */
	public static final String ADD_DEFAULT_PRICE_LIST = URL + "add_default_price_list";

	/** 登录用户进入科室查看详细信息 */
	public static final String DEFAULT_USER_SEE_DETAILS = URL + "default_user_see_details";

	/** 科室对用户专家再出价 */
	public static final String CHANGE_DEFAULT_PRICE = URL + "change_default_price";

	/** 查询辖区科室的专家信息 */
	public static final String REGION_DOCTOR_LIST = URL + "region_doctor_list";

	/** 辖区上新的流水明细 */
	public static final String ADD_REGION_PRICE_LIST = URL
			+ "add_region_price_list";

	/** 查询辖区科室的流水明细 */
	public static final String REGION_USER_SEE_DETAILS = URL
			+ "region_user_see_details";

	/** 辖区对用户专家再出价 */
	public static final String CHANGE_REGION_PRICE = URL + "change_region_price";

	/** 查询自己的关键词出价记录 */
	public static final String KEYWORD_PRICE_LIST = URL + "keyword_price_list"; // - 关键词列表

	/** 查询自己的关键词出价记录 */
	public static final String SEARCH_KEYWORD_DOCTOR = URL
			+ "search_keyword_doctor"; // - 自己有关的关键词

	/** 查询自己关键词流水明细 */
	public static final String KEYWORD_PRICE_DETAILS = URL
			+ "keyword_price_details"; // - 关键词流水

	/** 修改关键词再出价 */
	public static final String CHANGE_KEYWORD_PRICE = URL
			+ "change_keyword_price"; // - 修改再出价

	/** 查询自己的关键词出价记录 */
	public static final String MY_PRICE_KEYWORD_LIST = URL
			+ "my_price_keyword_list";

	/** 查询用户关键词流水 */
	public static final String KEYWORD_USER_SEE_DETAILS = URL
			+ "keyword_user_see_details";

	/** 查询医生的具体信息 */
	public static final String DOC_INFOR_MES = URL + "doc_infor_mes";

	/** 选择科室 1：首页医生列表 2：达人区 3：我的科室查询 */
	public static final String STAR_DOCTOR_LIST = URL + "star_doctor_list";

	/** 推荐给医生 */
	public static final String DOCTOR_STAR_RECOMMEND = URL
			+ "doctor_star_recommend";

	/** 咨询的问题列表 */
	public static final String SUBJECTS_QUESTION_LIST = URL
			+ "subjects_question_list";

	/** 用户信息 */
	public static final String SUBJECTS_USER_SEE_DETAILS = URL
			+ "subjects_user_see_details";

	/** 科室回答 */
	public static final String SUBJECTS_QUESTION_ANSWER = URL
			+ "subjects_question_answer";

	/** 科室修改 */
	public static final String SUBJECTS_MODIFY = URL + "subjects_modify";

	/** 科室发布文章 */
	public static final String SUBJECTS_PUBLISH_CONTENT = URL
			+ "subjects_publish_content";

	/** 下载模板 */
	public static final String DOCTOR_GET_MOULD = URL + "doctor_get_mould";

	/** 模板列表 */
	public static final String DOCTOR_MOULD_LIST = URL + "doctor_mould_list";

	/** 删除模板 */
	public static final String DOCTOR_DELETE_MOULD = URL
			+ "doctor_delete_mould";

	/** 上传错误 */
	public static final String ERROR_LOG = URL + "error_log";

	/** 上传模板 */
	public static final String DOCTOR_UPLOAD_MOULD = URL
			+ "doctor_upload_mould";

	/**
	 * URL + "doctor_upmp", on the same base as the template upload and send fields around it.
	 */
	public static final String DOCTOR_UPMP = URL + "doctor_upmp";

	/** 传模板给用户 */
	public static final String DOCTOR_SEND_MOULD_USER = URL
			+ "doctor_send_mould_user";
	/** 发送电子病历给用户 */
	public static final String DOCTORSENDELECTRONICMEDICALRECORDTOUSER = JURL + "doctorSendElectronicMedicalRecordToUser";

	/** 模板搜索 */
	public static final String DOCTOR_SEARCH_MOULD = URL
			+ "doctor_search_mould";

	/** 用户模板 */
	public static final String DOCTOR_USER_MOULD = URL + "doctor_user_mould";

	/** 软件更新 */
	public static final String UPDATE_VERSION = "http://"+Constant.HOST+"/download/CalreToDoctor.xml";
	
	/** 软件更新apk */
	public static final String UPDATE_APK = "http://"+Constant.HOST+"/download/CalreToDoctor.apk";

	/** 医生推送状态改变 */
	public static final String CHANGE_IS_BUSY = URL + "change_is_busy";

	/** 医生退出 */
	public static final String DOCTOR_LOGOUT = URL + "doctor_logout";
	
	/**医生根据Userid 获取用户列表(带有详细信息)*/
	public static final String searchUserListByDoctorId = NEWURL1
			+ "searchUserListByDoctorId";

	/** 扣款 */
	public static final String addDoctorBillsChatIsAuthorized = NEWURL
			+ "addDoctorBillsChatIsAuthorized";
	/** 广告 */
	public static final String GETADVERTISINGLISTTOPONE = "http://"+Constant.HOST+"/weixun/admin.php/IInformationService/getAdvertisingListTopOne";
	
	/**寻求好友**/
	public static final String SEEKFRIEND = URL + "seekFriend";
	
	/**查询科室**/
	public static final String GETSUBJECTLIST = URL1+"getSubjectList";
	
	/**查询报告类型分类**/
	public static final String GETREPORTTYPE= URL1+"getReportType";
	
	/**查询报告列表**/
	public static final String GETMEDICALLIST= URL1+"getMedicalList";
	
	/**获取报告网页**/
	public static final String GETHTMLER= URL1+"getHtmlER";
	
	/**医生发布(邀请)报告**/
	public static final String SENDMEDICAl= URL1+"sendMedical";
	
	/**获取合作医院医生列表**/
	public static final String GETHOSPITALDOCTOR= URL1+"getHospitalDoctor";
	
	/**工具列表**/
	public static final String MEDICINETOOLPATH= URL1+"medicineToolList";
	
	/**医院中心栏目下广告列表信息**/
	public static final String HOSPITALCENTRAIISSUEAdLIST= URL1+"hospitalCentralIssueAdList";
}
