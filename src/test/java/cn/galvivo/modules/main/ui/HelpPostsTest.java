package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.FAQActivity;
import cn.galvivo.modules.main.ui.activity.HelpDetailActivity;
import cn.galvivo.modules.main.ui.activity.HelpListActivity;
import cn.galvivo.modules.main.ui.activity.HelpPublishActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.HelpActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.XBaseView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Asking in the help community (route help_list), reading a post (help_post_detail) and
 * answering it; sending feedback (route qa) and reading the answers to it.
 */
@RunWith(StubServerRunner.class)
public class HelpPostsTest {
    private final StubServer server = StubServer.get();

    private HelpPublishActivity publisher() {
        return Robolectric.buildActivity(HelpPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpPublishActivity.class)).setup().get();
    }

    @Test
    public void aPostIsPublishedListedAndAnswered() {
        JsonObject me = login("13800005801");
        HelpPublishActivity publish = publisher();
        ((EditText) publish.findViewById(R.id.edit_title)).setText("视频怎么加音乐？");
        ((EditText) publish.findViewById(R.id.edit_content)).setText("做相册时找不到音乐按钮");
        publish.findViewById(R.id.topBarRightBtn).performClick();
        until(publish::isFinishing);
        assertEquals("视频怎么加音乐？", server.lastCall("postbar/post/create").param("title"));
        until(() -> "帖子已发布".equals(ShadowToast.getTextOfLatestToast()));

        HelpListActivity list = Robolectric.buildActivity(HelpListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpListActivity.class)).setup().get();
        RecyclerView rows = ((XBaseView<?, ?>) list.findViewById(R.id.x_base_view)).getRecyclerView();
        until(() -> {
            layout(list);
            return rows.getChildCount() >= 1 && rows.getChildAt(0).findViewById(R.id.tv_title) != null;
        });
        assertEquals("视频怎么加音乐？", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        rows.getChildAt(0).performClick();

        HelpDetailActivity detail = next(list, HelpDetailActivity.class);
        // The screen's clicks do nothing until the post's details have come: a cancelled box hides then.
        until(() -> {
            detail.findViewById(R.id.tv_reply_cancel).performClick();
            return detail.findViewById(R.id.reply_box).getVisibility() != View.VISIBLE;
        });
        detail.findViewById(R.id.tv_publish_reply).performClick();
        ((EditText) detail.findViewById(R.id.edit_text)).setText("在音乐页里选");
        detail.findViewById(R.id.tv_reply_done).performClick();

        until(() -> server.lastCall("postbar/replie/" + firstPostId() + "/create") != null,
                () -> "the reply box is " + detail.findViewById(R.id.reply_box).getVisibility() + ", requests: " + server.allCalls());
        RecyclerView replies = detail.findViewById(R.id.recycler_comment);
        until(() -> {
            layout(detail);
            for (int i = 0; i < replies.getChildCount(); i++) {
                TextView floor = replies.getChildAt(i).findViewById(R.id.tv_floor);
                if (floor != null && "1楼".contentEquals(floor.getText())) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(String.valueOf(me.get("id").getAsInt()), server.store().<JsonObject>list("help_posts").get(0)
                .getAsJsonArray("replies").get(0).getAsJsonObject().get("user_id").getAsString());
    }

    @Test
    public void aPostNeedsATitleAndContent() {
        login("13800005802");
        HelpPublishActivity publish = publisher();
        ((EditText) publish.findViewById(R.id.edit_title)).setText("只有标题");

        assertFalse(publish.findViewById(R.id.topBarRightBtn).isEnabled());
        ((EditText) publish.findViewById(R.id.edit_content)).setText("还有内容");
        assertTrue(publish.findViewById(R.id.topBarRightBtn).isEnabled());
    }

    @Test
    public void theFaqListsTheQuestionsTheServerHolds() {
        for (String name : new String[]{"怎么开直播", "怎么提现"}) {
            JsonObject question = new JsonObject();
            question.addProperty("name", name);
            question.addProperty("url", server.baseUrl() + "faq/" + name);
            question.addProperty("frequent", name.endsWith("提现"));
            server.store().<JsonObject>list("help_questions").add(question);
        }
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FAQActivity.class)).setup().get();
        ListView all = faq.findViewById(R.id.questions_list);
        until(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2);
        assertEquals(1, ((ListView) faq.findViewById(R.id.frequently_list)).getAdapter().getCount());
    }

    @Test
    public void feedbackIsSentAndShownWithTheServiceAnswer() throws Exception {
        JsonObject me = login("13800005803");
        JsonObject service = server.store().newUser("客服小美", null);
        JsonObject answer = new JsonObject();
        answer.add("user_id", service.get("id"));
        answer.add("to_user_id", me.get("id"));
        answer.addProperty("content", "有问题请留言");
        server.store().<JsonObject>list("feedbacks").add(answer);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"qa\",\"data\":{}}"), false);
        HelpActivity help = next(from, HelpActivity.class);
        until(() -> {
            layout(help);
            return texts(help.getWindow().getDecorView()).contains("有问题请留言");
        });
        ((EditText) help.findViewById(R.id.comment)).setText("相册导出失败");
        help.findViewById(R.id.iv_send).performClick();

        until(() -> {
            layout(help);
            return texts(help.getWindow().getDecorView()).contains("相册导出失败");
        });
        assertEquals("相册导出失败", server.lastCall("help/feedback").param("content"));
        assertTrue(texts(help.getWindow().getDecorView()).contains("客服小美"));
    }

    private String firstPostId() {
        return server.store().<JsonObject>list("help_posts").get(0).get("id").getAsString();
    }
}
