package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.confirm;
import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sending a diamond gift on a video (route send_gift_dialog), and the recharge prompt when
 * the diamonds run short.
 */
@RunWith(StubServerRunner.class)
public class SendGiftTest {
    private final StubServer server = StubServer.get();

    private VideoSendGiftDialog openOnVideo(Activity host, JsonObject owner) {
        JsonObject video = new JsonObject();
        video.addProperty("id", "9001");
        video.add("user_id", owner.get("id"));
        server.store().<JsonObject>list("videos").add(video);
        JsonObject gift = new JsonObject();
        gift.addProperty("gift_id", "rose");
        gift.addProperty("kind", "diamond_gift");
        gift.addProperty("name", "玫瑰");
        gift.addProperty("price", "10");
        server.store().<JsonObject>list("gifts").add(gift);
        VideoSendGiftDialog dialog = new VideoSendGiftDialog(host);
        dialog.setTarget("type_video", 9001);
        dialog.setItemId(9001);
        dialog.show();
        ViewPager pages = dialog.findViewById(R.id.vp_gift_item);
        until(() -> pages.getChildCount() == 1);
        // the panel slides in before gifts can be picked
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GridView grid = (GridView) pages.getChildAt(0);
        View rose = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(rose, 0, 0);
        return dialog;
    }

    @Test
    public void aGiftCostsTheGiverDiamondsAndEarnsTheOwnerCoins() {
        JsonObject me = login("13800002301");
        me.addProperty("diamond_count", 100);
        JsonObject owner = server.store().newUser("作者", "13900002301");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoSendGiftDialog gifts = openOnVideo(host, owner);
        TextView diamonds = gifts.findViewById(R.id.tv_diamond_count);
        assertEquals("100", diamonds.getText().toString());

        gifts.findViewById(R.id.tv_send_gift).performClick();

        // the server keeps the call once it has handled it (paid, credited the owner)
        until(() -> server.lastCall("v1/video/gift/send") != null);
        assertEquals(90, me.get("diamond_count").getAsInt());
        assertEquals("rose", server.lastCall("v1/video/gift/send").param("gift_id"));
        assertEquals("9001", server.lastCall("v1/video/gift/send").param("video_id"));
        assertEquals(10, owner.get("cai_coin").getAsInt());
        assertEquals(10, me.get("wealth").getAsInt());
    }

    @Test
    public void tooFewDiamondsOfferTheDiamondStore() {
        JsonObject me = login("13800002302");
        me.addProperty("diamond_count", 5);
        JsonObject owner = server.store().newUser("作者", "13900002302");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoSendGiftDialog gifts = openOnVideo(host, owner);

        gifts.findViewById(R.id.tv_send_gift).performClick();

        confirm(dialog(MessageDialog.class));
        next(host, DiamondGoodsActivity.class);
        assertEquals(5, me.get("diamond_count").getAsInt());
        assertEquals(0, owner.has("cai_coin") ? owner.get("cai_coin").getAsInt() : 0);
    }
}
