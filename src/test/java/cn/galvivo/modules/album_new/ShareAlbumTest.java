package cn.galvivo.modules.album_new;

import static cn.galvivo.modules.album_new.Screens.dialog;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.media.AudioConverter;
import cn.galvivo.modules.album_new.media.AudioTranscoder;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdSelectDialog;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The album made in the studio is rendered in the cloud (its photos uploaded first),
 * described and published to the in-app circle.
 */
@RunWith(StubServerRunner.class)
public class ShareAlbumTest {
    private final StubServer server = StubServer.get();

    @Test
    public void theAlbumIsRenderedInTheCloudAndPublished() throws Exception {
        JsonObject me = login("13900000330");
        StudioPreviewActivity studio = MakeAlbumTest.albumInStudio(server);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        studio.findViewById(R.id.tv_studio_create).performClick();
        dialog(VideoHdSelectDialog.class).findViewById(R.id.tv_normal).performClick();
        NewVideoShareActivity share = next(studio, NewVideoShareActivity.class);
        // no VIP: the ad-free line stays an offer
        assertNotEquals("已享受会员去广告特权", ((TextView) share.findViewById(R.id.tv_close_ad)).getText().toString());

        until(() -> share.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        JsonObject render = server.lastCall("v1/newalbum/cloud/source/upload").jsonObject();
        int photos = 0;
        for (JsonElement segment : render.getAsJsonObject("user_data").getAsJsonArray("segments")) {
            if (server.store().files.containsKey(segment.getAsJsonObject().get("path").getAsString())) photos++;
        }
        assertEquals(2, photos);

        ((EditText) share.findViewById(R.id.edit_content)).setText("毕业照");
        RecyclerView channels = share.findViewById(R.id.share_recycler);
        until(share, () -> channels.getChildCount() == 8);
        // 彩友圈, the in-app circle
        channels.getChildAt(5).performClick();
        until(() -> !server.store().<JsonObject>list("shares").isEmpty());
        JsonObject video = server.store().<JsonObject>list("videos").get(0);
        assertEquals("毕业照", video.get("name").getAsString());
        assertEquals(me.get("id"), video.get("user_id"));
        // the render lasts as long as the album the studio played: 2 photos, 3 s each
        assertEquals(6, video.get("duration").getAsInt());
        assertTrue(server.store().files.containsKey(video.get("logo_path").getAsString()));
        JsonObject shared = server.store().<JsonObject>list("shares").get(0);
        assertEquals("15", shared.get("channel").getAsString());
        assertEquals(video.get("id"), shared.get("id"));
    }

    /** A song the server wants converted is transcoded to AAC before its upload. */
    @Test
    public void aTranscodedSongIsReportedFinished() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[]{1});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[4096]);
        String[] ended = new String[1];
        AudioTranscoder transcoder = new AudioTranscoder(song.getPath(), song.getPath() + ".aac");
        transcoder.setListener(new AudioTranscoder.Listener() {
            public void onStart() {}
            public void onProgress(float progress) {}
            public void onFinished(MediaInfo mediaInfo, String output) { ended[0] = "finished"; }
            public void onEmpty() { ended[0] = "empty"; }
            public void onError(String error) { ended[0] = error; }
        });
        transcoder.start();
        until(() -> ended[0] != null);
        assertEquals("finished", ended[0]);
        assertTrue(new File(song.getPath() + ".aac").length() > 0);
    }

    /** A song that gives no audio is not passed on as converted. */
    @Test
    public void anEmptySongIsNotReportedConverted() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "silent.mp3");
        Files.write(song.toPath(), new byte[]{1});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[0]);
        try {
            new AudioConverter().convert(song.getPath(), song.getPath() + ".aac");
            fail("an empty conversion passed");
        } catch (IllegalStateException expected) {
        }
    }
}
