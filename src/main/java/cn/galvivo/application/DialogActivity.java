/*
 * Activity base that plays the zoom transition each time it finishes, while finishAnimEnabled is
 * set.
 */
package cn.galvivo.application;

import cn.galvivo.R;

public class DialogActivity extends BaseActivity {
    private boolean finishAnimEnabled = true;

    @Override
    public void finish() {
        super.finish();
        if (finishAnimEnabled) {
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
    }
}
