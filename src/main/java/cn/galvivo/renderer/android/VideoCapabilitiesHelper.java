package cn.galvivo.renderer.android;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * What the device's H.264 decoders can take.
 */
public class VideoCapabilitiesHelper {

    private static final VideoCapabilitiesHelper instance = new VideoCapabilitiesHelper();

    public static VideoCapabilitiesHelper getInstance() {
        return instance;
    }

    /**
     * Whether some H.264 decoder of the device decodes pictures of this size.
     */
    public boolean isSizeSupported(int width, int height) {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities capabilities =
                        info.getCapabilitiesForType(type).getVideoCapabilities();
                if (capabilities != null && capabilities.isSizeSupported(width, height)) {
                    return true;
                }
            }
        }
        return false;
    }
}
