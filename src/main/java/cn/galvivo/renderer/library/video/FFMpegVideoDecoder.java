package cn.galvivo.renderer.library.video;

/**
 * Adds a file-path init and seekToClosestSync, in seconds, to VideoDecoder.
 */
public class FFMpegVideoDecoder extends VideoDecoder {
    public native FFMpegVideoDecoder init(String filePath);

    public native void seekToClosestSync(double second);
}
