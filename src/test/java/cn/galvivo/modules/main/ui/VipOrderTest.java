package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.payForTests;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.activity.VipOrderActivity;
import cn.galvivo.modules.main.ui.activity.VipOrderCompleteActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.wxapi.WXPayEntryActivity;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying super VIP on the order screen (route order_detail), by Alipay or with coins, what
 * an unpaid order leaves, WeChat Pay's answer coming back through WXPayEntryActivity, and the
 * VIP center's tabs after the system recreates it.
 */
@RunWith(StubServerRunner.class)
public class VipOrderTest {
    private final StubServer server = StubServer.get();

    @After
    public void payNothing() {
        payForTests(false);
    }

    private ActivityController<VipOrderActivity> controller;

    private VipOrderActivity openOrder() {
        JsonObject goods = new JsonObject();
        goods.addProperty("goods_id", "svip30");
        goods.addProperty("buy_vip", 3);
        goods.addProperty("name", "超级会员");
        goods.addProperty("time", "1个月");
        goods.addProperty("days", 30);
        goods.addProperty("pay_price", "30");
        server.store().<JsonObject>list("vip_goods").add(goods);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipOrderActivity.class)
                .putExtra("buy_vip", 3).putExtra("place", "vip_center");
        controller = Robolectric.buildActivity(VipOrderActivity.class, intent).setup();
        VipOrderActivity order = controller.get();
        RecyclerView times = order.findViewById(R.id.time_recycler);
        until(() -> {
            layout(order);
            return times.getChildCount() == 1;
        });
        assertEquals("1个月", ((TextView) order.findViewById(R.id.tv_time_right)).getText().toString());
        return order;
    }

    @Test
    public void aPaidOrderMakesTheUserSuperVip() {
        JsonObject me = login("13800006301");
        VipOrderActivity order = openOrder();
        assertEquals("应付金额：30.00元", ((TextView) order.findViewById(R.id.pay_bottom_info)).getText().toString());
        order.findViewById(R.id.tv_zfb_pay).performClick();
        payForTests(true);

        order.findViewById(R.id.done).performClick();

        VipOrderCompleteActivity complete = next(order, VipOrderCompleteActivity.class);
        TextView vipName = complete.findViewById(R.id.tv_vip_name);
        until(() -> vipName.getText().toString().startsWith("超级会员"));
        assertEquals("3", me.get("vip").getAsString());
        assertEquals("3", ServerApi.getCurrentUser().getVip());
        assertEquals("30.00元", ((TextView) complete.findViewById(R.id.tv_vip_price)).getText().toString());
    }

    @Test
    public void coinsThatCoverThePricePayWithoutAlipay() {
        JsonObject me = login("13800006302");
        me.addProperty("cai_coin", 500);
        VipOrderActivity order = openOrder();
        View deduct = order.findViewById(R.id.check_deduct);
        assertEquals(View.VISIBLE, deduct.getVisibility());
        View box = deduct.findViewById(R.id.box);
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.GONE, order.findViewById(R.id.tv_wx_pay).getVisibility());

        order.findViewById(R.id.done).performClick();

        next(order, VipOrderCompleteActivity.class);
        assertEquals("cai_shi", server.lastCall("pay/place_order").param("way"));
        assertEquals(200, me.get("cai_coin").getAsInt());
        assertEquals("3", me.get("vip").getAsString());
    }

    @Test
    public void anUnpaidOrderLeavesTheUserWithoutVip() {
        JsonObject me = login("13800006303");
        VipOrderActivity order = openOrder();
        order.findViewById(R.id.tv_zfb_pay).performClick();

        order.findViewById(R.id.done).performClick();

        until(() -> order.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.lastCall("v2/pay/create_order"));
        assertEquals("0", me.get("vip").getAsString());
        assertFalse(order.isFinishing());
    }

    @Test
    public void theVipCenterKeepsItsTabWhenTheSystemRecreatesIt() {
        JsonObject tab = new JsonObject();
        tab.addProperty("text", "超级会员");
        JsonObject button = new JsonObject();
        button.addProperty("text", "开通超级会员");
        button.addProperty("buy_vip", 3);
        tab.add("vip_top_button", button);
        tab.add("vip_bottom_button", button);
        tab.add("privileges", new com.google.gson.JsonArray());
        server.store().<JsonObject>list("vip_tabs").add(tab);
        ActivityController<VipCenterActivity> center = Robolectric.buildActivity(VipCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VipCenterActivity.class).putExtra("place", "mine")).setup();
        until(() -> {
            layout(center.get());
            return center.get().findViewById(R.id.done) != null;
        });

        center.recreate();

        TextView done = center.get().findViewById(R.id.done);
        assertEquals("开通超级会员", done.getText().toString());
    }

    @Test
    public void weChatsAnswerReachesTheOrderScreenWhenItComesBack() {
        login("13800006304");
        VipOrderActivity order = openOrder();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;

        entry.onResp(resp);
        controller.pause().resume();

        assertTrue(entry.isFinishing());
        assertEquals("已取消支付", toast());
        assertFalse(order.isFinishing());
    }
}
