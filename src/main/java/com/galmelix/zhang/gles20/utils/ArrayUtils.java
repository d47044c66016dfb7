/*
 * Joins two int arrays end to end into a new array, and copies a float array into a new one;
 * inputs stay unchanged.
 */
package com.galmelix.zhang.gles20.utils;

public enum ArrayUtils {
    INS;
    public int[] comb(int[] src1, int[] src2) {
        int[] result = new int[src1.length + src2.length];

        System.arraycopy(src1, 0, result, 0, src1.length);
        System.arraycopy(src2, 0, result, src1.length, src2.length);

        return result;
    }

    public float[] copy(float[] src) {
        float[] result = new float[src.length];
        System.arraycopy(src, 0, result, 0, src.length);
        return result;
    }
}
