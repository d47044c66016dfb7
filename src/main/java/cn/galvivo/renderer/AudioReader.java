/*
 * Exposes a static transcodeAAC entry that takes a source path and a destination path.
 */
package cn.galvivo.renderer;

public class AudioReader {
    public static void transcodeAAC(String srcPath, String dstPath) {
    }
}
