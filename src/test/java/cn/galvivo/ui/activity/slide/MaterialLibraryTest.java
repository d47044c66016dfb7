package cn.galvivo.ui.activity.slide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.MyMaterialActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The material library the short-film editor opens (categories, sub-categories, search,
 * favourites) and "my scenes" (route my_scene): a material picked is downloaded from the CDN,
 * kept in the history and handed back to the editor.
 */
@RunWith(StubServerRunner.class)
public class MaterialLibraryTest {
    private final StubServer server = StubServer.get();

    @Before
    public void launcherHasRun() {
        // StartActivity marks the start; screens opened without it restart the app
        ActManager.setFromStart(true);
    }

    private void offer(int id, String name, String catId, boolean withFile) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("code", "m" + id);
        m.addProperty("name", name);
        m.addProperty("cat_id", catId);
        m.addProperty("mp4_path", "materials/" + id + ".mp4");
        m.addProperty("logo_path", "materials/" + id + ".jpg");
        m.addProperty("duration", 2f);
        server.store().<JsonObject>list("materials").add(m);
        if (withFile) {
            server.store().files.put("materials/" + id + ".mp4", (name + " video").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void category(String id, String name, String parentId) {
        JsonObject cat = new JsonObject();
        cat.addProperty("id", id);
        cat.addProperty("name", name);
        cat.addProperty("logo_url", server.baseUrl() + "cdn/cats/" + id + ".png");
        if (parentId != null) cat.addProperty("parent_id", parentId);
        server.store().<JsonObject>list("material_cats").add(cat);
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static View rowWithText(RecyclerView list, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return row;
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The editor's way in: MaterialActivity under the editor's flow code, its picks handed back there. */
    private MaterialActivity openFromEditor(String flow, List<Object> handedBack) {
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityDispatchManager.INS.setDispatchListener(flow, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity activity, Object result) {
                handedBack.add(result);
            }

            @Override
            public void onBack(BaseActivity activity) {
            }
        });
        MaterialActivity.start(editor, flow, 1, false);
        return follow(editor, MaterialActivity.class);
    }

    @Test
    public void aMaterialPickedFromACategoryIsDownloadedKeptAndHandedToTheEditor() throws Exception {
        category("10", "风景", null);
        category("11", "山水", "10");
        offer(501, "晨雾", "11", true);
        offer(502, "薄雾", "11", true);
        List<Object> handedBack = new ArrayList<>();
        MaterialActivity library = openFromEditor("flow-1", handedBack);

        RecyclerView cats = library.findViewById(R.id.cat_list);
        until(() -> cats.getChildCount() == 1);
        rowWithText(cats, "风景").performClick();
        MaterialSubCatActivity subCats = follow(library, MaterialSubCatActivity.class);
        assertEquals("风景", ((TextView) subCats.findViewById(R.id.title_text)).getText().toString());
        RecyclerView materials = subCats.findViewById(R.id.recycler_view);
        until(() -> rowWithText(materials, "晨雾") != null);
        assertEquals("20", server.lastCall("material_v3/11/list").param("length"));

        rowWithText(materials, "晨雾").findViewById(R.id.add_box).performClick();
        until(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));

        File file = new File(AppConfig.rootDir + "materials/501.mp4");
        assertArrayEquals("晨雾 video".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        Material kept = MaterialDao.getInstance().getMaterialHistory().get(0);
        assertEquals(Integer.valueOf(501), kept.getIdInServer());
        // the editor asked for one material: a second pick is refused
        rowWithText(materials, "薄雾").findViewById(R.id.add_box).performClick();
        until(() -> "最多能选择1个素材哦！".equals(ShadowToast.getTextOfLatestToast()));
        library.onBackPressed();
        assertEquals(1, handedBack.size());
        Normal picked = (Normal) ((List<?>) handedBack.get(0)).get(0);
        assertEquals("materials/501.mp4", picked.getBack().getVideo().getPath());
        assertTrue(library.isFinishing());
    }

    @Test
    public void aCategoryWithoutSubCategoriesOpensEmpty() {
        category("60", "节日", null);
        MaterialActivity library = openFromEditor("flow-6", new ArrayList<>());
        RecyclerView cats = library.findViewById(R.id.cat_list);
        until(() -> cats.getChildCount() == 1);
        rowWithText(cats, "节日").performClick();
        MaterialSubCatActivity subCats = follow(library, MaterialSubCatActivity.class);

        until(() -> server.lastCall("material_v3/60/sub_cats") != null);
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(0, ((RecyclerView) subCats.findViewById(R.id.sub_cat_list)).getAdapter().getItemCount());
        assertFalse(subCats.isFinishing());
    }

    @Test
    public void aCategoryKeptWithOnlyALogoFileIsListed() {
        JsonObject cat = new JsonObject();
        cat.addProperty("id", "50");
        cat.addProperty("name", "节日");
        cat.addProperty("logo_path", "cats/50.png");
        server.store().<JsonObject>list("material_cats").add(cat);
        MaterialActivity library = openFromEditor("flow-5", new ArrayList<>());

        RecyclerView cats = library.findViewById(R.id.cat_list);
        until(() -> rowWithText(cats, "节日") != null);
        assertFalse(library.isFinishing());
    }

    @Test
    public void myScenesShowsTheFavouritesAndTheDownloadedHistory() throws Exception {
        ServerApi.requestPhoneCode("13800005005", "login");
        ServerApi.bindAccountWithAct("13800005005", server.store().smsCodes.get("13800005005"), null, "phone", null, false, false);
        offer(601, "海浪", "20", true);
        offer(602, "落日", "20", true);
        assertEquals(200, RetrofitManager.getInstance().getApi().favMaterial(601).execute().body().state);
        // an earlier pick, as the library keeps it
        Material earlier = new Material();
        earlier.setName("旧素材");
        earlier.setMaterialCode("old");
        earlier.mp4_path = "materials/old.mp4";
        earlier.setMaterialType(7);
        File old = new File(AppConfig.rootDir + earlier.mp4_path);
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        MaterialDao.getInstance().createOrUpdate(earlier);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(home, new JSONObject("{\"type\":\"open\",\"page\":\"my_scene\"}"), false);
        MyMaterialActivity scenes = follow(home, MyMaterialActivity.class);

        until(() -> server.lastCall("material_v2/fav/list") != null);
        until(() -> rowWithText(visibleList(scenes), "海浪") != null);
        assertNull(rowWithText(visibleList(scenes), "落日"));
        scenes.findViewById(R.id.tv_history).performClick();
        until(() -> rowWithText(visibleList(scenes), "旧素材") != null);
    }

    @Test
    public void aMaterialThatCanNotBeFetchedIsNeitherKeptNorHandedBack() throws Exception {
        category("30", "人物", null);
        category("31", "街头", "30");
        offer(701, "行人", "31", false);
        List<Object> handedBack = new ArrayList<>();
        MaterialActivity library = openFromEditor("flow-3", handedBack);
        RecyclerView cats = library.findViewById(R.id.cat_list);
        until(() -> cats.getChildCount() == 1);
        rowWithText(cats, "人物").performClick();
        MaterialSubCatActivity subCats = follow(library, MaterialSubCatActivity.class);
        RecyclerView materials = subCats.findViewById(R.id.recycler_view);
        until(() -> rowWithText(materials, "行人") != null);

        rowWithText(materials, "行人").findViewById(R.id.add_box).performClick();
        until(() -> "素材下载失败".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(MaterialDao.getInstance().getMaterialHistory().isEmpty());
        library.onBackPressed();
        assertTrue(handedBack.isEmpty());
    }

    @Test
    public void aTypedSearchFindsMaterialsByNameAndIsRemembered() {
        offer(801, "晨雾", "40", true);
        offer(802, "夜雨", "40", true);
        MaterialSearchActivity search = Robolectric.buildActivity(MaterialSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MaterialSearchActivity.class)).setup().get();

        ((TextView) search.findViewById(R.id.search_text)).setText("雾");
        search.findViewById(R.id.cancel_btn).performClick();

        RecyclerView results = search.findViewById(R.id.recycler_view);
        until(() -> rowWithText(results, "晨雾") != null);
        assertEquals("雾", server.lastCall("material_v2/search_result/list").param("w"));
        assertNull(rowWithText(results, "夜雨"));
        assertTrue(hasText(search.findViewById(R.id.history_box), "雾"));
    }

    private static RecyclerView visibleList(MyMaterialActivity scenes) {
        ViewPager pager = scenes.findViewById(R.id.view_pager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.recycler_view);
    }
}
