package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.confirm;
import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.payForTests;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.cloud_storage.activity.StorageBuyActivity;
import cn.galvivo.modules.cloud_storage.activity.StorageDetailActivity;
import cn.galvivo.modules.cloud_storage.activity.StorageManageActivity;
import cn.galvivo.modules.cloud_storage.activity.StorageOrderActivity;
import cn.galvivo.modules.main.ui.activity.CloudDraftActivity;
import cn.galvivo.modules.main.ui.activity.CloudWorkActivity;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.main.ui.activity.WorksActivity;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.ShortFilmDraftManager;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying cloud storage from the works screen's cloud panel (StorageBuyActivity), paid
 * through Alipay, with its receipt; and that space bought and run out is taken back. The panel's
 * manage screen lists the drafts and works kept in the cloud, and deletes them; a local draft is
 * uploaded to the cloud from the drafts list.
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
    public void theCloudPanelListsMyCloudDraftsAndWorksAndDeletesOne() throws Exception {
        JsonObject me = login("13800003903");
        holdsCloudSpace(me);
        kept("cloud_drafts", me, "d1", "春游草稿");
        kept("cloud_works", me, "w1", "毕业相册");
        kept("cloud_works", me, "w2", "生日视频");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"work_draft\",\"data\":{}}"), false);
        WorksActivity works = next(from, WorksActivity.class);
        until(() -> works.findViewById(R.id.rl_cloud_manage).getVisibility() == View.VISIBLE);

        works.findViewById(R.id.rl_manage_storage).performClick();
        StorageManageActivity manage = next(works, StorageManageActivity.class);
        TextView workCount = manage.findViewById(R.id.tv_cloud_video_count);
        until(() -> "有2个作品".contentEquals(workCount.getText()));
        assertEquals("有1个作品", ((TextView) manage.findViewById(R.id.tv_cloud_draft_count)).getText().toString());
        manage.findViewById(R.id.tv_cloud_draft_count).performClick();
        CloudDraftActivity drafts = next(manage, CloudDraftActivity.class);
        until(() -> {
            layout(drafts);
            return texts(drafts.getWindow().getDecorView()).contains("春游草稿");
        });

        workCount.performClick();
        CloudWorkActivity cloud = next(manage, CloudWorkActivity.class);
        until(() -> {
            layout(cloud);
            return texts(cloud.getWindow().getDecorView()).contains("生日视频");
        });
        assertTrue(texts(cloud.getWindow().getDecorView()).contains("毕业相册"));
        cloud.findViewById(R.id.topBarRightBtn).performClick();
        layout(cloud);
        RecyclerView list = cloud.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("生日视频")) list.getChildAt(i).findViewById(R.id.iv_choose).performClick();
        }
        cloud.findViewById(R.id.tv_delete).performClick();
        until(() -> {
            layout(cloud);
            return !texts(cloud.getWindow().getDecorView()).contains("生日视频");
        });
        assertTrue(texts(cloud.getWindow().getDecorView()).contains("毕业相册"));
        assertEquals("[\"w2\"]", server.lastCall("v1/cloud/work/delete").jsonObject().get("work_list").toString());
        assertEquals(1, server.store().<JsonObject>list("cloud_works").size());
    }

    @Test
    public void aLocalDraftIsUploadedToTheCloud() throws Exception {
        JsonObject me = login("13800003904");
        holdsCloudSpace(me);
        // a short film the user saved as a draft earlier: its config and its cover
        ShortFilmCache film = new ShortFilmCache();
        film.shortFilmUUID = "draft0501";
        film.mShortFilmJSON = new ShortFilmJSONBean();
        film.mShortFilmJSON.scenarios = new ArrayList<>();
        film.mShortFilmJSON.audios = new ArrayList<>();
        Draft draft = new Draft();
        draft.setSlideType(4396);
        draft.setSlideCode(film.shortFilmUUID);
        draft.setSerPath(DraftPathUtil.stripBasePath(ShortFilmDraftManager.getInstance().saveDraftByUuid(film)));
        File cover = new File(AppConfig.rootDir + "draft0501.jpg");
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        draft.setLogoPath("draft0501.jpg");
        draft.setName("踏青");
        draft.setSavedAt(new Date());
        DraftDao.getInstance().createOrUpdate(draft);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"work_draft\",\"data\":{}}"), false);
        WorksActivity works = next(from, WorksActivity.class);
        works.findViewById(R.id.draft_box).performClick();
        LocalAndDraftActivity drafts = next(works, LocalAndDraftActivity.class);
        until(() -> {
            layout(drafts);
            View upload = drafts.findViewById(R.id.ll_upload);
            return upload != null && upload.findViewById(R.id.iv_upload).getVisibility() == View.VISIBLE;
        });
        drafts.findViewById(R.id.ll_upload).performClick();
        until(() -> "上传完成".equals(toast()));
        JsonObject kept = server.store().<JsonObject>list("cloud_drafts").get(0);
        assertEquals("踏青", kept.get("name").getAsString());

        works.findViewById(R.id.rl_manage_storage).performClick();
        StorageManageActivity manage = next(works, StorageManageActivity.class);
        TextView draftCount = manage.findViewById(R.id.tv_cloud_draft_count);
        until(() -> "有1个作品".contentEquals(draftCount.getText()));
    }

    /** The user holds 20 GB of cloud space for another 100 days. */
    private static void holdsCloudSpace(JsonObject me) {
        JsonObject space = new JsonObject();
        space.addProperty("title", "20GB");
        space.addProperty("space_mb", 20480);
        space.addProperty("expire", LocalDate.now().plusDays(100).toString());
        me.add("cloud_spaces", new JsonArray());
        me.getAsJsonArray("cloud_spaces").add(space);
    }

    /** Something the user keeps in the cloud (a draft or a work), as the server holds it. */
    private void kept(String list, JsonObject me, String id, String name) {
        JsonObject item = new JsonObject();
        item.addProperty("work_id", id);
        item.add("user_id", me.get("id"));
        item.addProperty("name", name);
        item.addProperty("size", 5 * 1024 * 1024);
        item.addProperty("update_time", "2024-05-01 10:00");
        item.addProperty("logo_path", "cloud/" + id + ".jpg");
        server.store().<JsonObject>list(list).add(item);
    }

    @Test
    public void aFailedGoodsRequestWithTheNetworkUpBlamesTheServer() {
        login("13800003905");
        // the network is up, and the server hangs up without answering
        server.route("GET", "v1/cloud/goods/{goods_id}/price", call -> Reply.HANG_UP);
        assertTrue(NetworkUtils.isNetworkAvailable());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageOrderActivity.class);
        intent.putExtra("id", "c20");
        StorageOrderActivity order = Robolectric.buildActivity(StorageOrderActivity.class, intent).setup().get();

        until(() -> order.findViewById(R.id.ll_main).getVisibility() == View.GONE,
                () -> texts(order.getWindow().getDecorView()));
        String shown = texts(order.getWindow().getDecorView());
        assertTrue(shown, shown.contains("服务器请求失败"));
        assertFalse(shown, shown.contains("无网络连接"));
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
