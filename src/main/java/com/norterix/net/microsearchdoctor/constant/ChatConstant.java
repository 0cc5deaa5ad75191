/*
 * Holds string constants for chat: key names such as bodyType and sendTimes, names of chat and
 * consult kinds, and three one-character content codes.
 */
package com.norterix.net.microsearchdoctor.constant;

public class ChatConstant {
    public static final String VOICEDURATION = "voiceDuration";
    public static final String RECEPTIONCONSULT = "receptionConsult";
    public static final String GROUPCONSULT = "groupConsult";
    public static final String CONSULTCHAT = "consultChat";
    /**
     * TEXT, PHOTO and VOICE are the only members whose values are numeric strings ("1" to "3"),
     * and each of the three values is distinct.
     */
    public static final String TEXT = "1";
    public static final String PHOTO = "2";
    public static final String VOICE = "3";
    public static final String BODYTYPE = "bodyType";
    public static final String TYPE = "type";
    public static final String SENDTIMES = "sendTimes";
    public static final String XMPPCHATTYPE = "xmppChatType";
    public static final String DOCTORFRIENDSHIP = "doctorFriendship";
    public static final String LOGIN = "Login";
    public static final String MYNAME = "myName";
    public static final String RECEPTIONQUESTION = "receptionQuestion";
    public static final String DOCTORREPLY = "doctorReply";
    public static final String RECEPTIONREPLY = "receptionReply";
    /**
     * 预约
     */
    public static final String MAKINGAPPOINTMENT = "makingAppointment";
    /**
     * 医生群咨询
     */
    public static final String DOCTORGROUPCONSULT = "doctorGroupConsult";
    /**
     * 医生一对一咨询
     */
    public static final String DOCTORCONSULTDOCTOR = "friendChat";
    /**
     * 同道一对一聊天
     */
    public static final String MATECONSULTMATE = "mateConsultMate";

}
