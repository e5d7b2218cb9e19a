/*
 * Tests JsonUtil.jsonToMessageList on server message records, given either as an object with a
 * "data" array or as a bare array. record builds one record with fixed names and heads, orderId 9,
 * and timestamp 100+id. It stores the typed content as a nested JSON string.
 */
package com.elrotra.doctor.utils.deprecated;

import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    /**
     * msgContent is carried as a string, so content is serialised. With timestamp 100+id, id 1
     * gives time 101.
     */
    private static JSONObject record(long id, String role, String type, JSONObject content) throws Exception {
        return new JSONObject().put("msgId", id).put("role", role).put("timestamp", 100 + id).put("orderId", 9)
                .put("msgType", type).put("msgContent", content.toString())
                .put("managerName", "王医生").put("managerHead", "http://h/m.png")
                .put("clientName", "张三").put("clientHead", "http://h/c.png");
    }

    @Test
    public void historyObjectParsesEachTypeAndSide() throws Exception {
        // Three records cover the text, image and news types, from both the client and doctor
        // roles.
        JSONArray data = new JSONArray()
                .put(record(1, "client", "text", new JSONObject().put("Content", "你好")))
                .put(record(2, "doctor", "image", new JSONObject().put("PicUrl", "http://p/1.jpg").put("MediaId", "m1")))
                .put(record(3, "doctor", "news", new JSONObject().put("Title", "须知").put("Articles", new JSONArray().put("a"))));
        List<AskDoctorMessage> msgs = JsonUtil.getInstance().jsonToMessageList(new JSONObject().put("data", data));
        assertEquals(3, msgs.size());
        AskDoctorMessage text = msgs.get(0);
        assertEquals("你好", text.getMsgContent());
        // Role "client" gives isMe 1, and orderId becomes sessionId 9. statu is expected to be 1.
        assertEquals(1, text.getIsMe());
        assertEquals(9, text.getSessionId());
        assertEquals(101, text.getTime());
        assertEquals(1, text.getStatu());
        AskDoctorMessage image = msgs.get(1);
        // An image takes its content from PicUrl and its mediaId from MediaId. A doctor record
        // takes its name from managerName.
        assertEquals("http://p/1.jpg", image.getMsgContent());
        assertEquals("m1", image.getMediaId());
        assertEquals(0, image.getIsMe());
        assertEquals("王医生", image.getName());
        assertEquals("须知", msgs.get(2).getTitle());
        // A news record takes its title from Title, and its content is the Articles array as a
        // string.
        assertEquals("[\"a\"]", msgs.get(2).getMsgContent());
    }

    @Test
    public void malformedRecordEndsParsingWithEarlierOnesKept() throws Exception {
        // Without managerName, this record stops parsing. Record 1 is kept and record 3 is lost,
        // so the size is 1.
        JSONObject bad = record(2, "doctor", "text", new JSONObject().put("Content", "x"));
        bad.remove("managerName");
        JSONArray data = new JSONArray().put(record(1, "client", "text", new JSONObject().put("Content", "a")))
                .put(bad).put(record(3, "client", "text", new JSONObject().put("Content", "c")));
        assertEquals(1, JsonUtil.getInstance().jsonToMessageList(new JSONObject().put("data", data)).size());
        // A non-array "data" and a null object both give an empty list rather than throwing.
        assertTrue(JsonUtil.getInstance().jsonToMessageList(new JSONObject().put("data", "none")).isEmpty());
        assertTrue(JsonUtil.getInstance().jsonToMessageList((JSONObject) null).isEmpty());
    }

    @Test
    public void messageArrayMasksClientNameAndKeepsRecordsWithEmptyName() throws Exception {
        JSONArray arr = new JSONArray().put(record(1, "client", "text", new JSONObject().put("Content", "a")))
                .put(record(2, "doctor", "text", new JSONObject().put("Content", "b")));
        List<AskDoctorMessage> msgs = JsonUtil.getInstance().jsonToMessageList(arr);
        // A client name keeps its first character followed by "**", so "张三" becomes "张**". The
        // head comes from clientHead or managerHead by role.
        assertEquals("张**", msgs.get(0).getName());
        assertEquals("http://h/c.png", msgs.get(0).getFromHeadimgurl());
        assertEquals("王医生", msgs.get(1).getName());
        assertEquals("http://h/m.png", msgs.get(1).getFromHeadimgurl());

        // An empty clientName is masked without dropping the record, so both messages remain.
        arr.put(0, record(1, "client", "text", new JSONObject().put("Content", "a")).put("clientName", ""));
        msgs = JsonUtil.getInstance().jsonToMessageList(arr);
        assertEquals(2, msgs.size());
        assertEquals("a", msgs.get(0).getMsgContent());
    }
}
