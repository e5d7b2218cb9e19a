/*
 * Builds the server endpoint addresses from two base addresses. Each base is read once from a
 * system property, with a fixed default when the property is unset. Each endpoint constant is the
 * chat base followed by an action path. All values are computed at class load, so setting the
 * properties after this class is first touched has no effect.
 */
package com.elrotra.doctor.activity.askdoc.business;

/**
 * 问医生接口常量类 <BR>
 */
public class AskDoctorUrl {

	/**
	 * 与服务器建立HTTP连接地址，可由系统属性 askdoc.chat.url 指定
	 */
	private final static String PRO_CHAT = System.getProperty("askdoc.chat.url", "https://ims.askdoc.example");

	/**
	 * 聊天长连接地址，可由系统属性 askdoc.ask.url 指定
	 */
	private final static String PRO_ASK = System.getProperty("askdoc.ask.url", "http://im.askdoc.example:8009");

	public final static String ASKDOC_URL = PRO_ASK;

	public final static String ASKDOC_BASEURL = PRO_CHAT;

	/**
	 * Built from ASKDOC_BASEURL, so it follows the askdoc.chat.url override.
	 */
	public static final String GETCHATSTATU = ASKDOC_BASEURL
			+ "/chat/order/isConsult.action";

	public static final String UPDATEIMAGE = ASKDOC_BASEURL
			+ "/chat/file/fileUpload.action";

	public static final String GETASKHISTORY = ASKDOC_BASEURL
			+ "/chat/chatRecord/getRecordByOrderId.action";

	public static final String FINISHCHAT = ASKDOC_BASEURL
			+ "/chat/order/finish.action";

	private static final String EXT_CHAT = "http://10.10.9.171:8014";

	private static final String EXT_ASK = "http://10.10.9.171:9003";
}
