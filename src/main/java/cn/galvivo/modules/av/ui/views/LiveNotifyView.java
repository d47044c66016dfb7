/*
 * Shows one live-room notice as an optional icon beside a text whose width is sized to fit.
 * bindNotify stores the notice, measures its text and sets the widths of both the text view and
 * the root view. It adds room for the icon only when an icon URL is present, and leaves the final
 * width in the public width field. Clicks on the view with id info pass the stored notice to the
 * registered callback.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class LiveNotifyView extends LinearLayout implements View.OnClickListener {
    private RoundRectImageView iconView;
    private TextView textView;
    private Context context;
    private LiveNotify notifyData;
    private LiveNotifyCallBack callBack;
    private View rootView;
    /**
     * Root width in pixels computed by the last bindNotify.
     */
    public int width;

    public LiveNotifyView(Context context) {
        super(context);
        initView(context);
    }

    public LiveNotifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveNotifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_live_notify, this, true);
        iconView = (RoundRectImageView) findViewById(R.id.img_icon);
        textView = (TextView) findViewById(R.id.tv_text);
        rootView = findViewById(R.id.root_view);
    }

    public void setLiveNotifyCallBack(LiveNotifyCallBack liveNotifyCallBack) {
        this.callBack = liveNotifyCallBack;
    }

    public void bindNotify(LiveNotify notify) {
        this.notifyData = notify;
        // Measured text width, rounded after adding 0.5, plus 13 dp. For a text measuring 100.2 px
        // with dp2px(13) at 26, round(100.7) = 101, so width is 127. notify.text must not be null
        // for measureText.
        width = Math.round(textView.getPaint().measureText(notify.text) + 0.5f) + AppUtil.dp2px
                (13);
        textView.setText(notify.text);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = width;
        textView.setLayoutParams(layoutParams);
        if (EmptyCheckUtil.hasText(notify.icon_url)) {
            iconView.setVisibility(VISIBLE);
            ImageLoader.loadImageDirect(context, notify.icon_url, 0, iconView);
            // Only the root grows for the icon; the text view keeps the width set above. With
            // dp2px(24) at 48, the root becomes 175.
            width += AppUtil.dp2px(24);
        } else {
            iconView.setVisibility(GONE);
        }

        ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
        rootParams.width = width;
        rootView.setLayoutParams(rootParams);
    }

    @Override
    public void onClick(View v) {
        // Ignored until a callback is set, and only clicks from the view with id info reach it.
        if (callBack == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.info:
                callBack.onNotifyClick(notifyData);
                break;
        }
    }

    public interface LiveNotifyCallBack {
        void onNotifyClick(LiveNotify notify);
    }
}
