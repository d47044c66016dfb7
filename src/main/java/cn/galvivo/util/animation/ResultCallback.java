/*
 * Generic callback that receives any number of results of any type as a varargs array.
 */
package cn.galvivo.util.animation;

public interface ResultCallback {
    void onResult(Object... results);
}
