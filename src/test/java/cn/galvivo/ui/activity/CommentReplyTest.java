package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.id;
import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.galvivo.R;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Replying to a comment (route `comment_reply`) posts the reply under the comment, and the
 * comment's detail (route `comment_detail`) lists it; an unsent reply is kept for next time.
 */
@RunWith(StubServerRunner.class)
public class CommentReplyTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aReplyIsPostedUnderTheCommentAndListedInItsDetail() throws Exception {
        JsonObject author = login("13800008041");
        Comment top = ServerApi.postComment("video", 77, null, null, "好看", null, null, null);
        assertEquals(200, top.state);
        login("13800008042");

        String comment = "{\"union_id\":\"" + top.getId() + "\",\"content\":\"好看\",\"user\":{\"id\":" + id(author) + ",\"name\":\"Ann\"}}";
        Comment2Activity screen = route("{\"page\":\"comment_reply\",\"data\":{\"id\":77,\"kind\":\"video\",\"comment\":" + comment + "}}",
                Comment2Activity.class);
        ((EditText) screen.findViewById(R.id.comment)).setText("同意");
        screen.findViewById(R.id.send).performClick();
        until(screen::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(id(author)), server.lastCall("v4/video/77/comment").param("reply_user_id"));

        ReplyDetailActivity detail = route("{\"page\":\"comment_detail\",\"data\":{\"id\":77,\"kind\":\"video\",\"comment\":" + comment + "}}",
                ReplyDetailActivity.class);
        until(() -> shows(detail, "同意"));
        assertTrue(server.lastCall("comment/" + top.getId() + "/replies") != null);
    }

    @Test
    public void anUnsentReplyIsKeptForNextTimeAndABlankOneIsNotSent() throws Exception {
        login("13800008043");
        String open = "{\"page\":\"comment_reply\",\"data\":{\"id\":78,\"kind\":\"video\","
                + "\"comment\":{\"union_id\":\"c9\",\"content\":\"好看\",\"user\":{\"id\":5,\"name\":\"Ann\"}}}}";
        Comment2Activity first = route(open, Comment2Activity.class);
        ((EditText) first.findViewById(R.id.comment)).setText("还没写完");
        first.onBackPressed();

        Comment2Activity again = route(open, Comment2Activity.class);
        EditText field = again.findViewById(R.id.comment);
        assertEquals("还没写完", field.getText().toString());
        field.setText("  ");
        again.findViewById(R.id.send).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(again.getString(R.string.comment_null), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCall("v4/video/78/comment"));
    }
}
