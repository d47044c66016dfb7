package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.main.ui.activity.SearchNewActivity;
import cn.galvivo.modules.main.ui.activity.SearchResultNewActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Searching users (and works and groups) from the search page the search route opens.
 */
@RunWith(StubServerRunner.class)
public class SearchTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aWordFindsTheUsersNamedWithIt() throws Exception {
        server.store().newUser("摄影师阿花", null);
        server.store().newUser("老王", null);
        ActManager.setFromStart(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"search_index\",\"data\":{\"index\":0}}"), false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchNewActivity.class.getName(), intent.getComponent().getClassName());
        SearchNewActivity search = Robolectric.buildActivity(SearchNewActivity.class, intent).setup().get();

        search.findViewById(R.id.search_box).performClick();
        Intent result = shadowOf(search).getNextStartedActivity();
        SearchResultNewActivity screen = Robolectric.buildActivity(SearchResultNewActivity.class, result).setup().visible().get();
        ((TextView) screen.findViewById(R.id.search_text)).setText("阿花");
        screen.findViewById(R.id.cancel_btn).performClick();

        await("found", () -> texts(screen.getWindow().getDecorView()).contains("摄影师阿花"));
        assertEquals("阿花", server.lastCall("search/users").param("w"));
        assertFalse(texts(screen.getWindow().getDecorView()).contains("老王"));
    }
}
