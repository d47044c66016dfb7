package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.MedalInfoActivity;
import cn.galvivo.modules.main.ui.activity.WealthLevelActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.MyMedalActivity;
import cn.galvivo.ui.view.v4.XBaseView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The wealth level reached by the diamonds given (route rich_level), and the medals page
 * (route level, medal tab) with a medal's own card.
 */
@RunWith(StubServerRunner.class)
public class WealthAndMedalsTest {
    private final StubServer server = StubServer.get();

    private void level(String title, int threshold) {
        JsonObject level = new JsonObject();
        level.addProperty("title", title);
        level.addProperty("threshold", threshold);
        level.addProperty("desc_text", "送出" + threshold + "钻石");
        server.store().<JsonObject>list("wealth_levels").add(level);
    }

    @Test
    public void theLevelPageShowsHowFarTheNextLevelIs() {
        JsonObject me = login("13800006401");
        me.addProperty("wealth", 150);
        level("富豪1", 100);
        level("富豪2", 500);
        WealthLevelActivity page = Robolectric.buildActivity(WealthLevelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WealthLevelActivity.class)).setup().get();

        until(() -> page.findViewById(R.id.info_content_layout).getVisibility() == View.VISIBLE);
        assertEquals("富豪1", ((TextView) page.findViewById(R.id.tv_wealth_level)).getText().toString());
        assertEquals("富豪2", ((TextView) page.findViewById(R.id.tv_next)).getText().toString());
        assertEquals("再送出350钻石升级", ((TextView) page.findViewById(R.id.tv_update_desc)).getText().toString());
        assertEquals(12, ((ProgressBar) page.findViewById(R.id.experence_progress_bar)).getProgress());
        assertEquals(2, ((GridView) page.findViewById(R.id.level_privilege_grid_view)).getAdapter().getCount());
    }

    @Test
    public void anOwnedMedalOpensItsCard() {
        JsonObject me = login("13800006402");
        me.addProperty("wealth", 1000);
        JsonObject medal = new JsonObject();
        medal.addProperty("medal_id", "m1");
        medal.addProperty("desc", "慷慨之星");
        medal.addProperty("tag", "财富勋章");
        medal.addProperty("detail", "累计送出1000钻石");
        medal.addProperty("wealth", 1000);
        medal.addProperty("none_text", "还没有财富勋章");
        server.store().<JsonObject>list("medals").add(medal);
        MyMedalActivity medals = Robolectric.buildActivity(MyMedalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyMedalActivity.class).putExtra("index", 1)).setup().get();
        XBaseView<?, ?> list = medals.findViewById(R.id.x_base_view);
        TextView count = medals.findViewById(R.id.medal_count);
        until(() -> {
            layout(medals);
            return "已点亮 1 枚勋章".contentEquals(count.getText()) && list.getRecyclerView().getChildCount() >= 2;
        });
        GridView grid = list.getRecyclerView().getChildAt(1).findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        MedalInfoActivity card = next(medals, MedalInfoActivity.class);
        TextView detail = card.findViewById(R.id.medal_detail);
        until(() -> "累计送出1000钻石".contentEquals(detail.getText()));
        assertEquals("已获得", ((TextView) card.findViewById(R.id.medal_info)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_share).getVisibility());
    }
}
