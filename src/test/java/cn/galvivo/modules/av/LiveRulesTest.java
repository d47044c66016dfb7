package cn.galvivo.modules.av;

import static cn.galvivo.modules.im.ImSupport.apiAs;
import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.presenter.BarrageScroller;
import cn.galvivo.modules.av.presenter.DiamondBoxPresenter;
import cn.galvivo.modules.av.presenter.GiftShowPresenter;
import cn.galvivo.modules.av.presenter.LinkMicQueuePresenter;
import cn.galvivo.modules.av.ui.dialog.RedBagDialog;
import cn.galvivo.modules.av.ui.views.DiamondBoxView;
import cn.galvivo.modules.av.ui.views.DiamondProgressView;
import cn.galvivo.modules.av.ui.views.LiveDiamondProgressView;
import cn.galvivo.modules.av.ui.views.LiveHotProgressView;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.lyricsparser.LyricsParser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the live room's jobs rest on: the gift bar and barrage queues, the link-mic
 * applicant ticker, the heat bands and their release, diamond boxes and their claims, and the
 * lyric timing of karaoke.
 */
@RunWith(StubServerRunner.class)
public class LiveRulesTest {
    private static final int ROOM = 7101;

    private final StubServer server = StubServer.get();
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void giftsTakeBottomThenTopSlotQueueTheRestAndRepeatsCountInPlace() {
        LinearLayout top = new LinearLayout(activity);
        LinearLayout bottom = new LinearLayout(activity);
        GiftShowPresenter gifts = new GiftShowPresenter(top, bottom, new LinearLayout(activity), false, activity);

        gifts.addGift(gift("ann", 1, 100));
        gifts.addGift(gift("bob", 1, 100));
        gifts.addGift(gift("cat", 1, 100));
        run(400);
        assertEquals("ann", shownName(bottom));
        assertEquals("bob", shownName(top));
        assertEquals(2, countRow(bottom).getChildCount()); // ×1

        gifts.addGift(gift("ann", 12, 200)); // a newer repeat counts in place
        gifts.addGift(gift("ann", 5, 150));  // an older one is dropped
        run(100);
        assertEquals("ann", shownName(bottom));
        assertEquals(3, countRow(bottom).getChildCount()); // ×12

        // Each gift leaves after its 3 s; the queued one takes the first slot that frees.
        run(3600);
        List<String> shown = new ArrayList<>();
        for (LinearLayout slot : new LinearLayout[]{top, bottom}) {
            if (slot.getChildCount() > 0) shown.add(shownName(slot));
        }
        assertEquals(1, shown.size());
        assertEquals("cat", shown.get(0));
    }

