package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.payForTests;
import static cn.galvivo.modules.main.ui.MainUiSupport.text;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.DiamondExchangeActivity;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.main.ui.activity.DiamondRechargeActivity;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Recharging diamonds through Alipay or WeChat Pay, and exchanging coins for diamonds.
 */
@RunWith(StubServerRunner.class)
public class RechargeTest {
    private final StubServer server = StubServer.get();

    @After
    public void payNothing() {
        payForTests(false);
    }

    private DiamondRechargeActivity openRecharge() {
        JsonObject goods = new JsonObject();
        goods.addProperty("id", "d60");
        goods.addProperty("name", "60钻石");
        goods.addProperty("display_price", "6元");
        goods.addProperty("pay_price", "6");
        goods.addProperty("diamond_count", 60);
        server.store().<JsonObject>list("diamond_goods").add(goods);
        DiamondGoodsActivity shop = Robolectric.buildActivity(DiamondGoodsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiamondGoodsActivity.class).putExtra("place", "wallet_diamond"))
                .setup().get();
        RecyclerView list = shop.findViewById(R.id.diamond_recycler);
        until(() -> {
            layout(shop);
            return list.getChildCount() == 1;
        });
        assertEquals("0", ((TextView) shop.findViewById(R.id.my_balance)).getText().toString());
        list.getChildAt(0).performClick();
        DiamondRechargeActivity pay = next(shop, DiamondRechargeActivity.class);
        assertEquals("60钻石", ((TextView) pay.findViewById(R.id.diamond_count)).getText().toString());
        pay.findViewById(R.id.zfb_box).performClick();
        return pay;
    }

    @Test
    public void aPaidRechargeAddsTheDiamonds() {
        JsonObject me = login("13800006001");
        DiamondRechargeActivity pay = openRecharge();
        payForTests(true);

        pay.findViewById(R.id.done).performClick();

        MessageDialog done = dialog(MessageDialog.class);
        assertEquals("d60", server.lastCall("pay/place_order").param("commodity_id"));
        assertEquals("zfb", server.lastCall("pay/place_order").param("way"));
        assertEquals(60, me.get("diamond_count").getAsInt());
        assertTrue(text(done, R.id.content).contains("60"));
    }

    @Test
    public void aCancelledPaymentDeliversNothing() {
        JsonObject me = login("13800006002");
        DiamondRechargeActivity pay = openRecharge();

        pay.findViewById(R.id.done).performClick();

        MessageDialog failed = dialog(MessageDialog.class);
        assertEquals(pay.getString(R.string.pay_fail_info), text(failed, R.id.content));
        assertNull(server.lastCall("v2/pay/create_order"));
        assertEquals(0, me.has("diamond_count") ? me.get("diamond_count").getAsInt() : 0);
    }

    @Test
    public void aWeChatPaymentGoesToWeChatsOrderServiceAndStaysUnpaid() {
        JsonObject me = login("13800006003");
        DiamondRechargeActivity pay = openRecharge();
        pay.findViewById(R.id.wx_box).performClick();

        pay.findViewById(R.id.done).performClick();

        MessageDialog failed = dialog(MessageDialog.class);
        assertEquals(pay.getString(R.string.pay_fail_info), text(failed, R.id.content));
        assertEquals("wx2", server.lastCall("pay/place_order").param("way"));
        Call wechat = server.lastCall("pay/unifiedorder");
        String order = new String(wechat.body, StandardCharsets.UTF_8);
        assertTrue(order, order.contains("<total_fee>600</total_fee>"));
        // its prepay id was signed for the WeChat app, which isn't there to pay
        assertNotNull(server.lastCall("pay/sign_order"));
        String tradeNo = order.substring(order.indexOf("<out_trade_no>") + 14, order.indexOf("</out_trade_no>"));
        assertFalse(server.store().<Map<String, JsonObject>>bucket("wallet.orders", ConcurrentHashMap::new)
                .get(tradeNo).get("paid").getAsBoolean());
        assertNull(server.lastCall("v2/pay/create_order"));
        assertFalse(me.has("diamond_count"));
    }

    @Test
    public void coinsBuyDiamondsWhileTheyLast() {
        JsonObject me = login("13800006101");
        me.addProperty("cai_coin", 150);
        JsonObject goods = new JsonObject();
        goods.addProperty("id", "x10");
        goods.addProperty("name", "10钻石");
        goods.addProperty("display_price", "100菜币");
        goods.addProperty("coin_price", 100);
        goods.addProperty("diamond_count", 10);
        server.store().<JsonObject>list("exchange_goods").add(goods);
        DiamondExchangeActivity shop = Robolectric.buildActivity(DiamondExchangeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiamondExchangeActivity.class)).setup().get();
        RecyclerView list = shop.findViewById(R.id.diamond_recycler);
        until(() -> {
            layout(shop);
            return list.getChildCount() == 1;
        });
        TextView coins = shop.findViewById(R.id.my_coin);
        assertEquals("150", coins.getText().toString());

        list.getChildAt(0).performClick();
        MessageDialog done = dialog(MessageDialog.class);
        assertEquals("获得10钻石", text(done, R.id.content));
        assertEquals("50", coins.getText().toString());
        assertEquals(10, me.get("diamond_count").getAsInt());

        done.dismiss();
        list.getChildAt(0).performClick();
        until(() -> server.calls("v1/diamond/x10/exchange").size() == 2);
        assertEquals(50, me.get("cai_coin").getAsInt());
        assertEquals(10, me.get("diamond_count").getAsInt());
    }
}
