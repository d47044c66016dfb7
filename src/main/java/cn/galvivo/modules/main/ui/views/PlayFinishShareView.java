/*
 * Shows an end-of-playback panel with four share icons and a replay label. The view registers
 * itself as the click listener for all five, and onClick turns a click into a callback call:
 * replay calls onReplay, and each share icon calls onShare with its own fixed token string. The
 * callback is set through setPlayFinishShareViewCallBack, and clicks that arrive before it is set
 * are dropped.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

public class PlayFinishShareView extends RelativeLayout implements View.OnClickListener {

    private ImageView wechatButton;
    private ImageView pengyouquanButton;
    private ImageView qqButton;
    private ImageView qzoneButton;
    private PlayFinishShareCallback callback;
    private TextView replayText;

    /**
     * Receiver of the panel's actions; shareToken is one of the fixed strings "1", "2", "6" or "7"
     * chosen in onClick.
     */
    public interface PlayFinishShareCallback{
        void onShare(String shareToken);

        void onReplay();
    }

    /**
     * Holds a single receiver, and each call replaces the previous one; passing null makes later
     * clicks do nothing.
     */
    public void setPlayFinishShareViewCallBack(PlayFinishShareCallback playFinishShareCallback) {
        this.callback = playFinishShareCallback;
    }

    public PlayFinishShareView(Context context) {
        super(context);
        initView(context);
    }

    public PlayFinishShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PlayFinishShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Each child below gets this view as its listener right after lookup, so all clicks are
        // routed through onClick.
        LayoutInflater.from(context).inflate(R.layout.view_play_finish_share, this, true);
        pengyouquanButton = (ImageView) findViewById(R.id.img_share_pengyouquan);
        pengyouquanButton.setOnClickListener(this);
        wechatButton = (ImageView) findViewById(R.id.img_share_wechat);
        wechatButton.setOnClickListener(this);
        qqButton = (ImageView) findViewById(R.id.img_share_qq);
        qqButton.setOnClickListener(this);
        qzoneButton = (ImageView) findViewById(R.id.img_share_qzone);
        qzoneButton.setOnClickListener(this);
        replayText = (TextView) findViewById(R.id.tv_replay);
        replayText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Without a callback the click is dropped quietly, so clicking before setup has no effect.
        if (callback == null) return;
        // The view ID decides the action; an ID not listed here falls through the switch and
        // nothing happens.
        switch (view.getId()) {
            case R.id.tv_replay:
                callback.onReplay();
                break;
            case R.id.img_share_pengyouquan:
                callback.onShare("1");
                break;
            case R.id.img_share_wechat:
                callback.onShare("2");
                break;
            case R.id.img_share_qzone:
                callback.onShare("7");
                break;
            case R.id.img_share_qq:
                callback.onShare("6");
                break;
        }
    }
}
