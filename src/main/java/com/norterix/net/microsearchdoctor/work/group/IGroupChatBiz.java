package com.norterix.net.microsearchdoctor.work.group;

/**
 * 聊天记录业务规约
 */
public interface IGroupChatBiz {

}
