/*
 * Computes frame timing for a section group. Each section adds its getIndex() frames, and an
 * overlay transition on any section except the last subtracts its in-time, because the next
 * section starts that many frames earlier. Example: sections of 100, 80 and 60 frames with overlay
 * in-times of 10 on the first two start at 0, 90 and 160 and total 220 frames.
 */
package com.galmelix.zhang.gles20.utils;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.transation.Transation;

import java.util.ArrayList;
import java.util.List;

public enum ProcedureUtils {
    INS;

    /**
     * Length in seconds, so 220 frames at 25 fps gives 8.8; the division is in float, so a zero
     * frameRate does not throw.
     */
    public float getDuration(SectionGroup<?,?> group, int frameRate){
        int frames = getTotalFrame(group);
        return frames * 1.0f / frameRate;
    }

    public List<Integer> getStartFrame(SectionGroup<?,?> info) {
        List<Integer> result = new ArrayList<>();
        int startFrame = 0;
        for (int i = 0; i < info.getSections().size(); i++) {
            result.add(startFrame);

            FrameItem item = info.getSections().get(i);
            startFrame += item.getIndex();
            if (i < info.getSections().size() - 1) {
                Transation trans = item.getTransition();
                if (trans != null && trans.getType() == Transation.TransType.TransOverlay) {
                    startFrame -= trans.getInTime();
                }
            }
            // 最后一个Section不需要减掉transition
        }
        return result;
    }

    /**
     * Returns 0 for an empty section list.
     */
    public int getTotalFrame(SectionGroup<?,?> info) {
        int result = 0;
        if (CollectionUtil.isNotEmpty(info.getSections())) {
            for (int i = 0; i < info.getSections().size(); i++) {
                FrameItem item = info.getSections().get(i);
                result += item.getIndex();

                if (i < info.getSections().size() - 1) {
                    Transation trans = item.getTransition();
                    if (trans != null && trans.getType() == Transation.TransType.TransOverlay) {
                        result -= trans.getInTime();
                    }
                }
                // 最后一个Section不需要减掉转场
            }
        }
        return result;
    }

    /**
     * Sums the sections before index without subtracting the transition of section index-1, so in
     * the example index 2 gives 170 while getStartFrame gives 160.
     */
    public int getOffsetFrame(SectionGroup<?,?> info, int index) {
        int result = 0;
        if (CollectionUtil.isNotEmpty(info.getSections())) {
            for (int i = 0; i < index; i++) {
                FrameItem item = info.getSections().get(i);
                result += item.getIndex();
                if (i < index - 1) {
                    Transation trans = item.getTransition();
                    if (trans != null && trans.getType() == Transation
                            .TransType.TransOverlay) {
                        result -= trans.getInTime();
                    }
                }
                // 从第一个遍历到，不包括index所在的那个的时间。
            }
        }
        return result;
    }
}
