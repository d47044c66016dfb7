package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.id;
import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import cn.galvivo.R;
import cn.galvivo.modules.im.ui.activity.CommonReportActivity;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.view.v4.XBaseView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Reporting a chat (route `report`): the reason picked in the list is sent with what is
 * reported, and the server's answer is shown; each kind has its own reasons, the first preselected.
 */
@RunWith(StubServerRunner.class)
public class ReportTest {
    private final StubServer server = StubServer.get();

    @Test
    public void thePickedReasonIsSentForTheReportedChat() throws Exception {
        login("13800008061");
        JsonObject other = server.store().newUser("Bad", null);

        CommonReportActivity screen = route("{\"page\":\"report\",\"data\":{\"id\":\"" + id(other) + "\",\"kind\":\"chat\"}}",
                CommonReportActivity.class);
        RecyclerView rows = ((XBaseView<?, ?>) screen.findViewById(R.id.x_base_view)).getRecyclerView();
        rows.getChildAt(1).performClick();
        screen.findViewById(R.id.topBarRightBtn).performClick();

        until(screen::isFinishing);
        Call sent = server.lastCall("report");
        assertEquals("chat", sent.param("kind"));
        assertEquals(String.valueOf(id(other)), sent.param("id"));
        assertEquals("201", sent.param("reason_id"));
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPickTheFirstReasonOfTheKindIsSent() throws Exception {
        login("13800008062");
        CommonReportActivity screen = route("{\"page\":\"report\",\"data\":{\"id\":\"31\",\"kind\":\"post_bar\"}}",
                CommonReportActivity.class);
        screen.findViewById(R.id.topBarRightBtn).performClick();

        until(screen::isFinishing);
        assertEquals("300", server.lastCall("report").param("reason_id"));
    }
}
