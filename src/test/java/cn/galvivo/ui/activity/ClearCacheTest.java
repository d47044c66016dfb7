package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.next;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.testing.StubServerRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Free storage from the settings: clearing the system cache deletes the files under the
 * app's folders that no work refers to and tells how much was freed; a saved work's files stay.
 */
@RunWith(StubServerRunner.class)
public class ClearCacheTest {

    @Test
    public void clearingTheCacheDeletesFilesNoWorkUses() throws Exception {
        // The folders the clear goes through start as on a fresh install, whatever other tests
        // left in them.
        for (String dir : new String[]{"album", "video", "video2", "shoot", "draft", "scenes", "photos", "events",
                "cache", "tmp", "self", "user", "users", "../gles", "apk", "live/barrage", "lyric"}) {
            deleteTree(new File(AppConfig.rootDir + dir));
        }
        File stray = write("cache/old.tmp", 2048);

        SettingActivity settings = route("{\"page\":\"setting\"}", SettingActivity.class);
        settings.findViewById(R.id.clear_space).performClick();
        ClearEntryActivity clear = next(settings, ClearEntryActivity.class);
        clear.findViewById(R.id.clear_system_cache).performClick();

        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(stray.exists());
        assertEquals(clear.getString(R.string.clean) + "2K" + clear.getString(R.string.space), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppConfig.rootDir).isDirectory());
    }

    @Test
    public void theFilesOfASavedWorkAreKept() throws Exception {
        Video work = new Video();
        work.setSlideType(5);
        work.setMp4Path("video/keep.mp4");
        work.setLogoPath("video/keep.jpg");
        work.setSlideCode("keep");
        VideoDao.getInstance().create(work);
        File mp4 = write("video/keep.mp4", 16);
        File logo = write("video/keep.jpg", 16);
        File stray = write("video/stray.mp4", 16);

        ClearEntryActivity clear = Robolectric.buildActivity(ClearEntryActivity.class).setup().get();
        ShadowToast.reset();
        clear.findViewById(R.id.clear_system_cache).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(mp4.exists() && logo.exists());
        assertFalse(stray.exists());
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static File write(String path, int size) throws Exception {
        File file = new File(AppConfig.rootDir + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