    @Test
    public void barragesTakeFreeRowsAndTheQueueDrainsIntoTheFirstFreedRow() {
        LinearLayout[] rows = {new LinearLayout(activity), new LinearLayout(activity), new LinearLayout(activity)};
        final List<String> firstRow = new ArrayList<>();
        rows[0].setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                firstRow.add(((TextView) child.findViewById(R.id.tv_desc)).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        BarrageScroller scroller = new BarrageScroller(rows[0], rows[1], rows[2], activity);
        for (int i = 1; i <= 4; i++) {
            ColorBarrageIM barrage = new ColorBarrageIM();
            barrage.text = "b" + i;
            scroller.addBarrage(barrage);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("b" + (i + 1), ((TextView) rows[i].getChildAt(0).findViewById(R.id.tv_desc)).getText().toString());
        }

        run(11000); // each crossing takes 5 s; the fourth waits for the first row
        assertEquals(Arrays.asList("b1", "b4"), firstRow);
        for (LinearLayout row : rows) {
            assertEquals(0, row.getChildCount());
        }
    }

    @Test
    public void linkMicApplicantsShowOneAtATimeAndWaitWhilePaused() {
        TextView ticker = new TextView(activity);
        final List<String> shown = new ArrayList<>();
        ticker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        LinkMicQueuePresenter queue = new LinkMicQueuePresenter(ticker);
        queue.enqueue("ann");
        queue.enqueue("bob");
        queue.pause(); // the keyboard is up
        queue.enqueue("cat");
        run(8000);
        assertEquals(View.GONE, ticker.getVisibility());
        assertEquals(Arrays.asList("ann申请上麦"), shown);

        queue.resume();
        assertEquals(View.VISIBLE, ticker.getVisibility());
        run(21000); // each name bounces for 6.4 s
        assertEquals(Arrays.asList("ann申请上麦", "bob申请上麦", "cat申请上麦"), shown);
        assertEquals(View.GONE, ticker.getVisibility());
    }

    @Test
    public void heatBandsFollowTheHeatAndAReleaseSpendsItsThousands() {
        login("13900001111");
        JsonObject giver = giver();
        CurLiveInfo.room_id = ROOM;
        CurLiveInfo.heat = 0;
        LiveHotProgressView heat = new LiveHotProgressView(activity);
        TextView launch = heat.findViewById(R.id.tv_desc);

        heat.updateHeat(500, "0");
        assertEquals("发射I级", launch.getText().toString());
        launch.performClick(); // under 1000 nothing is released
        until(() -> "热力值小于1000， 无法发射".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.lastCall("live/" + ROOM + "/heat/release"));

        JsonObject sent = apiAs(giver, "GET", "v1/live/gift/send/" + ROOM + "/g1", null);
        assertEquals(1500, sent.getAsJsonObject("data").get("heat").getAsInt());
        heat.updateHeat(1500, sent.getAsJsonObject("data").get("heat_level").getAsString());
        assertEquals("发射II级", launch.getText().toString());

        launch.performClick();
        until(() -> CurLiveInfo.heat == 500);
        assertEquals("0", CurLiveInfo.heat_level);
        assertEquals("发射I级", launch.getText().toString());
    }

    @Test
    public void aDiamondBoxWaitsThenOpensOncePerUser() {
        JsonObject me = login("13900001112");
        JsonObject giver = giver();
        server.store().config.addProperty("box_delay", 0);
        CurLiveInfo.room_id = ROOM;
        JsonObject sent = apiAs(giver, "GET", "v1/live/gift/send/" + ROOM + "/g1", null).getAsJsonObject("data");

        LiveDiamondProgressView progress = new LiveDiamondProgressView(activity);
        DiamondBoxView boxView = new DiamondBoxView(activity);
        DiamondBoxPresenter boxes = new DiamondBoxPresenter(progress, boxView, false);
        IMSuperGiftMsg box = new IMSuperGiftMsg();
        box.box_id = sent.get("box_id").getAsString();
        box.box_ts = sent.get("box_ts").getAsLong();
        box.kind = "box";
        boxes.addBox(box);
        assertEquals(View.VISIBLE, boxView.getVisibility());

        until(() -> System.currentTimeMillis() / 1000 > box.box_ts);
        boxView.performClick();
        until(() -> boxView.getVisibility() == View.GONE);
        assertTrue(server.lastCall("v1/live/gift/receive_box/" + ROOM + "/" + box.box_id) != null);
        assertEquals(1000 / 5, me.get("diamond_count").getAsInt()); // a fifth of the box

        boxes.addBox(box); // the same box again: one claim a user
        boxView.performClick();
        until(() -> "已经领过了".equals(ShadowToast.getTextOfLatestToast()));
        boxes.stopTimer();
    }

    @Test
    public void aRedPacketOpenedInAQiniuRoomListsItsTakersFromThatRoom() {
        login("13900001113");
        server.store().config.addProperty("box_delay", 0);
        LiveRoomState.roomId = ROOM;
        CurLiveInfo.room_id = ROOM + 1; // the last Tencent room watched
        JsonObject sent = apiAs(giver(), "POST", "live/" + ROOM + "/redpack/create", "{\"total\":10,\"num\":2}");

        DiamondBoxView boxView = new DiamondBoxView(activity);
        DiamondBoxPresenter boxes = new DiamondBoxPresenter(new LiveDiamondProgressView(activity), boxView, true);
        IMSuperGiftMsg box = new IMSuperGiftMsg();
        box.box_id = sent.getAsJsonObject("data").get("code").getAsString();
        box.box_ts = System.currentTimeMillis() / 1000;
        box.kind = "redpack";
        boxes.addBox(box);
        until(() -> System.currentTimeMillis() / 1000 > box.box_ts);
        boxView.performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof RedBagDialog);
        XBaseView<?, ?> takers = ShadowDialog.getLatestDialog().findViewById(R.id.xbv_group);
        until(() -> takers.getData().size() == 1);
        boxes.stopTimer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOpeningBoxsBarFillsWithItsGradientFromTopToBottom() {
        DiamondProgressView bar = new DiamondProgressView(activity);
        bar.layout(0, 0, 96, 16);
        bar.draw(new Canvas(Bitmap.createBitmap(96, 16, Bitmap.Config.ARGB_8888))); // the bar learns its width
        bar.setProgress(1);
        Bitmap drawn = Bitmap.createBitmap(96, 16, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        assertNotEquals(drawn.getPixel(48, 1), drawn.getPixel(48, 14));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBoxsBarShowsTheProgressSetBeforeItsFirstDraw() {
        DiamondProgressView bar = new DiamondProgressView(activity);
        bar.layout(0, 0, 96, 16);
        bar.setProgress(0.5f);
        Bitmap drawn = Bitmap.createBitmap(96, 16, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        assertNotEquals(drawn.getPixel(24, 8), drawn.getPixel(72, 8));
    }

    @Test
    public void lyricLinesAndWordsFollowThePlayTime() throws Exception {
        File lrc = new File(activity.getCacheDir(), "song.lrc");
        Files.write(lrc.toPath(), "[offset:100]\n[00:01.00]abcd\n[00:03.00]ef\n".getBytes(StandardCharsets.UTF_8));
        LyricsParser lyrics = new LyricsParser(lrc);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(10);
        lyrics.getSplitLines(1080, paint);

        int at = 1900 + lyrics.getOffset(); // played 1900 ms, 100 ms offset: line 1, third character
        assertEquals(0, lyrics.findLineIndex(at));
        assertEquals(2, lyrics.findWordIndex(0, at));
        assertEquals(0, lyrics.getWordProgress(0, at));
        assertEquals(1, lyrics.findLineIndex(3200 + lyrics.getOffset()));
        assertEquals(1, lyrics.findLineIndex(60000)); // after the end the last line stays
    }

    @Test
    public void lyricsWithAnEmptyOffsetTagKeepTheirLines() throws Exception {
        File lrc = new File(activity.getCacheDir(), "no_offset.lrc");
        Files.write(lrc.toPath(), "[offset:]\n[00:01.00]abcd\n[00:03.00]ef\n".getBytes(StandardCharsets.UTF_8));
        LyricsParser lyrics = new LyricsParser(lrc);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(10);

        assertEquals(2, lyrics.getSplitLines(1080, paint).size());
        assertEquals(0, lyrics.getOffset());
    }

    /** A viewer with the diamonds for gift g1 (price 1500, leaves a box of 1000 diamonds). */
    private JsonObject giver() {
        JsonObject gift = JsonParser.parseString("{\"gift_id\":\"g1\",\"name\":\"rocket\",\"price\":1500,\"box_diamonds\":1000}").getAsJsonObject();
        server.store().list("live_gifts").add(gift);
        JsonObject giver = server.store().newUser("giver", null);
        giver.addProperty("diamond_count", 1500);
        return giver;
    }

    private static IMGiftMsg gift(String sender, int count, long time) {
        IMGiftMsg gift = new IMGiftMsg();
        gift.id = "rose";
        gift.name = "rose";
        gift.count = count;
        gift.time = time;
        gift.userInfo = new IMGiftMsg.UserInfo();
        gift.userInfo.id = sender;
        gift.userInfo.name = sender;
        return gift;
    }

    private static String shownName(LinearLayout slot) {
        return ((TextView) slot.getChildAt(0).findViewById(R.id.tv_user_name)).getText().toString();
    }

    private static LinearLayout countRow(LinearLayout slot) {
        return slot.getChildAt(0).findViewById(R.id.ll_gift_count);
    }

    /** Lets the main looper's clock run for ms, a frame at a time, as on a device. */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
