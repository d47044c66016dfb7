package cn.galvivo.modules.av.model.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The live room's gift message: counts and durations come under short keys, the sender under "u" and
 * the receiver under "tu".
 */
public class IMGiftMsgTest {

    @Test
    public void parseReadsShortKeysSenderAndReceiver() throws Exception {
        IMGiftMsg msg = new IMGiftMsg();
        msg.parse(new JSONObject("{\"id\":\"g1\",\"name\":\"rose\",\"c\":3,\"i\":5,\"ts\":1700000000,"
                + "\"u\":{\"id\":\"7\",\"name\":\"ann\",\"user_name_color\":\"#ff0000\",\"tags\":[\"a\",\"b\"]},"
                + "\"tu\":{\"id\":\"9\",\"name\":\"bob\",\"tags\":[]}}"));

        assertEquals(3, msg.count);
        assertEquals(5, msg.durationTime);
        assertEquals(1700000000L, msg.time);
        assertEquals("ann", msg.userInfo.name);
        assertEquals("#ff0000", msg.userInfo.userNameColor);
        assertEquals(Arrays.asList("a", "b"), msg.userInfo.tags);
        assertEquals("9", msg.receiveUserInfo.id);
        assertNull(msg.receiveUserInfo.tags);
    }

    @Test
    public void parseWithoutSenderLeavesReceiverUnread() throws Exception {
        IMGiftMsg msg = new IMGiftMsg();
        msg.parse(new JSONObject("{\"id\":\"g1\",\"c\":1,\"tu\":{\"id\":\"9\"}}"));

        assertEquals(1, msg.count);
        assertNull(msg.userInfo);
        assertNull(msg.receiveUserInfo);
    }
}
