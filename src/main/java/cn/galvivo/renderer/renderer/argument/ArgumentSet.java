/*
 * Typed access to a named argument set. Each getter asks RenderStandIn.argument for the entry
 * under a fixed key and wraps it with the constructor it passes in: StringArgument, IntArgument,
 * BoolArgument, DoubleArgument or DeviceArgument. Each setter fetches that wrapper and writes
 * through it, so a getter and its setter are paired only by the shared key string. The device
 * setters turn the CPU and GPU codes into the strings "cpu" and "gpu". init, which forwards to
 * NativeRenderer.init, prepares the set before use.
 */
package cn.galvivo.renderer.renderer.argument;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.NativeRenderer;
import cn.galvivo.stub.renderer.RenderStandIn;

public class ArgumentSet extends NativeObject {
    /**
     * Device codes accepted by the five device setters: CPU (0) becomes "cpu" and GPU (1) becomes
     * "gpu".
     */
    public static final int CPU = 0;
    public static final int GPU = 1;

    /**
     * Returns NativeRenderer.init's result so calls can be chained.
     */
    public ArgumentSet init() { return NativeRenderer.init(this); }

    /**
     * Each getter makes a new wrapper on every call through the constructor reference. Changing a
     * key string here without changing it in the matching setter's getter call would split the
     * pair.
     */
    public StringArgument getType() { return RenderStandIn.argument(this, "type", StringArgument::new); }

    public IntArgument getBitrate() { return RenderStandIn.argument(this, "bitrate", IntArgument::new); }

    public DeviceArgument getDecodeDevice() { return RenderStandIn.argument(this, "decodeDevice", DeviceArgument::new); }

    /**
     * These three keys keep separate decode devices for background, foreground and user video,
     * apart from the general decodeDevice key.
     */
    public DeviceArgument getBackgroundVideoDecodeDevice() { return RenderStandIn.argument(this, "backgroundVideoDecodeDevice", DeviceArgument::new); }
    public DeviceArgument getForegroundVideoDecodeDevice() { return RenderStandIn.argument(this, "foregroundVideoDecodeDevice", DeviceArgument::new); }
    public DeviceArgument getUserVideoDecodeDevice() { return RenderStandIn.argument(this, "userVideoDecodeDevice", DeviceArgument::new); }

    public DeviceArgument getEncodeDevice() { return RenderStandIn.argument(this, "encodeDevice", DeviceArgument::new); }

    public StringArgument getEncodePreset() { return RenderStandIn.argument(this, "encodePreset", StringArgument::new); }

    public IntArgument getEncodeThread() { return RenderStandIn.argument(this, "encodeThread", IntArgument::new); }

    public IntArgument getWidth() { return RenderStandIn.argument(this, "width", IntArgument::new); }

    public IntArgument getHeight() { return RenderStandIn.argument(this, "height", IntArgument::new); }

    public StringArgument getOutput() { return RenderStandIn.argument(this, "output", StringArgument::new); }

    public StringArgument getWorkDir() { return RenderStandIn.argument(this, "workDir", StringArgument::new); }

    public StringArgument getResDir() { return RenderStandIn.argument(this, "resDir", StringArgument::new); }

    /**
     * The keys type, progress, socket, configPath, configSection and twoPassLog can be reached
     * only through their getters; this class has no setters for them.
     */
    public BoolArgument getProgress() { return RenderStandIn.argument(this, "progress", BoolArgument::new); }

    public StringArgument getSocket() { return RenderStandIn.argument(this, "socket", StringArgument::new); }

    public StringArgument getConfigPath() { return RenderStandIn.argument(this, "configPath", StringArgument::new); }

    public StringArgument getConfigSection() { return RenderStandIn.argument(this, "configSection", StringArgument::new); }

    public BoolArgument getTwoPassLog() { return RenderStandIn.argument(this, "twoPassLog", BoolArgument::new); }

    public StringArgument getAudioDir() { return RenderStandIn.argument(this, "audioDir", StringArgument::new); }

    public IntArgument getAudioSampleRate() { return RenderStandIn.argument(this, "audioSampleRate", IntArgument::new); }

    public IntArgument getAudioPreviewBufferSize() { return RenderStandIn.argument(this, "audioPreviewBufferSize", IntArgument::new); }

    /**
     * Minimum and maximum queue sizes are separate keys, each stored as given; nothing here keeps
     * the minimum at or below the maximum.
     */
    public IntArgument getAudioPreviewQueueMinSize() { return RenderStandIn.argument(this, "audioPreviewQueueMinSize", IntArgument::new); }

    public IntArgument getAudioPreviewQueueMaxSize() { return RenderStandIn.argument(this, "audioPreviewQueueMaxSize", IntArgument::new); }

