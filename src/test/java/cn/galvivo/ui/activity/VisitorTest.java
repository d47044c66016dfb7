package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.id;
import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.text;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;

import android.view.View;

import cn.galvivo.R;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 15: who visited me. A visit to my profile shows in my visitor list (route `my_visitor`);
 * without VIP the list sits under the guide that asks for it.
 */
@RunWith(StubServerRunner.class)
public class VisitorTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aVisitToMyProfileShowsInMyVisitorsBehindTheVipGuide() throws Exception {
        JsonObject me = login("13800008011");
        JsonObject visitor = login("13800008012");
        visitor.addProperty("name", "Mei");
        route("{\"page\":\"user\",\"data\":{\"id\":" + id(me) + "}}", NewUserDetailFontActivity.class);
        until(() -> server.lastCall("v1/user/" + id(me) + "/visit_by") != null);

        login("13800008011");
        VisitorActivity screen = route("{\"page\":\"my_visitor\"}", VisitorActivity.class);
        until(() -> shows(screen, "Mei"));
        assertEquals("1", text(screen, R.id.tv_today_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_guide_user).getVisibility());
        assertEquals("过去1个人来看过你", text(screen, R.id.tv_intro));
    }
}
