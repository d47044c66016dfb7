/*
 * Keeps the screen on while the activity is visible: the flag is added on each resume and cleared
 * on stop.
 */
package cn.galvivo.application;

import android.view.WindowManager;

public class BaseScreenOnActivity extends BaseActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // 设置让屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 清除亮屏标志位
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
