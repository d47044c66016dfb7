package com.galmelix.zhang.gles20;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FusionLayerBean;
import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.utils.FrameTimer;
import com.galmelix.zhang.gles20.utils.ProcedureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Timing of sections and transitions: the frame counts the template builders set are what the
 * playback states sum, an overlay transition overlaps the next section, and frames are paced at
 * the frame interval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionTimingTest {

    private static FusionLayerBean section(int frames, Transation.TransType transition, int inTime) {
        FusionLayerBean section = new FusionLayerBean();
        section.setFrameCount(frames);
        if (transition != null) {
            Transation transation = new Transation();
            transation.setType(transition);
            transation.setInTime(inTime);
            transation.setOutTime(5);
            section.setTransition(transation);
        }
        return section;
    }

    @Test
    public void overlayTransitionsOverlapTheNextSection() {
        FilterLayerBean album = new FilterLayerBean();
        List<FusionLayerBean> sections = new ArrayList<>(Arrays.asList(
                section(100, Transation.TransType.TransOverlay, 20),
                section(80, Transation.TransType.TransInTurn, 10),
                section(60, Transation.TransType.TransOverlay, 30)));
        album.setLayers(sections);

        assertEquals(Arrays.asList(0, 80, 160), ProcedureUtils.INS.getStartFrame(album));
        // the last section's own transition has nothing to overlap
        assertEquals(220, ProcedureUtils.INS.getTotalFrame(album));
        assertEquals(220 / 15f, ProcedureUtils.INS.getDuration(album, 15), 1e-6f);
        // starting at a section skips the sections before it, less the overlaps between them
        assertEquals(100, ProcedureUtils.INS.getOffsetFrame(album, 1));
        assertEquals(160, ProcedureUtils.INS.getOffsetFrame(album, 2));
    }

    private static class ManualTimer extends FrameTimer {
        long now;

        ManualTimer(long intervalMs) {
            super(intervalMs);
        }

        @Override
        protected long now() {
            return now;
        }
    }

    @Test
    public void lateFramesAreMadeUpByShorterSleeps() {
        ManualTimer timer = new ManualTimer(66);
        assertEquals(0, timer.checkTimeout());
        timer.markFrame();

        // drawn 30 ms late
        timer.now = 96;
        assertEquals(30, timer.checkTimeout());
        timer.markFrame();

        // the next frame is ready 50 ms early: it sleeps 20, paying back the 30 owed
        timer.now = 96 + 16;
        assertEquals(-50, timer.checkTimeout());
        assertEquals(20, timer.computeSleep(50));
        timer.now += 20;
        timer.markFrame();

        // nothing owed any more: an early frame sleeps its whole lead
        timer.now += 26;
        assertEquals(-40, timer.checkTimeout());
        assertEquals(40, timer.computeSleep(40));

        // after a pause the next frame is due at once and nothing is owed
        timer.now = 1000;
        timer.markFrame();
        timer.now = 2000;
        timer.checkTimeout();
        timer.pause();
        assertEquals(0, timer.checkTimeout());
        timer.markFrame();
        timer.now += 16;
        assertEquals(50, timer.computeSleep(-timer.checkTimeout()));
    }
}
