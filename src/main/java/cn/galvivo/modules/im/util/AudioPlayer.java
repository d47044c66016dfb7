package cn.galvivo.modules.im.util;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one voice message at a time; starting another or stop() ends the one playing and tells its
 * listener.
 */
public class AudioPlayer {

    public interface PlaybackListener {
        void onStop();
    }

    private static AudioPlayer instance;

    private MediaPlayer player;
    private PlaybackListener listener;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(FileInputStream input) throws IOException {
        stop();
        player = new MediaPlayer();
        player.setDataSource(input.getFD());
        player.setOnCompletionListener(mp -> stop());
        player.prepare();
        player.start();
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        PlaybackListener stopped = listener;
        listener = null;
        if (stopped != null) {
            stopped.onStop();
        }
    }
}
