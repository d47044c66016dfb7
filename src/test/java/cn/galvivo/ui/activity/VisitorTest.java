package cn.galvivo.ui.activity;

import static cn.galvivo.modules.im.ImSupport.apiAs;
import static cn.galvivo.ui.activity.ActivitySupport.id;
import static cn.galvivo.ui.activity.ActivitySupport.layout;
import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.text;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.galvivo.R;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Who visited me. A visit to my profile counts in my visitor list (route `my_visitor`);
 * the server answers the visitors to everyone and asks a non-VIP to buy VIP (buy_vip 1): the
 * screen then covers them with the guide and its VIP button.
 */
@RunWith(StubServerRunner.class)
public class VisitorTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aNonVipSeesTheCountsAndTheGuideAndAVipSeesTheVisitors() throws Exception {
        JsonObject me = login("13800008011");
        JsonObject visitor = login("13800008012");
        visitor.addProperty("name", "Mei");
        route("{\"page\":\"user\",\"data\":{\"id\":" + id(me) + "}}", NewUserDetailFontActivity.class);
        until(() -> server.lastCall("v1/user/" + id(me) + "/visit_by") != null);
        // another visitor, from her own phone
        apiAs(server.store().newUser("Lan", null), "GET", "v1/user/" + id(me) + "/visit_by", null);

        login("13800008011");
        VisitorActivity screen = route("{\"page\":\"my_visitor\"}", VisitorActivity.class);
        until(() -> {
            layout(screen);
            return screen.findViewById(R.id.rl_guide_user).isShown();
        });
        assertEquals("2", text(screen, R.id.tv_today_total));
        assertEquals("2", text(screen, R.id.tv_today_count));
        assertEquals("过去2个人来看过你", text(screen, R.id.tv_intro));
        assertTrue(screen.findViewById(R.id.tv_limit_visitor_active_vip).isShown());

        me.addProperty("vip", "1");
        VisitorActivity asVip = route("{\"page\":\"my_visitor\"}", VisitorActivity.class);
        until(() -> shows(asVip, "Mei") && shows(asVip, "Lan"));
        assertEquals(View.GONE, asVip.findViewById(R.id.rl_guide_user).getVisibility());
        // the list ends with the load-more row's words
        assertTrue(shows(asVip, "没有更多了"));
    }
}
