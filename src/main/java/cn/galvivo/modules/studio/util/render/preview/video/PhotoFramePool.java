/*
 * Holds photo frames grouped by frame type and hands them out round-robin to fit a target
 * rectangle. addFrame files each frame under a type given as a FrameType ordinal. acquireFrame
 * turns the rectangle and rotation into a height-to-width ratio. queueByRatio then walks the five
 * fixed type ratios from nearest to farthest and returns the first non-empty queue.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Rect;

import cn.galvivo.server.bean.film.PfPhoto;
import cn.galvivo.server.bean.film.PhotoFrame;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class PhotoFramePool {
    /**
     * Per-type queues, created empty on first lookup by queueFor and kept afterwards.
     */
    private Map<PfPhoto.FrameType, Queue<PhotoFrame>> framesByType = new HashMap<>();
    private Map<PfPhoto.FrameType, Float> aspectRatios;

    private Queue<PhotoFrame> queueFor(PfPhoto.FrameType type) {
        Queue<PhotoFrame> result;
        if (framesByType.containsKey(type)) {
            result = framesByType.get(type);
        } else {
            result = new LinkedList<>();
            framesByType.put(type, result);
        }
        return result;
    }

    public void addFrame(int type, PhotoFrame frame) {
        queueFor(PfPhoto.FrameType.values()[type]).add(frame);
    }

    public PhotoFrame acquireFrame(Rect rect, int degree){
        //方向实际上是反的，宽高倒置
        if (rect != null) {
            int width = rect.width();
            int height = rect.height();
            // At 0 or 180 degrees the rectangle's sides are swapped. So a 1600×900 rect gives
            // ratio 1600/900 ≈ 1.78, nearest to hor169's 16/9.
            if (degree != 90 && degree != 270) {
                width = rect.height();
                height = rect.width();
            }
            float ratio = height * 1.0f / width;
            Queue<PhotoFrame> queue = queueByRatio(ratio);
            if (EmptyCheckUtil.hasCollectionItems(queue)) {
                PhotoFrame pf = queue.poll();
                // The taken frame goes back to the tail, so repeated calls cycle through that
                // type's frames. Null is returned for a null rect or when no type has frames.
                queue.offer(pf); // cycle
                return pf;
            }
        }
        return null;
    }

    private Map<PfPhoto.FrameType, Float> getAspectRatios() {
        if (aspectRatios == null) {
            aspectRatios = new LinkedHashMap<>();
            aspectRatios.put(PfPhoto.FrameType.hor169, 16 / 9f);
            aspectRatios.put(PfPhoto.FrameType.hor43, 4 / 3f);
            aspectRatios.put(PfPhoto.FrameType.square, 1.0f);
            aspectRatios.put(PfPhoto.FrameType.ver43, 3 / 4f);
            aspectRatios.put(PfPhoto.FrameType.ver169, 9 / 16f);
        }
        return aspectRatios;

    }

    /**
     * Sorting the distances ascending gives nearest-first order, and the map translates each
     * distance back to its type.
     */
    private Queue<PhotoFrame> queueByRatio(float ratio) {
        Map<Float, PfPhoto.FrameType> map = new HashMap<>();
        List<Float> distances = new ArrayList<>();
        for (PfPhoto.FrameType type : getAspectRatios().keySet()) {
            Float ar = getAspectRatios().get(type);
            float distance = Math.abs(ratio - ar);
            map.put(distance, type);
            distances.add(distance);
        }
        Collections.sort(distances);
        for (float distance : distances) {
            Queue<PhotoFrame> queue = queueFor(map.get(distance));
            if (EmptyCheckUtil.hasCollectionItems(queue)) return queue;
        }
        return null;
    }
}
