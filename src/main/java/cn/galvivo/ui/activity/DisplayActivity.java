/*
 * Base class for screens that play media in a VideoBoxView. Subclasses supply the layout and check
 * their arguments, and the base finishes at once when those arguments are invalid. After setup it
 * wires the back button and starts delayed playback. It pauses playback in onPause, re-enables
 * resume in onResume and forwards activity results to the video box. videoBox is not assigned
 * here, so a subclass has to set it before onCreate reaches startPlaybackDelayed.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.ui.view.VideoBoxView;

public abstract class DisplayActivity extends BaseActivity implements
        View.OnClickListener {
    protected VideoBoxView videoBox;
    protected View backButton;

    protected abstract int getLayoutId();
    public abstract boolean hasToolbar();
    public abstract Integer getRequestId();

    protected abstract boolean hasValidArguments();
    public abstract void setupListeners();
    public abstract void loadData();

    public abstract String getTitleText();
    public abstract String getSubtitleText();
    public abstract String getFooterText();

    protected void initBackButton() {
        backButton = findViewById(R.id.topBarLeftBtn);
    }

    public void onReset() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init view
        setContentView(getLayoutId());

        // Runs after setContentView, so subclasses can look up views while checking their
        // arguments.
        if (!hasValidArguments()) {
            //if no valid arguments, return immediately
            finish();
            return;
        }

        //init fields
        initBackButton();
        //init listeners
        if (backButton != null) {
            backButton.setOnClickListener(this);
            setBackFuncView(backButton);
        }

        videoBox.startPlaybackDelayed();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            closeActivity();
        }
    }

    private void closeActivity() {
        // A download that is still in progress is cancelled before the screen closes.
        if (videoBox.isDownloading()) {
            videoBox.cancelDownload();
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoBox.suspendPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoBox.enableResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        videoBox.onActivityResult(requestCode, resultCode, data);
    }

}
