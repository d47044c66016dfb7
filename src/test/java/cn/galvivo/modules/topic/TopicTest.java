package cn.galvivo.modules.topic;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.bean.eventbus.AddPhotoDoneEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.im.ImSupport;
import cn.galvivo.modules.main.model.bean.PhotoMultiSelectInstance;
import cn.galvivo.modules.topic.activity.ShowContentDialogActivity;
import cn.galvivo.modules.topic.activity.TopicDetailActivity;
import cn.galvivo.modules.topic.activity.TopicPublishActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A topic post published the way the "help_publish" route opens the screen (a title, a
 * text, two photos, in a topic), the success page leading to the post ("topic_content_detail"),
 * and a comment on it; a post without a bound phone is refused.
 */
@RunWith(StubServerRunner.class)
public class TopicTest {
    private final StubServer server = StubServer.get();

    @Before
    public void setUp() {
        ActManager.setFromStart(true);
        server.store().list("topics").add(JsonParser.parseString(
                "{\"id\":7,\"name\":\"晒晒我的镜头\",\"description\":\"分享你的作品\",\"topic_type\":0}"));
    }

    @After
    public void tearDown() {
        ImSupport.closeAll();
    }

    @Test
    public void aPostWithPhotosInATopicIsPublishedShownAndCommented() throws Exception {
        login("13900001371");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TopicPublishActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("topic_id", 7);
        open.putExtras(extras);
        ImSupport.host().startActivity(open);
        TopicPublishActivity publish = openStarted(TopicPublishActivity.class).get();
        until(() -> "晒晒我的镜头".equals(((TextView) publish.findViewById(R.id.tv_choose_topic)).getText().toString()));

        ((TextView) publish.findViewById(R.id.edit_title)).setText("西湖晨雾");
        ((TextView) publish.findViewById(R.id.edit_content)).setText("早上六点的断桥");
        PhotoMultiSelectInstance.INSTANCE.selectMediaList.clear();
        PhotoMultiSelectInstance.INSTANCE.selectMediaList.add(photo("a.jpg"));
        PhotoMultiSelectInstance.INSTANCE.selectMediaList.add(photo("b.jpg"));
        EventBus.getDefault().post(new AddPhotoDoneEvent(""));
        publish.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(() -> server.lastCall("content/publish") != null);
        settle();

        JsonObject posted = server.lastCall("content/publish").jsonObject();
        assertEquals("西湖晨雾", posted.get("title").getAsString());
        assertEquals("7", posted.get("topic_id").getAsString());
        JsonArray photos = posted.getAsJsonArray("photos");
        assertEquals(2, photos.size());
        assertTrue(server.store().files.containsKey(photos.get(0).getAsString()));

        ShowContentDialogActivity done = openStarted(ShowContentDialogActivity.class).get();
        assertEquals("发布成功", ((TextView) done.findViewById(R.id.tv_content_show)).getText().toString());
        done.findViewById(R.id.rl_show_now).performClick();
        TopicDetailActivity detail = openStarted(TopicDetailActivity.class).get();
        until(() -> server.lastCall("content/" + detail.getIntent().getStringExtra("content_id") + "/detail") != null);
        settle();
        RecyclerView comments = detail.findViewById(R.id.rlv_comment);
        assertTrue(ImSupport.rowText(comments, 0).contains("西湖晨雾"));
        assertTrue(ImSupport.rowText(comments, 0).contains("早上六点的断桥"));

        ((TextView) detail.findViewById(R.id.edit_text)).setText("太美了");
        detail.findViewById(R.id.tv_send).performClick();
        until(() -> server.lastCall("v4/content/" + detail.getIntent().getStringExtra("content_id") + "/comment") != null);
        until(() -> ImSupport.rowText(comments, 1).contains("太美了"));
    }

    @Test
    public void sharingAPostThatFailedToLoadDoesNothing() {
        login("13900001373");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        open.putExtra("content_id", "987654");
        ImSupport.host().startActivity(open);
        TopicDetailActivity detail = openStarted(TopicDetailActivity.class).get();
        until(() -> server.lastCall("content/987654/detail") != null);
        settle();

        detail.findViewById(R.id.forward_box).performClick();
        settle();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aReplyToACommentShowsWhenTheListHasNoTopReplies() {
        // the comment list may come without its top_replies section
        replyShowsUnderTheComment("13900001374", tree -> tree.remove("top_replies"));
    }

    @Test
    public void aReplyToACommentShowsWhenTheCommentComesWithoutReplies() {
        // a comment nobody has answered yet may come without its replies list
        replyShowsUnderTheComment("13900001375", tree -> tree.getAsJsonObject("all_replies").getAsJsonArray("replies")
                .get(0).getAsJsonObject().remove("replies"));
    }

    /** A reply to the post's one comment, with the comment list as trim leaves it, shows in the comment's row. */
    private void replyShowsUnderTheComment(String phone, Consumer<JsonObject> trim) {
        JsonObject me = login(phone);
        String id = ImSupport.apiAs(me, "POST", "content/publish", "{\"title\":\"t\",\"desc\":\"d\",\"photos\":[]}")
                .getAsJsonObject("data").getAsJsonObject("success_route").getAsJsonObject("data").get("content_id").getAsString();
        ImSupport.apiAs(me, "POST", "v4/content/" + id + "/comment", "{\"content\":\"太美了\"}");
        JsonObject tree = ImSupport.apiAs(me, "GET", "v5/content/" + id + "/comment/tree", null).getAsJsonObject("data");
        trim.accept(tree);
        server.route("GET", "v5/content/" + id + "/comment/tree", call -> tree);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        open.putExtra("content_id", id);
        ImSupport.host().startActivity(open);
        TopicDetailActivity detail = openStarted(TopicDetailActivity.class).get();
        RecyclerView comments = detail.findViewById(R.id.rlv_comment);
        until(() -> ImSupport.rowText(comments, 1).contains("太美了"));

        ImSupport.row(comments, 1).itemView.findViewById(R.id.tv_reply).performClick();
        ((TextView) detail.findViewById(R.id.edit_text)).setText("同意");
        detail.findViewById(R.id.tv_send).performClick();
        until(() -> server.lastCall("v4/content/" + id + "/comment") != null
                && "同意".equals(server.lastCall("v4/content/" + id + "/comment").param("content")));
        until(() -> ImSupport.rowText(comments, 1).contains("同意"));
    }

    @Test
    public void aPostNeedsABoundPhoneATitleAndAtMostNinePhotos() {
        JsonObject noPhone = server.store().newUser("微信用户", null);
        assertEquals(401110, ImSupport.apiAs(noPhone, "POST", "content/publish",
                "{\"title\":\"t\",\"desc\":\"d\",\"photos\":[]}").get("state").getAsInt());
        JsonObject me = login("13900001372");
        assertEquals(400, ImSupport.apiAs(me, "POST", "content/publish",
                "{\"title\":\"\",\"desc\":\"d\",\"photos\":[]}").get("state").getAsInt());
        StringBuilder ten = new StringBuilder("[");
        for (int i = 0; i < 10; i++) ten.append(i == 0 ? "" : ",").append("\"photos/x").append(i).append(".jpg\"");
        assertEquals("最多9张图片", ImSupport.apiAs(me, "POST", "content/publish",
                "{\"title\":\"t\",\"desc\":\"d\",\"photos\":" + ten + "]}").get("msg").getAsString());
    }

    private static MediaInfo photo(String name) throws Exception {
        File file = new File(AppConfig.rootDir + "tmp/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        MediaInfo info = new MediaInfo();
        info.imagePath = file.getPath();
        return info;
    }
}
