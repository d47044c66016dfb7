/*
 * Top bar for an in-app web page. It inflates top_bar_h5 and exposes setters for the title, for
 * the close, share and settings buttons, and for an H5Progress bar. setProgress forwards the value
 * and, when it is exactly 100, hides the bar 300 ms later via the app's main handler.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;

public class H5TopBar extends LinearLayout {
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleView;
    private ImageView shareButton;
    private ImageView settingButton;
    private H5Progress progressBar;

    public H5TopBar(Context context) {
        this(context, null);
    }

    public H5TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public H5TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.top_bar_h5, this, true);
        backButton = findViewById(R.id.top_bar_back);
        closeButton = findViewById(R.id.top_bar_close_left);
        // Called right after closeButton is looked up, so it has a view to act on; the close
        // button therefore starts hidden.
        setCloseVisibility(false);
        titleView = findViewById(R.id.top_bar_title);
        shareButton = findViewById(R.id.top_bar_share_right);
        settingButton = findViewById(R.id.top_bar_setting);
        progressBar = findViewById(R.id.top_bar_progress);
    }

    /**
     * 设置close按钮的显示
     */
    public void setCloseVisibility(boolean visible) {
        closeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setShareVisibility(boolean visible) {
        shareButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Hides the settings button by shrinking its width to 0 instead of changing its visibility.
     * Showing it sets a fixed 44dp width, whatever width the layout gave it.
     */
    public void setMoreBtnVisibility(boolean visible) {
        ViewGroup.LayoutParams params = settingButton.getLayoutParams();
        params.width = visible ? AppUtil.dp2px(44) : 0;
        settingButton.setLayoutParams(params);
    }

    public void setTitle(String titleVal) {
        titleView.setText(titleVal);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Only exactly 100 schedules hiding; lower values just change the drawn width. The hide
        // runs 300 ms later, so the full bar stays drawn for that time.
        if (progress == 100) {
            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(GONE);
                }
            }, 300);
        }
    }
}
