package cn.galvivo.modules.studio.util.render.sound.video;

import static cn.galvivo.modules.main.ui.MainUiSupport.until;

import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.testing.StubServerRunner;

import com.galmelix.zhang.gles20.bean.section.SectionDataBean;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The film preview's section sound: the first section's sound is prepared while the frame waits.
 */
@RunWith(StubServerRunner.class)
public class SectionAudioPlayerTest {

    @Test
    public void aFirstSectionWhoseSoundFailsDoesNotHoldTheFrame() {
        ResourceFile video = new ResourceFile();
        video.setPath("inner/no_such_clip.mp4");
        ConfBack back = new ConfBack();
        back.setVideo(video);
        Normal conf = new Normal();
        conf.setBack(back);
        Scenario scenario = new Scenario();
        scenario.setConf(conf);
        SectionDataBean section = new SectionDataBean();
        section.setScenario(scenario);

        // frames come from the render thread; the player reports on the main thread
        Thread frame = new Thread(() -> new SectionAudioPlayer().onFrame(Collections.singletonList(section), 0));
        frame.setDaemon(true);
        frame.start();
        until(() -> !frame.isAlive(), () -> "the frame still waits for a sound that failed");
    }
}
