/*
 * Plays the cached film's drama full screen with the screen kept on. FilmPreviewBox does the
 * playback. Its listener only reacts to onPlay, by reloading the drama from SlideCache. Resuming
 * reloads it after a one-second delay, pausing stops playback, and the back view clears the
 * keep-on flag before closing.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.modules.studio.util.render.preview.video.FilmPreviewBox;
import cn.galvivo.util.AppUtil;

public class FullScreenPreviewActivity extends BaseActivity implements View.OnClickListener{

    private FilmPreviewBox previewBox;
    private View backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN is added before setContentView so the layout is measured without the
        // status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtil.keepScreenOn(this);
        setContentView(R.layout.activity_full_screen_preview);
        previewBox = (FilmPreviewBox)this.findViewById(R.id.preview);
        previewBox.applyPlayBtnStyle();
        previewBox.setOnPreviewBoxLisener(new FilmPreviewBox.FilmPreviewListener() {
            @Override
            public void onRectChanged(int newX, int newY, int width, int height) {

            }
            @Override
            public void onPlay() {
                // Play reloads the drama from SlideCache each time, so it uses the cache's current
                // film.
                previewBox.loadDrama(SlideCache.INS().film().getDrama());
            }
            @Override
            public void onPause() {
            }

            @Override
            public void onFinish() {

            }
            @Override
            public void onTap() {

            }
        });

        backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // The load waits 1000 ms after every resume, including the first, rather than running at
        // once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                previewBox.loadDrama(SlideCache.INS().film().getDrama());
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps playback from continuing while the screen is not visible; onResume
        // starts it again.
        previewBox.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        if(v == backView){
            // Only the back view clears the keep-screen-on flag; other ways of leaving go through
            // finish without this call.
            AppUtil.cancelKeepScreenOn(this);
            this.finish();
        }
    }
}
