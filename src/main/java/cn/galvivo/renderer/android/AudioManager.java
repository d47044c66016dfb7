package cn.galvivo.renderer.android;

import android.content.Context;

/**
 * The device's preferred audio output sample rate and buffer size, which the renderer's audio
 * preview uses to avoid resampling.
 */
public class AudioManager {

    public static final int DEFAULT_SAMPLE_RATE = 44100;
    public static final int DEFAULT_BUF_SIZE = 256;

    private static final AudioManager instance = new AudioManager();

    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private int bufSize = DEFAULT_BUF_SIZE;

    public static AudioManager getInstance() {
        return instance;
    }

    /**
     * Reads the output sample rate and frames per buffer the device reports; a value it doesn't
     * report keeps the default.
     */
    public void readOptimalSampleRateAndBufSize(Context context) {
        android.media.AudioManager audioManager =
                (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        sampleRate = parse(audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE), DEFAULT_SAMPLE_RATE);
        bufSize = parse(audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER), DEFAULT_BUF_SIZE);
    }

    private static int parse(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed > 0 ? parsed : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBufSize() {
        return bufSize;
    }
}
