package cn.galvivo.util.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.dao.AdvertisementVideoDao;
import cn.galvivo.ormlite.model.AdvertisementVideo;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.Md5Util;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Ad video sync. Each time AdService is created (MainActivity starts it after the start
 * screen) it takes the server's ad videos into the local table and fetches the logo and video of
 * every ad not yet on the device.
 */
@RunWith(StubServerRunner.class)
public class AdServiceTest {
    private final StubServer server = StubServer.get();

    private byte[] upload(String path, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        server.store().files.put(path, bytes);
        return bytes;
    }

    private void offerAd(int id, String logo, String mp4) throws Exception {
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("title", "ad " + id);
        ad.addProperty("url", "http://example.invalid/ad/" + id);
        ad.addProperty("logo_path", logo);
        ad.addProperty("logo_etag", md5Of(logo));
        ad.addProperty("mp4_path", mp4);
        ad.addProperty("mp4_etag", md5Of(mp4));
        server.store().<JsonObject>list("ad_videos").add(ad);
    }

    private String md5Of(String path) throws Exception {
        byte[] bytes = server.store().files.get(path);
        if (bytes == null) return "none";
        File f = File.createTempFile("etag", null);
        Files.write(f.toPath(), bytes);
        String md5 = Md5Util.fileMd5(f.getPath());
        f.delete();
        return md5;
    }

    private AdvertisementVideo syncAndGet(int id) throws Exception {
        long start = System.currentTimeMillis();
        int calls = server.calls("ad/videos").size();
        Robolectric.buildService(AdService.class, new Intent(RuntimeEnvironment.getApplication(), AdService.class)).create();
        // The sync runs on its own thread: wait until it has asked the server and settled.
        while (server.calls("ad/videos").size() == calls) {
            assertTrue("no sync", System.currentTimeMillis() - start < 10000);
            Thread.sleep(20);
        }
        String offered = null;
        for (JsonObject offer : server.store().<JsonObject>list("ad_videos")) {
            if (offer.get("id").getAsInt() == id) offered = offer.get("mp4_path").getAsString();
        }
        // ...and until the ad stored holds what the server offers, fetched
        AdvertisementVideo ad = null;
        for (int i = 0; i < 100; i++) {
            ad = AdvertisementVideoDao.getInstance().queryForId(id);
            if (ad != null && ad.getMp4Path().equals(offered) && ad.getDownloaded()) break;
            Thread.sleep(20);
        }
        return ad;
    }

    @Test
    public void storesTheServersAdsAndFetchesTheirFiles() throws Exception {
        byte[] logo = upload("ads/1.jpg", "logo one");
        byte[] mp4 = upload("ads/1.mp4", "video one");
        offerAd(1, "ads/1.jpg", "ads/1.mp4");

        AdvertisementVideo ad = syncAndGet(1);

        assertNotNull(ad);
        assertTrue(ad.getDownloaded());
        assertEquals("ad 1", ad.getTitle());
        assertArrayEquals(logo, Files.readAllBytes(new File(AppConfig.rootDir + "ads/1.jpg").toPath()));
        assertArrayEquals(mp4, Files.readAllBytes(new File(AppConfig.rootDir + "ads/1.mp4").toPath()));
    }

    @Test
    public void anAdWhoseVideoCanNotBeFetchedIsTriedAgainNextTime() throws Exception {
        upload("ads/2.jpg", "logo two");
        offerAd(2, "ads/2.jpg", "ads/2.mp4");

        assertFalse(syncAndGet(2).getDownloaded());

        upload("ads/2.mp4", "video two");
        assertTrue(syncAndGet(2).getDownloaded());
    }

    @Test
    public void aNewVideoPathOfAKnownAdIsFetchedAgain() throws Exception {
        upload("ads/3.jpg", "logo three");
        upload("ads/3.mp4", "video three");
        offerAd(3, "ads/3.jpg", "ads/3.mp4");
        assertTrue(syncAndGet(3).getDownloaded());

        server.store().<JsonObject>list("ad_videos").clear();
        byte[] newer = upload("ads/3b.mp4", "video three, cut again");
        offerAd(3, "ads/3.jpg", "ads/3b.mp4");
        AdvertisementVideo ad = syncAndGet(3);

        assertEquals("ads/3b.mp4", ad.getMp4Path());
        assertTrue(ad.getDownloaded());
        assertArrayEquals(newer, Files.readAllBytes(new File(AppConfig.rootDir + "ads/3b.mp4").toPath()));
    }

    @Test
    public void filesOutsideTheAppsFolderAreNeverWritten() throws Exception {
        upload("../escape.mp4", "outside");
        upload("ads/4.jpg", "logo four");
        offerAd(4, "ads/4.jpg", "../escape.mp4");

        assertFalse(syncAndGet(4).getDownloaded());
        assertFalse(new File(AppConfig.rootDir + "../escape.mp4").exists());
    }

}
