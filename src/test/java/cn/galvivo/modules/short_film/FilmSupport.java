package cn.galvivo.modules.short_film;

import static cn.galvivo.modules.album_new.Screens.cameraPhoto;
import static cn.galvivo.modules.album_new.Screens.find;
import static cn.galvivo.modules.album_new.Screens.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.main.ui.activity.MakeActivity;
import cn.galvivo.modules.short_film.activity.NewPhotoAndVideoSelectActivity2;
import cn.galvivo.modules.short_film.activity.SelectFilmHeadActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the short-film tests share: a phone login through the app's own requests, photos in the
 * phone's camera folder, the display handing a preview its surface, waiting for the app's threads
 * and main looper, and following the screens the app opens.
 */
final class FilmSupport {
    private FilmSupport() {
    }

    /** The launcher has run (as StartActivity marks it) and the user logs in. */
    static JsonObject login(String phone) {
        ActManager.setFromStart(true);
        ServerApi.requestPhoneCode(phone, "login");
        String code = StubServer.get().store().smsCodes.get(phone);
        assertEquals(Integer.valueOf(200), ServerApi.bindAccountWithAct(phone, code, null, "phone", null, false, false));
        return StubServer.get().store().userByPhone(phone);
    }

    /**
     * The way into the editor as the user takes it: two camera photos, the Make menu's short
     * film, both photos picked, the title typed on the head screen; returns the editor once it
     * shows the head and the photo scene (the tail is not listed) and its "add" tile.
     */
    static ShortFilmEditMainActivity makeFilm(String title) throws Exception {
        cameraPhoto("spring1.jpg", 1);
        cameraPhoto("spring2.jpg", 2);

        MakeActivity make = Robolectric.buildActivity(MakeActivity.class).setup().get();
        make.findViewById(R.id.film_box).performClick();

        NewPhotoAndVideoSelectActivity2 picker = next(make, NewPhotoAndVideoSelectActivity2.class);
        RecyclerView grid = find(picker.findViewById(R.id.view_pager), RecyclerView.class);
        // the date header and the two photos
        until(() -> {
            layout(picker);
            return grid.getChildCount() == 3;
        });
        grid.getChildAt(1).findViewById(R.id.root_view).performClick();
        grid.getChildAt(2).findViewById(R.id.root_view).performClick();
        picker.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        SelectFilmHeadActivity head = next(picker, SelectFilmHeadActivity.class);
        showSurface((BaseFilmPreviewBox) head.findViewById(R.id.preview_player_view));
        until(() -> ShortFilmJSONManager.INS.getHeadScenario() != null);
        ((EditText) head.findViewById(R.id.headcontent_title)).setText(title);
        head.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        ShortFilmEditMainActivity editor = next(head, ShortFilmEditMainActivity.class);
        showSurface((BaseFilmPreviewBox) editor.findViewById(R.id.preview_player_view));
        RecyclerView segments = editor.findViewById(R.id.video_list_grid_view);
        until(() -> {
            layout(editor);
            return segments.getAdapter() != null && segments.getAdapter().getItemCount() == 3;
        });
        return editor;
    }

    /**
     * What the editor does when a film is given up (FinishShortFilmEvent), so the next test starts
     * a new film: the working draft goes, and the film, scene editor and render session are
     * dropped, with the picked media.
     */
    static void closeFilm() {
        ShortFilmJSONManager.INS.deleteDraft();
        ShortFilmJSONManager.INS.destroy();
        VideoDetailEditManager.INS.destroy();
        FilmRenderManager.getInstance().release();
        MediaSingleInstance.INSTANCE.clearCache();
    }

    /** What the display does once a preview is on screen: hands its player a surface. */
    static void showSurface(BaseFilmPreviewBox box) {
        box.getPreviewPlayer().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts the screen the app opened next (from this activity, or from the application as
     * PushHelper does), as the system would.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        until(() -> shadowOf(from).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // PushHelper starts a screen both ways at once; the second start is the same screen
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        layout(screen);
        return screen;
    }

    /** Waits for a shown dialog of this type and gives it. */
    static <T extends Dialog> T dialog(Class<T> type) {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
