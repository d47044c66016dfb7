/*
 * Carries out one SoundRequest against the playlist track on SoundTrackPlayer's single worker
 * thread. run dispatches on the request's option. Start builds segments through SoundUtils.handle
 * and plays the segment under the chosen frame. setVolume switches source where a segment changes
 * and applies the level. Pause, resume and stop act on the shared MediaPlayer. IOException and
 * IllegalStateException are logged and swallowed, so later queued tasks still run.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import android.media.MediaPlayer;

import cn.galvivo.modules.studio.util.render.sound.common.SoundUtils;
import cn.galvivo.server.bean.film.ResourceAudio;

import java.io.IOException;

public class AudioTask implements Runnable {

    private SoundTrackPlayer player;
    private SoundRenderState state;
    private SoundRequest request;

    public AudioTask(SoundRequest request, SoundRenderState state,
                     SoundTrackPlayer player) {
        this.request = request;
        this.state = state;
        this.player = player;
    }

    /**
     * The frame offset becomes milliseconds at 15 frames a second, then the audio's start time in
     * seconds is added: offset 30 with start 1.5 gives 2000 + 1500 = 3500 ms.
     */
    private void playSegment(ResourceAudio audio, int offsetFrame) throws IOException {
        // 15 帧每秒
        int seekTo = offsetFrame * 1000 / 15;
        //start顺延时长
        int start = Math.round(audio.getStart() * 1000);
        //seekTo + 顺延时长
        seekTo = seekTo + start;
        String audioName = SoundUtils.getLocalPath(audio);
        MediaPlayer mediaPlayer = player.prepareMediaPlayer();

        mediaPlayer.setDataSource(audioName);
        mediaPlayer.prepare();
        // Playback starts muted; the next setVolume request applies the real level.
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.seekTo(seekTo);
        mediaPlayer.start();

    }

    @Override
    public void run() {
        if (request == null) return;
        switch (request.option) {
            case start:
                startPlayback();
                break;
            case setVolume:
                updateVolume();
                break;
            case pause:
                pausePlayback();
                break;
            case resume:
                resumePlayback();
                break;
            case stop:
                stopPlayback();
                break;
        }
    }

    private void startPlayback() {
        SoundUtils.INS.handle(state, request.audios, request.scenarios, request.keepTiming);
        state.currentFrame = state.frames.get(request.frameIndex);

        for (int i = 0; i < state.segments.size(); i++) {
            AudioSegment segment = state.segments.get(i);

            // Both tests reduce to currentFrame <= start, so the loop ends at the first segment
            // starting at or after the current frame. With starts 0 and 100, frame 100 plays
            // nothing.
            if (state.currentFrame < segment.getStartFrame() || state.currentFrame <= segment.getStartFrame())
                break;
            // A segment plays only when its successor starts after the current frame, or when it
            // is the last segment. With starts 0 and 100 and frame 150, segment 0 is skipped and
            // the last one plays from offset 50.
            if (i < state.segments.size() - 1) {
                AudioSegment nextSegment = state.segments.get(i + 1);
                if (state.currentFrame < nextSegment.getStartFrame()) {
                    try {
                        playSegment(segment.getAudio(), state.currentFrame - segment.getStartFrame());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    playSegment(segment.getAudio(), state.currentFrame - segment.getStartFrame());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateVolume() {
        // The request's frame count plus the frame recorded at start gives the absolute frame used
        // for both lookups below.
        int frameInRenderTotal = request.frameOffsetTotal + state.currentFrame;
        AudioSegment segment = SoundUtils.INS.getChangeFramePoint(state, frameInRenderTotal);
        // When getChangeFramePoint returns a segment, its audio replaces the current source and
        // plays from frame offset 0, plus the audio's own start time.
        if (segment != null) {
            try {
                playSegment(segment.getAudio(), 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The level SoundUtils.getVolume gives for this frame is scaled by the request's ratio.
        float volume =
                SoundUtils.INS.getVolume(state, frameInRenderTotal, 15) * request.volumeRatio;
        if (player.getMediaPlayer() != null) {
            try {
                player.getMediaPlayer().setVolume(volume, volume);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void pausePlayback() {
        if (player.getMediaPlayer() != null) {
            try {
                player.getMediaPlayer().pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void resumePlayback() {
        if (player.getMediaPlayer() != null) {
            try {
                player.getMediaPlayer().start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopPlayback() {
        if (player.getMediaPlayer() != null) {
            try {
                // release nulls the player, so the next start gets a fresh MediaPlayer from
                // prepareMediaPlayer.
                player.getMediaPlayer().stop();
                player.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
