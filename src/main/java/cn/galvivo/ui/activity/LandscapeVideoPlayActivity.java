/*
 * Reuses VideoPlayActivity's playback and shows the exit full-screen button unless the launching
 * intent sets show_btn_un_full_screen to false.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.view.View;

/**
 * 横屏视频播放
 */
public class LandscapeVideoPlayActivity extends VideoPlayActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().getBooleanExtra("show_btn_un_full_screen", true)){
            unFullScreenBtn.setVisibility(View.VISIBLE);
        }
    }

}
