/*
 * String constants with no logic, shared between the ask-doctor and IM code. The values are fixed
 * when the class loads and are matched by exact string comparison, so two constants must never
 * share a value. One example is ACTION_ASKDOCNEWMSG ("ASKDOCHASNEWMSG"), which is kept distinct
 * from ASKACTION_NEWMSG ("ASKDOCNEWMSG").
 */
package com.elrotra.doctor.activity.askdoc.business;

/**
 * 问医生常量类 <BR>
 */
public class AskDoctorBusiness {

	public final static String ACTION_ASKDOCNEWMSG = "ASKDOCHASNEWMSG"; // 问医生的消息

	public final static String ACTION_YJKAPP = "yjk_app";

	public final static String ACTION_CHANGETAB = "CHANGETAB";

	public final static String ACTION_ASKNEWMSG = "ASKHASNEWMSG";

	public final static String ACTION_ASKREADMSG = "ASKHASREDMSG";

	public final static String ACTION_IMNEWMSG = "IMHASNEWMSG";

	public final static String ACTION_IMNEWMSGREGISIRER = "IMHASNEWMSGRE";

	public final static String ACTION_ASKASSISNEWMSG = "ASKASSISHASNEWMSG"; // 问医患助手消息

	public final static String ACTION_ASKASSISREADMSG = "ASKASSISHASREDMSG";

	/**
	 * 新消息通知
	 */
	public final static String ASKACTION_NEWMSGINTAB = "ASKNEWMSGINTAB";

	/**
	 * 医患助手消息通知
	 */
	public final static String ASKASSISACTION_NEWMSGINTAB = "ASKASSISNEWMSGINTAB";

	/**
	 * 获取历史消息
	 */
	public final static String ASKACTION_GETHISTORYMSG = "ASKDOCGETHISTORYMSG";

	/**
	 * Differs from ACTION_ASKDOCNEWMSG only by the missing "HAS", so a careless edit to either
	 * value could make them collide.
	 */
	public final static String ASKACTION_NEWMSG = "ASKDOCNEWMSG";

	/**
	 * 结束会话
	 */
	public final static String ASKACTION_FINISHSESSION = "ASKFINISHSESSION";

	public final static String ASKACTION_LOGOUT = "ASKLOGOUT";

	public final static String ASKACTION_MSGCALLBACK = "ASKMSGCALLBACK"; // 消息回调通知

	public final static String IMACTION_GOONCHAT = "IMGOONCHAT";

	public final static String IMACTION_NEWCHAT = "IMNEWCHAT";

	public final static String IMACTION_STOPCHAT = "IMSTOPCHAT";

	public final static String IMACTION_WAITFORCHAT = "IMWAITFORCHAT";

	public final static String IMACTION_RECONNECTCHAT = "IMRECONNECTCHAT";

	public final static String KEY_PHOTO_IMG_PATH = "KEY_PHOTO_IMG_PATH";

	public final static String IMACTION_TEXTTYPE = "IMTEXTTYPE"; // 文字消息

	public final static String IMACTION_IMAGETYPE = "IMIMAGETYPE"; // 图片消息

	public final static String IMACTION_NEWSTYPE = "IMNEWSTYPE";

	/**
	 * The channel codes are held as strings, so compare them with equals, not numerically or with
	 * ==.
	 */
	public final static String ASK_CHANNEL_ASSISTANT = "120";

	public final static String ASK_CHANNEL_DOCTOR = "121";

	public final static String ASK_CHANNEL_FAMOUS_DOCTOR = "130";

}
