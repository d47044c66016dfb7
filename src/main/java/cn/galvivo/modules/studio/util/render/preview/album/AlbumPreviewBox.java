/*
 * Plays a slideshow preview of the shared album cache inside a view that inflates a GL surface and
 * a play button. `play` asks `RenderAdapter` for a section group built from `albumCache` and hands
 * it to the surface together with a new `RenderListener`. The surface then calls back into that
 * listener, which ties the `MusicPlayer` volume to the playback position. The listener also starts
 * the music once the surface reports completion, and on stop it stops the music and shows the play
 * button again. Click handling switches between play, stop and pause, and each switch is reported
 * to an optional `PreviewBoxListener`.
 */
package cn.galvivo.modules.studio.util.render.preview.album;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.modules.studio.util.render.preview.PreviewBoxView;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.render.sound.music.MusicPlayer;
import cn.galvivo.util.EmptyCheckUtil;

import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.text.TextSceneItem;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.utils.ProcedureUtils;
import com.galmelix.zhang.gles20.utils.TypeStop;
import com.galmelix.zhang.gles20.view.GLES20SurfaceAlbumView;

import java.util.List;

public class AlbumPreviewBox extends PreviewBoxView {


    private GLES20SurfaceAlbumView showView;
    private MusicPlayer soundTrack;
    /**
     * Set by `startProcedure` and read later by `RenderListener.onComplete` to decide whether the
     * soundtrack starts once the surface reports completion.
     */
    private boolean autoPlayOnStart = false;
    private PreviewBoxListener listener;
    private SlideAlbumCache albumCache;
    private float scaleRatio;

    public AlbumPreviewBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumPreviewBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.album_preview_box, this, true);
        showView = (GLES20SurfaceAlbumView) findViewById(R.id.show_view);
        showView.setOnClickListener(this);

        imageView = (ImageView) findViewById(R.id.play);
        imageView.setOnClickListener(this);

        handler = new Handler();
        soundTrack = new MusicPlayer();
        albumCache = SlideCache.INS().album();
    }

    @Override
    public void onClick(View v) {
        // The play button acts as a toggle: when the surface reports it is done it goes to
        // `stopPreview`, otherwise `play` builds and starts a fresh procedure.
        if (v == imageView) {
            if (showView.isDone()) {
                stopPreview();
            } else {
                play();
            }
        } else if (v == showView) {
            if (showView.isReady()) {
                pausePreview();
            }
            imageView.setVisibility(VISIBLE);
            if (listener != null)listener.onTouch();
        }
    }

    /**
     * A new instance is registered with the surface on every `startProcedure`, so each run's
     * callbacks drive the shared `soundTrack`, `imageView` and `listener` of the enclosing box.
     */
    public class RenderListener implements SectionCallback<TextSceneItem<?>>{

        private final int fadeInFrames = 15;    // 淡入
        private final int fadeOutFrames = 45;   // 淡出

        public RenderListener(){
        }

        @Override
        public void onSectionsAdded(List<TextSceneItem<?>> sections, int start) {

        }

        @Override
        public void onSectionsReady(int idx, List<TextSceneItem<?>> effects, int seek, int total) {
            // Volume ramps linearly over the first 15 and last 45 frames. For example, seek 5
            // gives 5/15 ≈ 0.33, and with total 300 a seek of 270 gives 30/45 ≈ 0.67. If a clip is
            // short enough for both windows to apply, the fade-in branch wins.
            float volume = 1.0f;
            if (seek < fadeInFrames) {
                volume *= 1.0f*seek/fadeInFrames;
            } else if (total - seek < fadeOutFrames) {
                volume *= 1.0f*(total-seek)/fadeOutFrames;
            }
            soundTrack.setVolume(volume);
        }

        @Override
        public void onComplete() {
            // View changes are posted to the handler created in `init`, so they run on that
            // handler's thread rather than on whichever thread issued the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                    if (autoPlayOnStart){
                        soundTrack.play();
                    }
                }
            });
        }

        @Override
        public void onStop(TypeStop typeStop) {
            // The music is stopped directly on the callback thread, while the button and the
            // finish notification are posted through the handler.
            soundTrack.stop();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            });
        }
    }

    public void play() {
        if (listener != null) this.listener.onStart();
        // Always starts from frame 0 with autoplay on, so the music begins as soon as the surface
        // calls `onComplete`.
        startProcedure(RenderAdapter.INS.getProcedure(albumCache, false), 0, true, 0);
    }

    private void startProcedure(SectionGroup<?,?> sgroup, int seek, boolean autoPlay, float ratio) {
        // Stopping the music and releasing the surface first keeps the previous run's sections and
        // sound from overlapping the new one.
        resetPreview();
        autoPlayOnStart = autoPlay;
        scaleRatio = ratio;
        // With an empty group nothing is added, so the surface stays in its released state after
        // the reset.
        if (EmptyCheckUtil.hasCollectionItems(sgroup.getSections())) {
            showView.addItem(new RenderListener(), sgroup, seek);
        }
    }

    private void pausePreview() {
        if (this.listener != null) this.listener.onPause();
        soundTrack.pause();
        showView.start();
    }

    private void stopPreview() {
        if (listener != null) this.listener.onStop();
        imageView.setVisibility(View.GONE);
        soundTrack.resume();
        showView.stop();
    }

    /**
     * Also called before every new procedure; it stops the soundtrack and releases whatever the
     * surface holds.
     */
    public void resetPreview() {
        soundTrack.stop();
        showView.release();
    }

    public void setOnPreviewBoxLisener(PreviewBoxListener listener) {
        this.listener = listener;
    }

    public interface PreviewBoxListener {
        void onTouch();
        void onFinish();
        void onStop();
        void onPause();
        void onStart();
    }

    public int getDuration() {
        SectionGroup<?, ?> sgroup = RenderAdapter.INS.getProcedure(albumCache, false);
        // Rebuilds the section group from the cache and passes 15, the same rate at which
        // `StunningAdapter` turns seconds into frames. The float result is truncated toward zero
        // by `intValue`.
        return Float.valueOf(ProcedureUtils.INS.getDuration(sgroup, 15)).intValue();
    }
}
