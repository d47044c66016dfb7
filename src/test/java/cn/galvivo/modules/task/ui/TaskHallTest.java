package cn.galvivo.modules.task.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.task.ui.activity.TaskActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The daily task hall with its week of sign-ins and make-up sign-ins.
 */
@RunWith(StubServerRunner.class)
public class TaskHallTest {
    private final StubServer server = StubServer.get();

    private TaskActivity openHall(JsonObject me) {
        // an account older than the new-user week sees the daily tasks alone
        me.addProperty("created_at", LocalDate.now().minusDays(30).toString());
        return Robolectric.buildActivity(TaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)).setup().get();
    }

    @Test
    public void signingInEarnsCouponsAndMarksToday() {
        JsonObject me = login("13800001001");
        JsonObject task = new JsonObject();
        task.addProperty("id", "t1");
        task.addProperty("name", "分享一个作品");
        task.addProperty("text", "去分享");
        task.addProperty("food_coupon", 20);
        server.store().<JsonObject>list("daily_tasks").add(task);
        TaskActivity activity = openHall(me);

        until(() -> activity.findViewById(R.id.tv_sign_in) != null
                && activity.findViewById(R.id.tv_sign_in).isShown());
        TextView signIn = activity.findViewById(R.id.tv_sign_in);
        assertEquals("签到", signIn.getText().toString());
        assertTrue(signIn.isEnabled());
        RecyclerView tasks = activity.findViewById(R.id.recycler_view);
        until(() -> {
            layout(activity);
            return tasks.getChildCount() == 2;
        });
        assertEquals("分享一个作品", ((TextView) tasks.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("去分享", ((TextView) tasks.getChildAt(1).findViewById(R.id.tv_go)).getText().toString());
        signIn.performClick();

        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue_days) != null);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("粮票+10", ((TextView) result.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(10, me.get("food_coupon").getAsInt());
        result.findViewById(R.id.img_close).performClick();

        until(() -> "已签到".contentEquals(signIn.getText()));
        assertFalse(signIn.isEnabled());
        LinearLayout dateBox = activity.findViewById(R.id.date_box);
        TextView coupons = ((View) dateBox.getParent()).findViewById(R.id.tv_title);
        assertEquals("当前拥有粮票数10", coupons.getText().toString());
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        View todayItem = dateBox.getChildAt(today);
        assertEquals("今天", ((TextView) todayItem.findViewById(R.id.tv_weekday)).getText().toString());
        assertEquals("+10", ((TextView) todayItem.findViewById(R.id.tv_bottom)).getText().toString());
    }

    @Test
    public void aMissedDayOfTheWeekCanBeSignedLater() {
        // a Wednesday: Monday and Tuesday are past
        server.store().<LocalDate>list("wallet.today").add(LocalDate.of(2024, 5, 15));
        JsonObject me = login("13800001002");
        me.addProperty("created_at", "2024-04-01");
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)).setup().get();
        until(() -> activity.findViewById(R.id.date_box) != null && activity.findViewById(R.id.date_box).isShown());
        LinearLayout dateBox = activity.findViewById(R.id.date_box);
        TextView monday = dateBox.getChildAt(0).findViewById(R.id.tv_bottom);
        assertEquals("补签", monday.getText().toString());
        assertEquals(View.INVISIBLE, dateBox.getChildAt(4).findViewById(R.id.tv_bottom).getVisibility());

        monday.performClick();

        until(() -> "+5".contentEquals(monday.getText()));
        assertEquals("补签成功，粮票+5", toast());
        assertEquals("0", server.lastCall("v3/tasks/sign/fix").param("d"));
        assertEquals(5, me.get("food_coupon").getAsInt());
        assertEquals("签到", ((TextView) activity.findViewById(R.id.tv_sign_in)).getText().toString());
    }
}
