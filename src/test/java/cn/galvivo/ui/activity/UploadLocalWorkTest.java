package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.next;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.service.BackgroundService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sending a local album to a post bar (the post's "send work" screen): the album is
 * created on the server, its files are uploaded, and the work is sent to the post; a work already
 * uploaded is sent without uploading it again.
 */
@RunWith(StubServerRunner.class)
public class UploadLocalWorkTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aLocalAlbumIsUploadedAndSentToThePost() throws Exception {
        login("13800008071");
        JsonObject post = new JsonObject();
        post.addProperty("id", 88);
        server.store().<JsonObject>list("posts").add(post);
        byte[] movie = {9, 8, 7, 6};
        Album album = new Album();
        album.setSlideType(7);
        album.setName("旅行");
        album.setSlideCode("local-1");
        album.setMp4Path("album/trip.mp4");
        album.setLogoPath("album/trip.jpg");
        Files.createDirectories(new File(AppConfig.rootDir + "album").toPath());
        Files.write(new File(AppConfig.rootDir + "album/trip.mp4").toPath(), movie);
        Files.write(new File(AppConfig.rootDir + "album/trip.jpg").toPath(), new byte[]{1});
        AlbumDao.getInstance().create(album);

        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BackgroundService.class).onBind(bind));
        LocalVideoActivity local = open(88);
        ((GridView) local.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
        local.findViewById(R.id.topBarRightBtn).performClick();

        UploadActivity upload = next(local, UploadActivity.class);
        until(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertArrayEquals(movie, server.store().files.get("album/trip.mp4"));
        // signed with its real length and md5, so the progress ring, weighted by the lengths, reaches 100
        JsonObject signed = null;
        for (JsonElement file : server.lastCall("upload/signs").jsonObject().getAsJsonArray("files")) {
            if ("album/trip.mp4".equals(file.getAsJsonObject().get("path").getAsString())) signed = file.getAsJsonObject();
        }
        assertEquals(4, signed.get("length").getAsInt());
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(movie))),
                signed.get("md5").getAsString());
        assertEquals(100, (int) ReflectionHelpers.getField(upload.findViewById(R.id.loading), "progress"));
        shadowOf(local).receiveResult(upload.getIntent(), Activity.RESULT_OK, null);

        until(local::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
        JsonObject sent = server.store().<JsonObject>list("post_videos").get(0);
        assertEquals("88", sent.get("post_id").getAsString());
        JsonObject work = server.store().<JsonObject>list("videos").get(0);
        assertEquals(work.get("id"), sent.get("video_id"));
        assertEquals("旅行", work.get("name").getAsString());
        assertTrue(AlbumDao.getInstance().findByTypeAndWhoId(7, null).get(0).getUploaded());
    }

    @Test
    public void anUploadedWorkGoesToThePostWithoutUploadingAgain() throws Exception {
        JsonObject me = login("13800008072");
        JsonObject post = new JsonObject();
        post.addProperty("id", 89);
        server.store().<JsonObject>list("posts").add(post);
        JsonObject video = new JsonObject();
        video.addProperty("id", 702);
        video.add("user_id", me.get("id"));
        server.store().<JsonObject>list("videos").add(video);
        Album album = new Album();
        album.setSlideType(7);
        album.setSlideCode("local-2");
        album.setIdInServer(702);
        album.setUploaded(true);
        AlbumDao.getInstance().create(album);

        LocalVideoActivity local = open(89);
        ((GridView) local.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
        local.findViewById(R.id.topBarRightBtn).performClick();

        until(local::isFinishing);
        assertNull(shadowOf(local).getNextStartedActivity());
        assertEquals("702", server.lastCall("post/89/upload_video").param("video_id"));
    }

    /** Opens the screen as the post's "send work" button does. */
    private static LocalVideoActivity open(int postId) {
        ActManager.setFromStart(true);
        Intent open = new Intent(Robolectric.buildActivity(Activity.class).get(), LocalVideoActivity.class);
        open.putExtra("postId", postId);
        return Robolectric.buildActivity(LocalVideoActivity.class, open).setup().visible().get();
    }
}
