/*
 * A video decoder that opens its file through VideoStandIn.initVideo and adds a seek flagged to
 * land on the closest sync point.
 */
package cn.galvivo.renderer.library.video;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.VideoStandIn;

public class FFMpegVideoDecoder extends VideoDecoder {
    public FFMpegVideoDecoder init(String filePath) { return VideoStandIn.initVideo(this, filePath); }

    /**
     * The flag is put before the seek so the seek call can see it; it is set to true and is never
     * cleared here.
     */
    public void seekToClosestSync(double second) { NativeRenderer.put(this, "closestSync", true); VideoStandIn.seek(this, second); }
}
