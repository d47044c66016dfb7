package com.galmelix.zhang.gles20.utils;

import com.galmelix.zhang.gles20.bean.CropParams2;

import java.util.List;

/**
 * Picks the quad of a frame from a per-frame position list.
 */
public enum PositionUtils {
    INS;

    /**
     * The quad at index; a list shorter than the section keeps its last quad for the remaining
     * frames. Null for a missing or empty list.
     */
    public CropParams2 get(List<CropParams2> positions, int index) {
        if (CollectionUtil.isEmpty(positions)) {
            return null;
        }
        if (index < 0) {
            return positions.get(0);
        }
        return positions.get(Math.min(index, positions.size() - 1));
    }
}
