package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.id;
import static cn.galvivo.ui.activity.ActivitySupport.layout;
import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.text;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import cn.galvivo.R;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 15: who visited me. A visit to my profile counts in my visitor list (route `my_visitor`);
 * the visitors themselves are for VIPs: without VIP the screen asks for VIP instead.
 */
@RunWith(StubServerRunner.class)
public class VisitorTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aVisitToMyProfileCountsButOnlyAVipSeesTheVisitor() throws Exception {
        JsonObject me = login("13800008011");
        JsonObject visitor = login("13800008012");
        visitor.addProperty("name", "Mei");
        route("{\"page\":\"user\",\"data\":{\"id\":" + id(me) + "}}", NewUserDetailFontActivity.class);
        until(() -> server.lastCall("v1/user/" + id(me) + "/visit_by") != null);

        login("13800008011");
        VisitorActivity screen = route("{\"page\":\"my_visitor\"}", VisitorActivity.class);
        // the prompt to buy VIP instead of the visitors
        until(() -> {
            layout(screen);
            return screen.findViewById(R.id.tv_active_vip) != null && screen.findViewById(R.id.tv_active_vip).isShown();
        });
        assertFalse(shows(screen, "Mei"));

        me.addProperty("vip", "1");
        VisitorActivity asVip = route("{\"page\":\"my_visitor\"}", VisitorActivity.class);
        until(() -> shows(asVip, "Mei"));
        assertEquals("1", text(asVip, R.id.tv_today_total));
        assertEquals(View.GONE, asVip.findViewById(R.id.rl_guide_user).getVisibility());
    }
}
