package cn.galvivo.modules.im;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.im.presenter.QuizJoinHelper;
import cn.galvivo.modules.im.ui.activity.QuizActivity;
import cn.galvivo.modules.im.ui.views.QuizShareDialog;
import cn.galvivo.modules.main.ui.views.QuizShareView;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.ImageUtil;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * A quiz joined the way the "quiz_answer" route joins it (QuizJoinHelper): the quiz screen
 * with its question, an answer typed into the quiz chat, the result card, the group told who got
 * it right, and the host ending the quiz; no card for an answer whose screen was left.
 */
@RunWith(StubServerRunner.class)
public class QuizTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ImCloud.reset();
        ActManager.setFromStart(true);
        JsonObject quiz = new JsonObject();
        quiz.addProperty("id", "88");
        quiz.addProperty("content", "这张照片拍于哪座城市？");
        quiz.addProperty("answer", "杭州");
        quiz.addProperty("end_time", "今晚20:00截止");
        server.store().list("quizzes").add(quiz);
    }

    @After
    public void tearDown() {
        ImSupport.closeAll();
    }

    @Test
    public void theRightAnswerGetsARankingAndTheEndOfTheQuizShows() {
        JsonObject me = login("13900001331");
        new QuizJoinHelper(ImSupport.host()).joinQuiz("88", false);
        until(ImSupport::startedAny);
        QuizActivity quiz = openStarted(QuizActivity.class).get();
        settle();
        assertEquals("这张照片拍于哪座城市？", ((TextView) quiz.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("输入答案参与竞猜", ((TextView) quiz.findViewById(R.id.tv_join)).getText().toString());

        EditText input = quiz.findViewById(R.id.et_input);
        input.setText("杭州");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        until(() -> server.lastCall("v2/quiz/answer/88") != null);
        settle();
        assertEquals("杭州", server.lastCall("v2/quiz/answer/88").param("answer"));
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        assertEquals("回答正确", ((TextView) card.findViewById(R.id.tv_motto)).getText().toString());
        assertEquals("1", ((TextView) card.findViewById(R.id.tv_rank)).getText().toString());
        RecyclerView messages = quiz.findViewById(R.id.rcv_message_list);
        until(() -> ImSupport.rowText(messages, messages.getAdapter().getItemCount() - 1).contains("第1个答对"));

        ImSupport.apiAs(me, "POST", "__stub/quiz/88/end", "{}");
        until(() -> "查看本期竞猜排行榜".equals(((TextView) quiz.findViewById(R.id.tv_join)).getText().toString()));
        assertTrue(ImSupport.rowText(messages, messages.getAdapter().getItemCount() - 1).contains("杭州"));
    }

    @Test
    public void noCardComesUpForAnAnswerWhoseScreenWasLeft() {
        login("13900001333");
        new QuizJoinHelper(ImSupport.host()).joinQuiz("88", false);
        until(ImSupport::startedAny);
        ActivityController<QuizActivity> screen = openStarted(QuizActivity.class);
        settle();
        EditText input = screen.get().findViewById(R.id.et_input);
        input.setText("杭州");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.pause().stop().destroy();
        until(() -> server.lastCall("v2/quiz/answer/88") != null);
        settle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof QuizShareDialog);
    }

    @Test
    public void theSharedPictureOfTheCardIsLaidOutAtItsWholeWidth() {
        QuizShareView card = new QuizShareView(app);
        ImageUtil.INS.createBitmap(card, 1000, 800);
        View content = card.getChildAt(0);
        assertEquals(1000 - content.getPaddingLeft() - content.getPaddingRight(),
                card.findViewById(R.id.single_box).getWidth());
    }

    @Test
    public void aSecondAnswerAndAnEndedQuizAreRefused() {
        JsonObject me = login("13900001332");
        assertEquals(200, ImSupport.apiAs(me, "POST", "v2/quiz/answer/88", "{\"answer\":\"上海\"}").get("state").getAsInt());
        JsonObject again = ImSupport.apiAs(me, "POST", "v2/quiz/answer/88", "{\"answer\":\"杭州\"}");
        assertEquals(400, again.get("state").getAsInt());
        assertEquals("你已经答过了", again.get("msg").getAsString());

        ImSupport.apiAs(me, "POST", "__stub/quiz/88/end", "{}");
        JsonObject joined = ImSupport.apiAs(me, "GET", "v1/quiz/join/88", null).getAsJsonObject("data");
        assertTrue(joined.get("quiz_end").getAsBoolean());
        new QuizJoinHelper(ImSupport.host()).joinQuiz("88", false);
        until(ImSupport::startedAny);
        assertFalse(QuizActivity.class.getName().equals(
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName()));
    }
}
