package cn.galvivo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.galvivo.bean.UploadFile;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.server.handler.ConfigHandler;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Uploads and downloads through CloudAdapter: a file goes up only with the signature the server
 * issued for its path, and comes back from the CDN the config points at.
 */
@RunWith(StubServerRunner.class)
public class CloudAdapterTest {
    private final StubServer server = StubServer.get();

    private static UploadFile localFile(String path, byte[] content) throws Exception {
        File file = new File(AppConfig.rootDir + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return new UploadFile(path);
    }

    @Test
    public void aSignedUploadIsServedBackByTheCdn() throws Exception {
        byte[] content = "mp4 bytes".getBytes("UTF-8");
        UploadFile file = localFile("videos/a b.mp4", content);
        final List<String> events = new ArrayList<>();

        assertTrue(ServerApi.requestUploadSigns(Collections.singletonList(file)));
        assertTrue(CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
            public void onStart() { events.add("start"); }
            public void onProgress(int percent) { events.add("" + percent); }
            public void onFinish(boolean success) { events.add("finish " + success); }
            public void onError(String message) { events.add("error"); }
        }));

        assertArrayEquals(content, server.store().files.get("videos/a b.mp4"));
        assertEquals("finish true", events.get(events.size() - 1));
        assertTrue(events.contains("100"));
        String copy = AppConfig.rootDir + "copy.mp4";
        assertEquals(1, CloudAdapter.INSTANCE.downloadObject("videos/a b.mp4", copy));
        assertArrayEquals(content, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void anUnsignedUploadIsRefusedAndAMissingFileIsNotDownloaded() throws Exception {
        UploadFile file = localFile("logo.jpg", new byte[]{1, 2, 3});

        assertFalse(CloudAdapter.INSTANCE.writeFile(file, null));
        assertTrue(server.store().files.isEmpty());
        assertEquals(-1, CloudAdapter.INSTANCE.downloadObject("logo.jpg", AppConfig.rootDir + "x.jpg"));
        assertFalse(new File(AppConfig.rootDir + "x.jpg").exists());
    }

    @Test
    public void theServersConfigPointsTheCdnAndSocketAtIt() {
        server.store().config.addProperty("show_live", true);

        assertTrue(ConfigHandler.INSTANCE.configAny(true));
        assertEquals(server.baseUrl() + "cdn", Settings.getInstance().getCdnUrl());
        assertEquals(server.socketUrl(), Settings.getInstance().getSocketAddress());
        assertTrue(Settings.getInstance().showLive);
        assertNotNull(server.lastCall("config/any").param("udid"));
        assertEquals(AppConfig.userImageDir, server.lastCall("config/any").param("udid"));
    }
}
