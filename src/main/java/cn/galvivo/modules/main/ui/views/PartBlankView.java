/*
 * Shows a blank-state panel with an icon, a message and an optional tip. The message depends on
 * the given text, on whether the network is reachable and on a flag. setInfo is showInfo with the
 * flag false, so it swaps in a no-network icon and message when the network is down. With the flag
 * true, the network is not checked at all. The tip's visibility is set separately through
 * setTipVisible and is not touched by showInfo.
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
import cn.galvivo.util.NetworkUtils;

public class PartBlankView extends RelativeLayout {
    private Context context;
    private ImageView iconView;
    private TextView infoText;
    private TextView tipText;

    public PartBlankView(Context context) {
        super(context);
        initView(context);
    }

    public PartBlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PartBlankView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.group_recommend_blank, this, true);
        iconView = (ImageView) view.findViewById(R.id.iv_blank_info);
        infoText = (TextView) view.findViewById(R.id.tv_blank_info);
        tipText = (TextView) view.findViewById(R.id.tv_recommend_tip);
    }

    /**
     * GONE frees the tip's space in the layout, unlike INVISIBLE.
     */
    public void setTipVisible(boolean visible) {
        if (visible) {
            tipText.setVisibility(VISIBLE);
        } else {
            tipText.setVisibility(GONE);
        }
    }

    public void setInfo(String text) {
        showInfo(text, false);
    }

    /**
     * The icon is reset to the default first, so a no-network icon from an earlier call does not
     * stay once the text path is taken; in either text path, a null text falls back to the no_date
     * string.
     */
    public void showInfo(String text, boolean alwaysShowText) {
        iconView.setImageResource(R.drawable.none);
        if (alwaysShowText) {
            if (text != null) {
                infoText.setText(text);
            } else {
                infoText.setText(R.string.no_date);
            }
        } else {
            // When offline, any text passed in is discarded and the no-network message is shown
            // instead.
            if (NetworkUtils.isNetworkAvailable()) {
                if (text != null) {
                    infoText.setText(text);
                } else {
                    infoText.setText(R.string.no_date);
                }
            } else {
                iconView.setImageResource(R.drawable.no_wifi);
                infoText.setText(R.string.no_net);
            }
        }
    }
}
