/*
 * Turns server JSON into lists of AskDoctorMessage. One overload takes a response object holding a
 * "data" array, the other takes the array itself. Both parse each element's fields and its nested
 * msgContent string. They stop at the first element that fails and return whatever was parsed
 * before it. The single instance holds no state.
 */
package com.elrotra.doctor.utils.deprecated;

import android.util.Log;

import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json转换工具类
 */
public class JsonUtil {
    private JsonUtil() {

    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static JsonUtil jsonUtil;

    /**
     * 返回JsonUtil实例
     *
     * @return JsonUtil
     */
    public static JsonUtil getInstance() {
        if (jsonUtil == null) {
            jsonUtil = new JsonUtil();
        }
        return jsonUtil;
    }

    /**
     * 从响应对象的data数组解析消息列表
     *
     * @return List<AskDoctorMessage>
     */
    public List<AskDoctorMessage> jsonToMessageList(JSONObject jsonObject) {
        // msgId, timestamp, orderId, msgType, managerHead and msgContent are required keys. A
        // missing one throws, the catch below ends the loop, and messages parsed earlier stay in
        // the list. Example: a "data" array of three elements whose second lacks msgId yields a
        // list of one.
        List<AskDoctorMessage> messages = new ArrayList<AskDoctorMessage>();
        if (jsonObject != null) {
            AskDoctorMessage message;
            try {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An element that is not an object gives null here, and the next call
                        // throws, which ends parsing the same way.
                        JSONObject json = jsonArray.optJSONObject(i);
                        message = new AskDoctorMessage();
                        message.setMsgId(json.getLong("msgId"));
                        String fromId = json.optString("role");
                        message.setTime(json.getLong("timestamp"));
                        message.setSessionId(json.getInt("orderId"));

                        String msgtype = json.getString("msgType");
                        message.setMsgType(msgtype);
                        message.setFromHeadimgurl(json.getString("managerHead"));
                        message.setFromId(fromId);
                        message.setStatu(1);
                        message.setPicupload(1);

                        String content = json.getString("msgContent");
                        // msgContent holds a JSON document inside a string, so it is parsed a
                        // second time.
                        JSONObject msgContent = new JSONObject(content);
                        // Types other than text, image and news leave content and title unset;
                        // news stores the Articles array as its JSON text.
                        if ("text".equals(msgtype)) {
                            message.setMsgContent(msgContent.getString("Content"));
                        } else if ("image".equals(msgtype)) {
                            message.setMsgContent(msgContent.getString("PicUrl"));
                            message.setMediaId(msgContent.getString("MediaId"));
                        } else if ("news".equals(msgtype)) {
                            message.setTitle(msgContent.getString("Title"));
                            message.setMsgContent(msgContent.getJSONArray("Articles").toString());

                        }
                        // Only the role "client" marks the message as the user's own. Any other
                        // role, including a missing one read as "", requires managerName.
                        if ("client".equals(fromId)) {
                            message.setIsMe(1);
                        } else {
                            message.setIsMe(0);
                            message.setName(json.getString("managerName"));
                        }
                        messages.add(message);
                    }
                }

            } catch (Exception e) {
                Log.i("exception", "jsonToMessageList返回数据为非json类型");
            }
        }
        return messages;
    }

    /*
       * 从消息数组解析消息列表
       */
    public List<AskDoctorMessage> jsonToMessageList(JSONArray jsonArray) {
        // Parses the same way as the object overload, starting from the array itself. Here the
        // head image and name depend on role: clientHead and clientName for clients, managerHead
        // and managerName for others.
        List<AskDoctorMessage> messages = new ArrayList<AskDoctorMessage>();
        if (jsonArray != null) {
            AskDoctorMessage message;
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    message = new AskDoctorMessage();
                    message.setMsgId(json.getLong("msgId"));
                    String fromId = json.optString("role");
                    message.setTime(json.getLong("timestamp"));
                    message.setSessionId(json.getInt("orderId"));

                    String msgtype = json.getString("msgType");
                    message.setMsgType(msgtype);
                    message.setFromId(fromId);
                    message.setStatu(1);
                    message.setPicupload(1);

                    String content = json.getString("msgContent");
                    JSONObject msgContent = new JSONObject(content);
                    if ("text".equals(msgtype)) {
                        message.setMsgContent(msgContent.getString("Content"));
                    } else if ("image".equals(msgtype)) {
                        message.setMsgContent(msgContent.getString("PicUrl"));
                        message.setMediaId(msgContent.getString("MediaId"));
                    } else if ("news".equals(msgtype)) {
                        message.setTitle(msgContent.getString("Title"));
                        message.setMsgContent(msgContent.getJSONArray("Articles").toString());

                    }
                    if ("client".equals(fromId)) {
                        message.setIsMe(1);
                        message.setFromHeadimgurl(json.getString("clientHead"));
                        String clientname = json.getString("clientName");
                        // An empty clientName leaves the name unset, as substring(0, 1) needs a
                        // first character.
                        if (clientname.length() > 0) {
                            // 只显示名字首字,其余打码
                            clientname = clientname.substring(0, 1);
                            // Example: clientName "Abc" is shown as "A**".
                            message.setName(clientname + "**");
                        }
                    } else {
                        message.setIsMe(0);
                        message.setName(json.getString("managerName"));
                        message.setFromHeadimgurl(json.getString("managerHead"));
                    }
                    messages.add(message);
                }

            } catch (Exception e) {
                Log.i("exception", "jsonToMessageList返回数据为非json类型");
            }
        }
        return messages;
    }


}
