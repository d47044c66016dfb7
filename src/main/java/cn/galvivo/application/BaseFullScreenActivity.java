/*
 * Activity base that sets the window's fullscreen flag right after the shared BaseActivity setup
 * in onCreate.
 */
package cn.galvivo.application;

import android.os.Bundle;
import android.view.WindowManager;

public class BaseFullScreenActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
