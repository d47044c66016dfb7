package cn.galvivo.renderer.renderer.argument;

import cn.galvivo.renderer.library.foundation.NativeObject;

public class ArgumentSet extends NativeObject {
    /**
     * Device codes accepted by the set*Device methods, which store them as the strings "cpu" and
     * "gpu".
     */
    public static final int CPU = 0;
    public static final int GPU = 1;

    public native ArgumentSet init();

    public native StringArgument getType();

    public native IntArgument getBitrate();

    public native DeviceArgument getDecodeDevice();

    /**
     * Background, foreground and user video each have their own decode device, apart from the
     * general decode device.
     */
    public native DeviceArgument getBackgroundVideoDecodeDevice();
    public native DeviceArgument getForegroundVideoDecodeDevice();
    public native DeviceArgument getUserVideoDecodeDevice();

    public native DeviceArgument getEncodeDevice();

    public native StringArgument getEncodePreset();

    public native IntArgument getEncodeThread();

    public native IntArgument getWidth();

    public native IntArgument getHeight();

    public native StringArgument getOutput();

    public native StringArgument getWorkDir();

    public native StringArgument getResDir();

    public native BoolArgument getProgress();

    public native StringArgument getSocket();

    public native StringArgument getConfigPath();

    public native StringArgument getConfigSection();

    public native BoolArgument getTwoPassLog();

    public native StringArgument getAudioDir();

    public native IntArgument getAudioSampleRate();

    public native IntArgument getAudioPreviewBufferSize();

    public native IntArgument getAudioPreviewQueueMinSize();

    public native IntArgument getAudioPreviewQueueMaxSize();

    public native StringArgument getVideoEncodeProfile();

    public native StringArgument getVideoEncodeLevel();

    public native DoubleArgument getVideoEncodeKeyFrameInterval();

    public native IntArgument getAudioEncodeInputSize();

    public native IntArgument getAudioEncodeBitrate();

    /**
     * Each setter fetches the argument object from its native getter and writes the value straight
     * through. No range is checked here, including width, height or the audio queue minimum and
     * maximum.
     */
    public void setBitrate(int bitrate) {
        getBitrate().setValue(bitrate);
    }

    /**
     * Any code other than CPU or GPU is ignored and leaves the current value unchanged.
     */
    public void setDecodeDevice(int device) {
        if(device == CPU) {
            getDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getDecodeDevice().setStringValue("gpu");
        }
    }

    /**
     * Same mapping as setDecodeDevice; unknown codes are ignored.
     */
    public void setBackgroundVideoDecodeDevice(int device) {
        if(device == CPU) {
            getBackgroundVideoDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getBackgroundVideoDecodeDevice().setStringValue("gpu");
        }
    }

    /**
     * Same mapping as setDecodeDevice; unknown codes are ignored.
     */
    public void setForegroundVideoDecodeDevice(int device) {
        if(device == CPU) {
            getForegroundVideoDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getForegroundVideoDecodeDevice().setStringValue("gpu");
        }
    }

    /**
     * Same mapping as setDecodeDevice; unknown codes are ignored.
     */
    public void setUserVideoDecodeDevice(int device) {
        if(device == CPU) {
            getUserVideoDecodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getUserVideoDecodeDevice().setStringValue("gpu");
        }
    }

    /**
     * Same mapping as setDecodeDevice; unknown codes are ignored.
     */
    public void setEncodeDevice(int device) {
        if(device == CPU) {
            getEncodeDevice().setStringValue("cpu");
        } else if(device == GPU) {
            getEncodeDevice().setStringValue("gpu");
        }
    }

    public void setEncodePreset(String encodePreset) {
        getEncodePreset().setValue(encodePreset);
    }

    public void setEncodeThread(int encodeThread) {
        getEncodeThread().setValue(encodeThread);
    }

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
     * The key frame interval is the only double-valued argument.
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
