package cn.galvivo.modules.story;

import static cn.galvivo.modules.album_new.Screens.home;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.ImSupport;
import cn.galvivo.modules.story.ui.activity.StoryIndexActivity;
import cn.galvivo.modules.story.ui.activity.VideoCommentDialogActivity;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivityNew;
import cn.galvivo.modules.story.ui.fragment.StoryRecommendFragment;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.MyFileManagerActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.andview.refreshview.XRefreshView;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A story video opened from the feed (a "video" route of race "story") plays on the story
 * page with its topic and description; the viewer likes it and comments on it, newest first.
 * On the detail page, a folder picked for the owner's photo export brings up the export dialog.
 */
@RunWith(StubServerRunner.class)
public class WatchStoryTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aStoryFromTheFeedShowsItsTopicAndTakesALike() throws Exception {
        JsonObject author = login("13900000190");
        JsonObject video = story(author);
        int id = video.get("id").getAsInt();
        login("13900000191");

        VideoDetailActivityNew page = open(id);
        assertEquals("花开了", ((TextView) page.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(author.get("name").getAsString(), ((TextView) page.findViewById(R.id.user_name)).getText().toString());
        assertNotNull(server.lastCall("video/" + id + "/detail"));

        page.findViewById(R.id.like_box).performClick();
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_like_count)).getText().toString());
        until(() -> server.lastCall("video/" + id + "/like") != null);
        Call like = server.lastCall("video/" + id + "/like");
        assertEquals("1", like.param("liked"));
        assertEquals(1, video.get("like_count").getAsInt());
    }

    @Test
    public void aStorysNewestCommentShowsAboveTheEarlierOne() throws Exception {
        int id = story(login("13900000192")).get("id").getAsInt();
        login("13900000193");
        VideoDetailActivityNew page = open(id);
        page.findViewById(R.id.comment_box).performClick();
        VideoCommentDialogActivity comments = next(page, VideoCommentDialogActivity.class);
        RecyclerView list = comments.findViewById(R.id.recycler_view);

        for (String text : new String[]{"加油！", "我也来挑战"}) {
            comments.findViewById(R.id.tv_comment).performClick();
            ((EditText) comments.findViewById(R.id.edit_text)).setText(text);
            comments.findViewById(R.id.tv_send).performClick();
            until(comments, () -> list.getChildCount() > 0 && text.equals(reply(list, 0)));
        }
        assertEquals(2, list.getChildCount());
        assertEquals("加油！", reply(list, 1));
        // the list shows each comment; the server's success says nothing to toast
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aReplyShowsUnderAStoryCommentThatCameWithoutReplies() throws Exception {
        int id = story(login("13900000197")).get("id").getAsInt();
        JsonObject me = login("13900000198");
        ImSupport.apiAs(me, "POST", "v4/video/" + id + "/comment", "{\"content\":\"加油！\"}");
        // a comment nobody has answered yet may come without its replies list
        JsonObject tree = ImSupport.apiAs(me, "GET", "v5/video/" + id + "/comment/tree", null).getAsJsonObject("data");
        tree.getAsJsonObject("all_replies").getAsJsonArray("replies").get(0).getAsJsonObject().remove("replies");
        server.route("GET", "v5/video/" + id + "/comment/tree", call -> tree);
        VideoDetailActivityNew page = open(id);
        page.findViewById(R.id.comment_box).performClick();
        VideoCommentDialogActivity comments = next(page, VideoCommentDialogActivity.class);
        RecyclerView list = comments.findViewById(R.id.recycler_view);
        until(comments, () -> list.getChildCount() > 0);

        list.getChildAt(0).findViewById(R.id.tv_reply).performClick();
        ((EditText) comments.findViewById(R.id.edit_text)).setText("同意");
        comments.findViewById(R.id.tv_send).performClick();
        until(comments, () -> ImSupport.rowText(list, 0).contains("同意"));
    }

    @Test
    public void tappingShootBeforeTheStoryHasLoadedDoesNothing() throws Exception {
        int id = story(login("13900000194")).get("id").getAsInt();
        server.route("GET", "video/{video_id}/detail", call -> Reply.HANG_UP);
        Activity feed = home();
        UnifyJumpHandler.INS.jump(feed, new JSONObject("{\"page\":\"video\",\"data\":{\"id\":" + id
                + ",\"race\":\"story\",\"place\":\"feed\"}}"), false);
        VideoDetailActivityNew page = next(feed, VideoDetailActivityNew.class);

        page.findViewById(R.id.img_shoot).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void theRecommendationsCanBePulledAgainAfterAnEmptyAnswer() throws Exception {
        login("13900000195");
        Activity feed = home();
        UnifyJumpHandler.INS.jump(feed, new JSONObject("{\"page\":\"story\",\"data\":{}}"), false);
        StoryIndexActivity index = next(feed, StoryIndexActivity.class);
        until(index, () -> server.calls("story/recommend").size() == 1);

        XRefreshView refresh = null;
        for (Fragment fragment : index.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StoryRecommendFragment) refresh = fragment.getView().findViewById(R.id.refresh_view);
        }
        XRefreshView pull = refresh;
        // once the empty first page has come back, a new pull asks again
        until(index, () -> {
            pull.startRefresh();
            return server.calls("story/recommend").size() == 2;
        });
    }

    @Test
    public void aFolderPickedOnTheOwnersDetailPageBringsUpItsPhotoExportDialog() throws Exception {
        int id = story(login("13900000196")).get("id").getAsInt();
        VideoDetailActivity page = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(home(), VideoDetailActivity.class).putExtra("id", id)).setup().visible().get();
        until(page, () -> page.findViewById(R.id.tv_topic) != null
                && "春天".equals(((TextView) page.findViewById(R.id.tv_topic)).getText().toString()));

        // the folder picker, as the export dialog's own button opens it, answers with a folder
        Intent picker = new Intent(page, MyFileManagerActivity.class);
        page.startActivityForResult(picker, 1616);
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/Photos"));
        AlertDialog export = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(export.isShowing());
        assertEquals("/sdcard/Photos/", ((TextView) export.findViewById(R.id.export_path)).getText().toString());
    }

    /** A story by the author, with its video on the server. */
    private JsonObject story(JsonObject author) {
        JsonObject video = new JsonObject();
        int id = server.store().newId();
        video.addProperty("id", id);
        video.add("user_id", author.get("id"));
        video.addProperty("name", "#春天#花开了");
        video.addProperty("race", "story");
        video.addProperty("mp4_url", server.baseUrl() + "cdn/story/" + id + ".mp4");
        video.addProperty("like_count", 0);
        server.store().files.put("story/" + id + ".mp4", new byte[]{0, 0, 0, 24});
        server.store().<JsonObject>list("videos").add(video);
        return video;
    }

    /** The story opened from the feed, once its detail has loaded. */
    private static VideoDetailActivityNew open(int id) throws Exception {
        Activity feed = home();
        UnifyJumpHandler.INS.jump(feed, new JSONObject("{\"page\":\"video\",\"data\":{\"id\":" + id
                + ",\"race\":\"story\",\"place\":\"feed\"}}"), false);
        VideoDetailActivityNew page = next(feed, VideoDetailActivityNew.class);
        until(() -> "春天".equals(((TextView) page.findViewById(R.id.tv_topic)).getText().toString()));
        return page;
    }

    private static String reply(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_reply_title)).getText().toString();
    }
}
