package cn.galvivo.ui.view.camera;

import cn.galvivo.testing.StubServerRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The muxer a recording writes through: a recording stopped before its encoders gave their
 * tracks (stopped at once, or before the first frame) ends quietly.
 */
@RunWith(StubServerRunner.class)
public class MediaMuxerWrapperTest {

    @Test
    public void aRecordingStoppedBeforeItsTracksEndsQuietly() {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4");
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(output);
        muxer.addEncoder(new VideoEncoder(720, 1280));
        muxer.addEncoder(new AacAudioEncoder());

        // nothing was written yet, so the muxer never started: stopping must not throw
        muxer.stop();
    }
}
