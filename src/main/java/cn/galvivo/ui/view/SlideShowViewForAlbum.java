/*
 * Ties slide playback to background music. A single listener receives start, finish, error and
 * per-frame events from both renderers created in the constructor, and forwards each one to an
 * optional preview listener. On finish it also stops the MusicPlayer. While fadeEnabled is set,
 * each rendered frame adjusts the player's volume for a fade-in and a fade-out; the flag starts
 * false and is cleared on finish and on error.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.galvivo.modules.studio.util.render.sound.music.MusicPlayer;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.SlideRenderHandler.SlideRenderListener;
import cn.galvivo.modules.studio.util.slide.render.handler.effect.SlideRenderer;

public class SlideShowViewForAlbum extends SlideShowView {
    private boolean fadeEnabled = false;

    private SlideRenderListener previewListener;
    private SlideRenderer playbackHandler;
    private cn.galvivo.modules.studio.util.slide.render.handler.stunning.renderer.SlideRenderer frameHandler;
    private MusicPlayer soundPlayer;

    private SlideRenderListener renderListener = new SlideRenderListener() {
        // The fade-in lasts 15 frames and the fade-out lasts 45 frames.
        private final int fadeInFrames = 15, fadeOutFrames = 15 * 3;

        @Override
        public void onStart() {
            if (previewListener != null) {
                previewListener.onStart();
            }
        }

        @Override
        public void onFinish() {
            // The music stops before the event is forwarded, whether or not a preview listener is
            // set.
            soundPlayer.stop();
            fadeEnabled = false;
            if (previewListener != null) {
                previewListener.onFinish();
            }

        }

        @Override
        public void onError(SlideException e) {
            fadeEnabled = false;
            if (previewListener != null) {
                previewListener.onError(e);
            }
        }

        @Override
        public void onFrameRendered(int totalFrameNum, int currentFrameIndex) {

            // Fades the music in over the first frames and out over the last ones
            if (fadeEnabled) {
                float ratio = 1F;
                // The volume is scaled by position in the show. Frame 6 gives 6/15 = 0.4, and with
                // 300 frames in total, frame 270 leaves 30 frames, giving 30/45 ≈ 0.67. Frames
                // between 15 and total minus 45 play at full volume.
                if (currentFrameIndex < fadeInFrames) {
                    ratio = 1F * currentFrameIndex * 1F / fadeInFrames;
                } else {
                    int leftFrame = totalFrameNum - currentFrameIndex;
                    if (leftFrame < fadeOutFrames) {
                        ratio = 1F * leftFrame * 1F / fadeOutFrames;
                    }
                }

                soundPlayer.setVolume(ratio);

            }

            if (previewListener != null) {
                previewListener.onFrameRendered(totalFrameNum,
                        currentFrameIndex);
            }
        }
    };

    public SlideShowViewForAlbum(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both renderers share renderListener, so their events reach the same fade logic and the
        // same preview listener.
        playbackHandler = new SlideRenderer();
        playbackHandler.setListener(renderListener);

        frameHandler = new cn.galvivo.modules.studio.util.slide.render.handler.stunning.renderer.SlideRenderer();
        frameHandler.setListener(renderListener);
        soundPlayer = new MusicPlayer();
    }

    public SlideRenderListener getOnPreviewListener() {
        return previewListener;
    }

    /**
     * The listener may be null, because each forwarding call checks for null first.
     */
    public void setOnPreviewListener(SlideRenderListener previewListener) {
        this.previewListener = previewListener;
    }
}
