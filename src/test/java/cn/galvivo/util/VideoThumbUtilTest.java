package cn.galvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.testing.StubServerRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * A picked video's thumbnail: made from its first frame the first time, and handed back so the
 * picker and the edit list show it.
 */
@RunWith(StubServerRunner.class)
public class VideoThumbUtilTest {

    @Test
    public void aVideosFirstThumbnailIsHandedBack() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1});
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        MediaInfo media = new MediaInfo();
        media.videoPath = video.getPath();

        VideoThumbUtil.fillMediaInfoWithThumb(media, true);
        assertNotNull(media.imagePath);
        assertTrue(new File(media.imagePath).exists());
        assertEquals(media.imagePath, VideoThumbUtil.ensureThumbnail(video.getPath()));
    }
}
