/*
 * Robolectric tests for MessageDao over the writable SQLite database that IMDataBase opens, using
 * two table names, "amessage" and "message". Every message comes from the msg helper, so each
 * stored value can be traced back to its id. The tests cover insert, reading by session, marking
 * as sent, deletion and counts, filtering of unsent messages, paging backwards through history,
 * and clearing one table while the other is kept.
 */
package com.elrotra.doctor.activity.askdoc.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {

    private MessageDao dao;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new IMDataBase(app).getWritableDatabase();
        // The dao is rebuilt before each test, so no test depends on a MessageDao object left by
        // another.
        dao = new MessageDao(db, app);
    }

    /**
     * Time is set equal to the id, so ordering by time is ordering by id, and time-based calls can
     * be aimed by id. isMe is always 1. Content and media id are derived from the id, so id 3
     * gives "c3" and "m3".
     */
    private static AskDoctorMessage msg(long id, int session, String user, int sent) {
        AskDoctorMessage m = new AskDoctorMessage();
        m.setMsgId(id);
        m.setTime(id);
        m.setSessionId(session);
        m.setUserId(user);
        m.setIsSent(sent);
        m.setIsMe(1);
        m.setMsgType("text");
        m.setMsgContent("c" + id);
        m.setMediaId("m" + id);
        return m;
    }

    @Test
    public void insertReadUpdateAndDeleteBySessionAndId() {
        // Both ids are larger than an int can hold (2147483647), so the asserts below show msgId
        // round-trips as a long.
        dao.insertMsg(msg(1000000000001L, 1, "u", 0), "amessage");
        dao.insertMsg(msg(1000000000002L, 1, "u", 0), "amessage");
        dao.insertMsg(msg(3, 2, "u", 0), "amessage");
        List<AskDoctorMessage> s1 = dao.getMsgsBySessionId(1, "amessage");
        assertEquals(2, s1.size());
        AskDoctorMessage first = s1.get(0);
        assertEquals(1000000000001L, first.getMsgId());
        assertEquals("c1000000000001", first.getMsgContent());
        assertEquals("m1000000000001", first.getMediaId());
        // The helper never sets saveType, yet the test expects 1 on a stored row that is read
        // back.
        assertEquals(1, first.getSaveType());

        // The argument is a time, and time equals id here, so this marks the second message as
        // sent. It is expected at index 1, with isSent changed from 0 to 1, while index 0 stays
        // unsent.
        dao.updateMsgByMsgTime(1000000000002L, "amessage");
        assertEquals(1, dao.getMsgsBySessionId(1, "amessage").get(1).getIsSent());
        assertEquals(0, dao.getMsgsBySessionId(1, "amessage").get(0).getIsSent());

        dao.deleteMsgByMsgId(1000000000001L, "amessage");
        dao.deleteMsgBySessionId(2, "amessage");
        // Deleting id ...001 by id and session 2 (id 3) by session leaves only id ...002, so the
        // count is 1.
        assertEquals(1, (int) dao.getCounts("amessage"));
    }

    @Test
    public void unsentMessagesFilterByUserAndOptionalSession() {
        List<AskDoctorMessage> batch = new ArrayList<>();
        batch.add(msg(1, 1, "u", 0));
        batch.add(msg(2, 2, "u", 0));
        batch.add(msg(3, 1, "u", 1));
        batch.add(msg(4, 1, "v", 0));
        // insertMsgs stores the whole batch at once and reports success with true.
        assertTrue(dao.insertMsgs(batch, "amessage"));
        // With a null session, the unsent messages of user "u" are ids 1 and 2: id 3 is sent and
        // id 4 belongs to "v". Passing session "1" as a string narrows this to id 1.
        assertEquals(2, dao.getMsgsNoToNet("u", "amessage", null).size());
        List<AskDoctorMessage> s1 = dao.getMsgsNoToNet("u", "amessage", "1");
        assertEquals(1, s1.size());
        assertEquals(1, s1.get(0).getMsgId());
    }

    @Test
    public void lastTenPagesNewestBackwardsOldestFirstWithinPage() {
        // Twelve sent messages of user "u" in session 1, plus one message of user "v" that paging
        // must skip.
        for (int i = 1; i <= 12; i++) {
            dao.insertMsg(msg(i, 1, "u", 1), "message");
        }
        dao.insertMsg(msg(99, 1, "v", 1), "message");
        // Page 1 of size 10 holds the newest ten, ids 3..12, ordered oldest first. Page 2 holds
        // what is left, ids 1 and 2.
        List<AskDoctorMessage> page1 = dao.getLastTenMsg(10, 1, "u", "message");
        assertEquals(10, page1.size());
        assertEquals(3, page1.get(0).getMsgId());
        assertEquals(12, page1.get(9).getMsgId());
        List<AskDoctorMessage> page2 = dao.getLastTenMsg(10, 2, "u", "message");
        assertEquals(2, page2.size());
        assertEquals(1, page2.get(0).getMsgId());
        // A null first argument to getMsgsOrderBy gives an empty list.
        assertTrue(dao.getMsgsOrderBy(null, "u", "message").isEmpty());

        // A row in "amessage" shows that deleteSessions empties "message" only.
        dao.insertMsg(msg(5, 1, "u", 1), "amessage");
        assertTrue(dao.deleteSessions());
        assertEquals(0, (int) dao.getCounts("message"));
        assertEquals(1, (int) dao.getCounts("amessage"));
    }
}
