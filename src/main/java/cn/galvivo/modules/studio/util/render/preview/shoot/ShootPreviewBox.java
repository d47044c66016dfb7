/*
 * Preview box that pairs a GL shoot view with a play-button image and a DualSoundPlayer, and
 * drives both from clicks. init inflates the layout and points both views' clicks at this box's
 * onClick, so the views and handler exist only after it runs. A button click on a view that
 * reports isDone stops sound and view and hides the button; otherwise it goes to the listener. A
 * tap on a view that reports isReady starts the view and shows the button.
 */
package cn.galvivo.modules.studio.util.render.preview.shoot;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.studio.util.render.preview.PreviewBoxView;
import cn.galvivo.modules.studio.util.render.sound.pair.DualSoundPlayer;

import com.galmelix.zhang.gles20.view.GLES20SurfaceShootView;

public class ShootPreviewBox extends PreviewBoxView {

    /**
     * Receives the play-button click only when the shoot view is not yet done.
     */
    public interface PreviewBoxListener {
        void onPlayRequested();
    }

    private GLES20SurfaceShootView shootView;
    private PreviewBoxListener listener;
    private DualSoundPlayer soundController;

    public ShootPreviewBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShootPreviewBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        // The layout is attached to this box, and must contain show_view and play ids for the
        // casts below.
        LayoutInflater.from(context).inflate(R.layout.shoot_preview_box, this, true);
        shootView = (GLES20SurfaceShootView) this.findViewById(R.id.show_view);
        shootView.setOnClickListener(this);
        imageView = (ImageView) this.findViewById(R.id.play);
        imageView.setOnClickListener(this);
        // The handler is bound to the looper of the thread that runs init.
        handler = new Handler();
        soundController = new DualSoundPlayer();
        this.context = context;
    }

    public void setOnPreviewBoxLisener(PreviewBoxListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == imageView) {
            if (shootView.isDone())
                pausePlayback();
            else if (listener != null) listener.onPlayRequested();
        } else if (v == shootView) {
            // Taps on the view are ignored unless it reports ready.
            if (shootView.isReady())
                resumePlayback();
        }
    }

    private void pausePlayback() {
        soundController.stop();
        shootView.stop();
        hidePlayButton();
    }

    private void resumePlayback() {
        // Sound is paused here, not stopped, while the shoot view is started.
        soundController.pause();
        shootView.start();
        showPlayButton();
    }

    public void hidePlayButton() {
        // GONE also frees the button's layout space, unlike FilmPreviewBox, which uses INVISIBLE.
        imageView.setVisibility(GONE);
    }

    public void showPlayButton() {
        imageView.setVisibility(VISIBLE);
    }

}
