/*
 * Owns the MediaPlayer for the playlist track and a single-thread executor. Each public command
 * becomes a SoundRequest wrapped in an AudioTask and submitted, so commands run one at a time, in
 * call order, off the caller's thread. The tasks share the state that startPlayback replaces. They
 * reach the player through prepareMediaPlayer, getMediaPlayer and release.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import android.media.MediaPlayer;

import cn.galvivo.modules.studio.util.render.sound.common.SoundPlayOption;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.DebugLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundTrackPlayer {
    private MediaPlayer mediaPlayer;
    private ExecutorService executor;
    /**
     * Replaced by a new instance on each startPlayback, and null before the first one. Each task
     * keeps the reference it was given, so a task still queued may act on the state of an earlier
     * start.
     */
    public SoundRenderState state;

    public SoundTrackPlayer() {
        executor = Executors.newSingleThreadExecutor();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public MediaPlayer prepareMediaPlayer() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else {
            // A reused player is stopped if it is playing, then reset so it accepts a new data
            // source.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        return mediaPlayer;
    }
    //--------------Public methods------------------//
    public void startPlayback(List<ResourceAudio> audios, List<Scenario> scenarios, int frameIndex, boolean keepTiming) {
        DebugLog.print("-----audio------start");
        state = new SoundRenderState();
        SoundRequest request = new SoundRequest();
        request.option = SoundPlayOption.start;
        request.audios = audios;
        request.keepTiming = keepTiming;
        request.scenarios = scenarios;
        request.frameIndex = frameIndex;
        executor.submit(new AudioTask(
                request,
                state,
                this));
    }

    public void setFrameVolume(int frameInRenderTotal, float ratio) {
        DebugLog.print("-----audio------setVolume frameInRenderTotal: " + frameInRenderTotal + ", ratio: " + ratio);
        SoundRequest request = new SoundRequest();
        request.option = SoundPlayOption.setVolume;
        // Stored as frameOffsetTotal; AudioTask adds state.currentFrame to it before looking up
        // the volume.
        request.frameOffsetTotal = frameInRenderTotal;
        request.volumeRatio = ratio;
        executor.submit(new AudioTask(
                request,
                state,
                this));
    }

    public void pause() {
        DebugLog.print("-----audio------pause");
        SoundRequest request = new SoundRequest();
        request.option = SoundPlayOption.pause;
        executor.submit(new AudioTask(
                request,
                state,
                this));
    }

    public void resume() {
        DebugLog.print("-----audio------resume");
        SoundRequest request = new SoundRequest();
        request.option = SoundPlayOption.resume;
        executor.submit(new AudioTask(
                request,
                state,
                this));
    }

    public void stop() {
        DebugLog.print("-----audio------stop");
        SoundRequest request = new SoundRequest();
        request.option = SoundPlayOption.stop;
        executor.submit(new AudioTask(
                request,
                state,
                this));
    }

    public void release() {
        DebugLog.print("-----audio------release");
        // Expects a non-null player; AudioTask.stopPlayback calls this only after checking, on the
        // executor thread.
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
