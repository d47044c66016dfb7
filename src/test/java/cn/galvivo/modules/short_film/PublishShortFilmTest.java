package cn.galvivo.modules.short_film;

import static cn.galvivo.modules.album_new.Screens.layout;
import static cn.galvivo.modules.short_film.FilmSupport.dialog;
import static cn.galvivo.modules.short_film.FilmSupport.login;
import static cn.galvivo.modules.short_film.FilmSupport.next;
import static cn.galvivo.modules.short_film.FilmSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdSelectDialog;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEncodeActivity;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.service.CreateVideoService;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * At the end of the editor the film is rendered in the cloud (the photos it uses are
 * uploaded for the render), then given a description and published to the in-app circle. When the
 * cloud refuses, the app's own render service makes the video on the phone and it is uploaded.
 */
@RunWith(StubServerRunner.class)
public class PublishShortFilmTest {
    private final StubServer server = StubServer.get();

    @After
    public void closeFilm() {
        FilmSupport.closeFilm();
    }

    @Test
    public void rendersTheFilmInTheCloudAndPublishesIt() throws Exception {
        JsonObject me = login("13900000031");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("毕业季");

        editor.findViewById(R.id.right_btn).performClick();
        dialog(VideoHdSelectDialog.class).findViewById(R.id.tv_normal).performClick();
        ShortFilmEncodeActivity publish = next(editor, ShortFilmEncodeActivity.class);
        until(() -> publish.findViewById(R.id.encoding_view).getVisibility() == View.GONE);
        // the render used the two photos, which the app uploaded first
        JsonObject render = server.lastCall("v3/video/cloud/source/upload").jsonObject();
        assertEquals(1, server.calls("v3/video/cloud/ask").size());
        int photos = 0;
        for (String path : server.store().files.keySet()) {
            if (render.toString().contains(path)) photos++;
        }
        assertEquals(2, photos);

        ((EditText) publish.findViewById(R.id.edit_content)).setText("毕业季的照片");
        RecyclerView channels = publish.findViewById(R.id.share_recycler);
        until(() -> {
            layout(publish);
            return channels.getChildCount() == 8;
        });
        // 彩友圈, the in-app circle
        channels.getChildAt(5).performClick();
        next(publish, LocalAndDraftActivity.class);

        List<JsonObject> videos = server.store().list("videos");
        assertEquals(1, videos.size());
        JsonObject video = videos.get(0);
        assertEquals("毕业季的照片", video.get("name").getAsString());
        assertEquals(me.get("id"), video.get("user_id"));
        // as long as the film the editor timed (its head and two photos), which the cloud ask gave
        assertEquals(8, video.get("duration").getAsInt());
        assertTrue(server.store().files.containsKey(video.get("mp4_path").getAsString()));
        assertNotNull(server.store().files.get(video.get("logo_path").getAsString()));
        JsonObject share = server.store().<JsonObject>list("shares").get(0);
        assertEquals("15", share.get("channel").getAsString());
        assertEquals(video.get("id"), share.get("id"));
    }

    @Test
    public void rendersOnThePhoneWhenTheCloudRefuses() throws Exception {
        server.store().config.addProperty("cloud_render", false);
        // the system binds the app's own render service
        CreateVideoService service = Robolectric.setupService(CreateVideoService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CreateVideoService.class),
                service.onBind(new Intent(app, CreateVideoService.class)));
        login("13900000032");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("雪山");

        editor.findViewById(R.id.right_btn).performClick();
        dialog(VideoHdSelectDialog.class).findViewById(R.id.tv_normal).performClick();
        ShortFilmEncodeActivity publish = next(editor, ShortFilmEncodeActivity.class);
        until(() -> publish.findViewById(R.id.encoding_view).getVisibility() == View.GONE);
        assertNull(server.lastCall("v3/video/cloud/source/upload"));

        // The service starts a second render: a query sent right after its start, while its render
        // thread has not yet begun, reports it unfinished, not the first render's success.
        File config = new File(AppConfig.rootDir, "again.json");
        Files.write(config.toPath(), ShortFilmJSONManager.INS.getConfig().getBytes(StandardCharsets.UTF_8));
        File again = new File(AppConfig.rootDir, "again.mp4");
        List<Bundle> states = new ArrayList<>();
        Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 2) states.add(msg.getData());
            }
        });
        Message start = Message.obtain(null, 30000, 1, 0);
        start.getData().putString("config", config.getPath());
        start.getData().putString("videoPath", again.getPath());
        start.replyTo = replies;
        Message query = Message.obtain(null, 30000, 2, 0);
        query.replyTo = replies;
        Messenger render = new Messenger(service.onBind(new Intent(app, CreateVideoService.class)));
        synchronized (Renderer.class) { // the render thread starts with Renderer.setup
            render.send(start);
            render.send(query);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(states.get(0).getBoolean("success"));
        until(again::exists);

        ((EditText) publish.findViewById(R.id.edit_content)).setText("雪山日出");
        RecyclerView channels = publish.findViewById(R.id.share_recycler);
        until(() -> {
            layout(publish);
            return channels.getChildCount() == 8;
        });
        channels.getChildAt(5).performClick();
        next(publish, LocalAndDraftActivity.class);

        // the video made on the phone was uploaded with its cover and published
        JsonObject video = server.store().<JsonObject>list("videos").get(0);
        assertEquals("雪山日出", video.get("name").getAsString());
        String mp4 = video.get("mp4_path").getAsString();
        // it lies under the install's udid, which the app's requests carry
        assertTrue(mp4, mp4.contains("/" + server.lastCall("upload/signs").clientInfo().get("udid").getAsString() + "/"));
        assertArrayEquals(Files.readAllBytes(new File(AppConfig.rootDir + mp4).toPath()), server.store().files.get(mp4));

        // the finished screen, once the system destroys it, lets the render service go
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(publish);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
