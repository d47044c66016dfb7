package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.confirm;
import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.payForTests;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.cloud_storage.activity.StorageBuyActivity;
import cn.galvivo.modules.cloud_storage.activity.StorageDetailActivity;
import cn.galvivo.modules.cloud_storage.activity.StorageOrderActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 39: buying cloud storage from the works screen's cloud panel (StorageBuyActivity), paid
 * through Alipay, with its receipt; and that space bought and run out is taken back.
 */
@RunWith(StubServerRunner.class)
public class StorageBuyTest {
    private final StubServer server = StubServer.get();

    @After
    public void payNothing() {
        payForTests(false);
    }

    private StorageOrderActivity order() {
        JsonObject goods = new JsonObject();
        goods.addProperty("id", "c20");
        goods.addProperty("name", "20GB");
        goods.addProperty("price", "28");
        goods.addProperty("space_mb", 20480);
        goods.addProperty("days", 365);
        server.store().<JsonObject>list("cloud_goods").add(goods);
        StorageBuyActivity buy = Robolectric.buildActivity(StorageBuyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StorageBuyActivity.class)).setup().get();
        RecyclerView list = buy.findViewById(R.id.rlv_buy_storage);
        until(() -> {
            layout(buy);
            return list.getChildCount() == 1;
        });
        assertEquals("已拥有存储空间 0MB", ((TextView) buy.findViewById(R.id.tv_storage_own)).getText().toString());
        // a first purchase is told that bought space is taken back when it runs out
        MyPreference.INSTANCE.setAttributeBoolean("show_storage_buy_hint", true);
        list.getChildAt(0).findViewById(R.id.iv_good_buy).performClick();
        confirm(dialog(MessageDialog.class));
        StorageOrderActivity order = next(buy, StorageOrderActivity.class);
        TextView price = order.findViewById(R.id.tv_pay_price);
        until(() -> "应付金额：28.00元".contentEquals(price.getText()));
        order.findViewById(R.id.ll_pay_alipay).performClick();
        return order;
    }

    @Test
    public void paidStorageIsAddedAndReceipted() {
        JsonObject me = login("13800003901");
        StorageOrderActivity order = order();
        payForTests(true);

        order.findViewById(R.id.rl_pay_now).performClick();

        StorageDetailActivity receipt = next(order, StorageDetailActivity.class);
        TextView title = receipt.findViewById(R.id.tv_title);
        until(() -> "20GB".contentEquals(title.getText()));
        assertEquals("28.00元", ((TextView) receipt.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(server.lastCall("pay/place_order").param("commodity_id"), "c20");
        assertEquals(20480, me.getAsJsonArray("cloud_spaces").get(0).getAsJsonObject().get("space_mb").getAsInt());
    }

    @Test
    public void anUnpaidOrderStaysOnTheOrderScreen() {
        JsonObject me = login("13800003902");
        StorageOrderActivity order = order();

        order.findViewById(R.id.rl_pay_now).performClick();

        dialog(MessageDialog.class);
        assertFalse(order.isFinishing());
        assertFalse(me.has("cloud_spaces"));
    }
}
