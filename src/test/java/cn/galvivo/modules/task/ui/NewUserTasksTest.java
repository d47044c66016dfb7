package cn.galvivo.modules.task.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.dialog.AlipayRecommendDialogActivity;
import cn.galvivo.modules.task.ui.activity.TaskActivity;
import cn.galvivo.modules.task.ui.dialog.SignInResultDialog;
import cn.galvivo.modules.task.ui.fragment.DailyTaskFragment;
import cn.galvivo.modules.task.ui.fragment.NewUserTaskFragment;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The new-user week in the task hall (route new_task), where a task done pays its Alipay
 * red packet into the bonus cash, and the red packet dialog (route task_alipay_dialog).
 */
@RunWith(StubServerRunner.class)
public class NewUserTasksTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aNewUsersSignInCompletesTheFirstDaysTask() throws Exception {
        JsonObject me = login("13800006601");
        JsonObject task = new JsonObject();
        task.addProperty("id", "n1");
        task.addProperty("day", 1);
        task.addProperty("action", "sign_in");
        task.addProperty("title", "完成一次签到");
        task.addProperty("income", "0.5");
        task.addProperty("repeat_times", 1);
        server.store().<JsonObject>list("newbie_tasks").add(task);
        TaskActivity hall = Robolectric.buildActivity(TaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)).setup().get();
        ViewPager pager = hall.findViewById(R.id.view_pager);
        until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        until(() -> {
            layout(hall);
            TextView progress = page(hall, NewUserTaskFragment.class).findViewById(R.id.tv_progress);
            return progress != null && "完成0/1".contentEquals(progress.getText());
        });
        LinearLayout days = page(hall, NewUserTaskFragment.class).findViewById(R.id.date_box);
        assertEquals("今天", ((TextView) ((LinearLayout) days.getChildAt(0)).getChildAt(1)).getText().toString());

        pager.setCurrentItem(1);
        until(() -> {
            layout(hall);
            View signIn = page(hall, DailyTaskFragment.class).findViewById(R.id.tv_sign_in);
            return signIn != null && signIn.isShown() && signIn.isEnabled();
        });
        page(hall, DailyTaskFragment.class).findViewById(R.id.tv_sign_in).performClick();
        dialog(SignInResultDialog.class).dismiss();
        assertEquals(50, me.get("bonus_fen").getAsInt());

        pager.setCurrentItem(0);
        days.getChildAt(0).performClick();
        until(() -> server.calls("tasks/newbie/show").size() == 2);
        RecyclerView rows = page(hall, NewUserTaskFragment.class).findViewById(R.id.recycler_view);
        until(() -> {
            layout(hall);
            TextView progress = rows.findViewById(R.id.tv_progress);
            return progress != null && "完成1/1".contentEquals(progress.getText());
        });
    }

    private static View page(TaskActivity hall, Class<? extends Fragment> type) {
        for (Fragment f : hall.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
        }
        return new View(hall);
    }

    @Test
    public void theRedPacketDialogSendsToAlipayOrItsDownloadPage() throws Exception {
        login("13800006602");
        JSONObject params = new JSONObject().put("title", "恭喜获得红包").put("money", "0.5").put("money_desc", "元");
        AlipayRecommendDialogActivity.start(RuntimeEnvironment.getApplication(), params);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlipayRecommendDialogActivity dialog = Robolectric.buildActivity(AlipayRecommendDialogActivity.class, intent).setup().get();
        assertEquals("0.5元", ((TextView) dialog.findViewById(R.id.bonus_count)).getText().toString());

        dialog.findViewById(R.id.iv_show_alipay).performClick();

        assertEquals("请先安装支付宝后注册领取红包", toast());
        Intent download = shadowOf(dialog).getNextStartedActivity();
        assertTrue(download.getData().toString().startsWith("https://ds.alipay.com"));
    }
}