    public StringArgument getVideoEncodeProfile() { return RenderStandIn.argument(this, "videoEncodeProfile", StringArgument::new); }

    public StringArgument getVideoEncodeLevel() { return RenderStandIn.argument(this, "videoEncodeLevel", StringArgument::new); }

    /**
     * The only key wrapped as a DoubleArgument, so a fractional interval such as 0.5 is kept as it
     * is.
     */
    public DoubleArgument getVideoEncodeKeyFrameInterval() { return RenderStandIn.argument(this, "videoEncodeKeyFrameInterval", DoubleArgument::new); }

    public IntArgument getAudioEncodeInputSize() { return RenderStandIn.argument(this, "audioEncodeInputSize", IntArgument::new); }

    public IntArgument getAudioEncodeBitrate() { return RenderStandIn.argument(this, "audioEncodeBitrate", IntArgument::new); }

    /**
     * Writes through a freshly fetched wrapper; the wrapper does not need to be held between
     * calls.
     */
    public void setBitrate(int bitrate) {
        getBitrate().setValue(bitrate);
    }

    /**
     * Only CPU and GPU change the value. setDecodeDevice(1) stores "gpu", while a code such as 2
     * matches neither branch and leaves the stored device unchanged.
     */
    public void setDecodeDevice(int device) {
        if(device == CPU) {
            getDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getDecodeDevice().setStringValue("gpu");
        }
    }

    /**
     * Same mapping as setDecodeDevice, applied to the background video key.
     */
    public void setBackgroundVideoDecodeDevice(int device) {
        if(device == CPU) {
            getBackgroundVideoDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getBackgroundVideoDecodeDevice().setStringValue("gpu");
        }
    }

    public void setForegroundVideoDecodeDevice(int device) {
        if(device == CPU) {
            getForegroundVideoDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getForegroundVideoDecodeDevice().setStringValue("gpu");
        }
    }

    public void setUserVideoDecodeDevice(int device) {
        if(device == CPU) {
            getUserVideoDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getUserVideoDecodeDevice().setStringValue("gpu");
        }
    }

    /**
     * Same mapping again; for example, setEncodeDevice(0) writes "cpu" to the encodeDevice key.
     */
    public void setEncodeDevice(int device) {
        if(device == CPU) {
            getEncodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getEncodeDevice().setStringValue("gpu");
        }
    }

    /**
     * String setters pass the argument straight to setValue without checking it.
     */
    public void setEncodePreset(String encodePreset) {
        getEncodePreset().setValue(encodePreset);
    }

    public void setEncodeThread(int encodeThread) {
        getEncodeThread().setValue(encodeThread);
    }

    /**
     * Width and height are set by independent calls; nothing here keeps them consistent with each
     * other.
     */
    public void setHeight(int height) {
        getHeight().setValue(height);
    }

    public void setOutput(String output) {
        getOutput().setValue(output);
    }

    public void setResDir(String resDir) {
        getResDir().setValue(resDir);
    }

    public void setWidth(int width) {
        getWidth().setValue(width);
    }

    public void setWorkDir(String workDir) {
        getWorkDir().setValue(workDir);
    }

    public void setAudioDir(String audioDir) {
        getAudioDir().setValue(audioDir);
    }

    public void setAudioSampleRate(int audioSampleRate) {
        getAudioSampleRate().setValue(audioSampleRate);
    }

    public void setAudioPreviewBufferSize(int audioPreviewBufferSize) {
        getAudioPreviewBufferSize().setValue(audioPreviewBufferSize);
    }

    public void setAudioPreviewQueueMinSize(int audioPreviewQueueMinSize) {
        getAudioPreviewQueueMinSize().setValue(audioPreviewQueueMinSize);
    }

    public void setAudioPreviewQueueMaxSize(int audioPreviewQueueMaxSize) {
        getAudioPreviewQueueMaxSize().setValue(audioPreviewQueueMaxSize);
    }

    public void setVideoEncodeProfile(String videoEncodeProfile) {
        getVideoEncodeProfile().setValue(videoEncodeProfile);
    }

    public void setVideoEncodeLevel(String videoEncodeLevel) {
        getVideoEncodeLevel().setValue(videoEncodeLevel);
    }

    /**
     * Takes a double so that the fractional intervals accepted by the DoubleArgument wrapper are
     * preserved.
     */
    public void setVideoEncodeKeyFrameInterval(double videoEncodeKeyFrameInterval) {
        getVideoEncodeKeyFrameInterval().setValue(videoEncodeKeyFrameInterval);
    }

    public void setAudioEncodeInputSize(int audioEncodeInputSize) {
        getAudioEncodeInputSize().setValue(audioEncodeInputSize);
    }

    public void setAudioEncodeBitrate(int audioEncodeBitrate) {
        getAudioEncodeBitrate().setValue(audioEncodeBitrate);
    }
}
