package cn.galvivo.modules.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.modules.main.ui.activity.MakeActivity;
import cn.galvivo.modules.main.ui.activity.StartActivity;
import cn.galvivo.modules.main.ui.dialog.ClipToUserDialog;
import cn.galvivo.modules.main.ui.dialog.FriendsRecommendDialog;
import cn.galvivo.modules.main.ui.fragment.HomeFragment;
import cn.galvivo.modules.main.ui.fragment.MineFragment;
import cn.galvivo.modules.main.ui.fragment.NewMessageFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.react_native.RNBridgeModule;
import cn.galvivo.react_native.ReactFragment;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.util.service.BackgroundService;

import com.facebook.react.ReactApplication;
import com.google.gson.JsonObject;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher's splash registers the device and opens the main screen, whose
 * tabs show the home feed, the RN discover page, the messages and "mine", and whose "+" opens
 * the make menu; the home feed shows the published works; the discover page's native calls reach
 * the app.
 */
@RunWith(StubServerRunner.class)
public class MainShellTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSplashRegistersTheDeviceAndTheMainScreenSwitchesTabs() throws Exception {
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        bindBackgroundService();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        StartActivity splash = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();

        await("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_start", false));
        await("device registered", () -> server.lastCall("device/register") != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        assertShown(main, HomeFragment.class);

        main.findViewById(R.id.tab_message).performClick();
        ShadowLooper.idleMainLooper();
        assertShown(main, NewMessageFragment.class);

        main.findViewById(R.id.tab_find).performClick();
        ShadowLooper.idleMainLooper();
        ReactFragment find = assertShown(main, ReactFragment.class);
        assertTrue(texts(find.getView()).contains("Find"));

        main.findViewById(R.id.tab_me).performClick();
        ShadowLooper.idleMainLooper();
        MineFragment mine = assertShown(main, MineFragment.class);
        assertTrue(mine.getView().findViewById(R.id.login_or_sign_up).isShown());

        main.findViewById(R.id.tab_publish).performClick();
        Intent make = shadowOf(main).getNextStartedActivity();
        assertEquals(MakeActivity.class.getName(), make.getComponent().getClassName());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_publish).getVisibility());

        // The make menu's album starts a new album draft in the media picker.
        MakeActivity menu = Robolectric.buildActivity(MakeActivity.class, make).setup().get();
        menu.findViewById(R.id.album_box).performClick();
        Intent picker = shadowOf(menu).getNextStartedActivity();
        assertEquals("cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity", picker.getComponent().getClassName());
        assertEquals(8, MediaSingleInstance.INSTANCE.draft.getSlideType().intValue());
    }

    @Test
    public void everyStartRegistersTheInstallUnderItsOneUdid() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int start = 1; start <= 2; start++) {
            Robolectric.buildActivity(StartActivity.class, launcher).setup();
            final int starts = start;
            // the server takes the registration (the push setting follows only then)
            await("start " + start + " registered", () -> server.calls("device/prompt_settings").size() == starts);
        }

        String udid = server.calls("device/register").get(0).param("udid");
        assertNotNull(udid);
        assertEquals(udid, server.calls("device/register").get(1).param("udid"));
        assertEquals(udid, server.lastCall("device/prompt_settings").param("udid"));
        assertTrue(server.store().devices.containsKey(udid));
    }

    @Test
    public void theDiscoverPageOpensNativePagesAndReadsTheLoggedInUser() throws Exception {
        ServerApi.requestPhoneCode("13800002222", "login");
        String token = ServerApi.verifyPhoneCode("13800002222", server.store().smsCodes.get("13800002222"), "login", false);
        assertNotNull(ServerApi.loginByPhoneToken("13800002222", token));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_find).performClick();
        ShadowLooper.idleMainLooper();

        ReactApplicationContext react = (ReactApplicationContext) ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        RNBridgeModule bridge = new RNBridgeModule(react);
        final String[] info = new String[1];
        RNBridgeModule.getInfo(new Callback() {
            @Override
            public void invoke(Object... args) {
                info[0] = (String) args[1];
            }
        });
        assertEquals(String.valueOf(ServerApi.getCurrentUserId()), new JSONObject(info[0]).getString("id"));

        assertTrue(bridge.openNativePage("{\"page\":\"search_index\",\"data\":{}}", null));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("cn.galvivo.modules.main.ui.activity.SearchNewActivity", opened.getComponent().getClassName());
        assertFalse(bridge.openNativePage("", null));
    }

    @Test
    public void theHomeFeedShowsPublishedWorksAndATapOpensTheVideo() throws Exception {
        JsonObject author = server.store().newUser("阿花", null);
        JsonObject video = new JsonObject();
        video.addProperty("id", server.store().newId());
        video.add("user_id", author.get("id"));
        video.addProperty("name", "春天的相册");
        server.store().<JsonObject>list("videos").add(video);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        await("feed shown", () -> texts(main.getWindow().getDecorView()).contains("春天的相册"));
        assertEquals("8888", server.lastCall("v2/station/hot").param("category_id"));

        View item = find(main.getWindow().getDecorView(), "春天的相册");
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("cn.galvivo.modules.main.ui.activity.VideoPlayWithCommentActivity_B", opened.getComponent().getClassName());
        assertEquals(video.get("id").getAsInt(), opened.getIntExtra("id", 0));
    }

    @Test
    public void aStartWithUsersToRecommendShowsThemAndTheTappedOneIsFollowed() throws Exception {
        JsonObject other = server.store().newUser("阿明", null);
        JsonObject me = MainUiSupport.login("13800002301");
        // 阿明 is followed by 小林, whom I follow; 阿亮 only by 阿明
        JsonObject followed = server.store().newUser("小林", null);
        JsonObject fanned = server.store().newUser("阿亮", null);
        server.store().follows.put(me.get("id") + ":" + followed.get("id"), Boolean.TRUE);
        server.store().follows.put(followed.get("id") + ":" + other.get("id"), Boolean.TRUE);
        server.store().follows.put(other.get("id") + ":" + fanned.get("id"), Boolean.TRUE);
        MainActivity main = mainFromStart();

        FriendsRecommendDialog dialog = MainUiSupport.dialog(FriendsRecommendDialog.class);
        View fannedRow = find(dialog.getWindow().getDecorView(), "阿亮");
        while (fannedRow.findViewById(R.id.tv_desc) == null) fannedRow = (View) fannedRow.getParent();
        assertEquals("粉丝数 1", ((TextView) fannedRow.findViewById(R.id.tv_desc)).getText().toString());
        View row = find(dialog.getWindow().getDecorView(), "阿明");
        while (row.findViewById(R.id.img_follow) == null) row = (View) row.getParent();
        assertEquals("共同关注 1人", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
        row.findViewById(R.id.img_follow).performClick();
        await("followed", () -> server.store().follows.containsKey(me.get("id") + ":" + other.get("id")));
        assertFalse(main.isFinishing());
    }

    @Test
    public void anInviteOnTheClipboardOpensTheInvitersPage() throws Exception {
        JsonObject inviter = server.store().newUser("小芳", null);
        MainUiSupport.login("13800002302");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("invite", "{\"users\":[{\"id\":\"" + inviter.get("id") + "\"}]}"));
        MainActivity main = mainFromStart();

        ClipToUserDialog dialog = MainUiSupport.dialog(ClipToUserDialog.class);
        assertEquals("小芳邀请你来看看TA的主页", MainUiSupport.text(dialog, R.id.tv_desc));
        dialog.findViewById(R.id.btn).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(NewUserDetailFontActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(inviter.get("id").getAsInt(), page.getIntExtra("user_id", 0));
        await("tap reported", () -> server.store().<JsonObject>list("recommend_clicks").size() == 1);
    }

    /** The main screen as the splash opens it, with the local service it binds. */
    private MainActivity mainFromStart() {
        bindBackgroundService();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("from_start", true)).setup().visible().get();
    }

    /** As Android does, the main screen gets the binder of the local service it binds. */
    private void bindBackgroundService() {
        Intent bind = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BackgroundService.class).onBind(bind));
    }

    /** The shown text view holding the text. */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T assertShown(MainActivity main, Class<T> type) {
        T shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof HomeFragment || f instanceof ReactFragment || f instanceof NewMessageFragment
                    || f instanceof MineFragment)) {
                continue; // not a tab (an image loader's fragment)
            }
            if (type.isInstance(f)) {
                assertFalse(type.getSimpleName() + " hidden", f.isHidden());
                shown = (T) f;
            } else {
                assertTrue(f.getClass().getSimpleName() + " shown", f.isHidden());
            }
        }
        assertNotNull(type.getSimpleName(), shown);
        return shown;
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
