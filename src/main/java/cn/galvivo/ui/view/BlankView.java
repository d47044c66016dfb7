/*
 * Placeholder view inside a pull-to-refresh container that shows an image, a message and an
 * optional action text. initViews installs the refresh header and footer, turns pull refresh off
 * and inflates blank_view as the content. updateInfo then picks the image and message from the
 * data flag, the network state and the given text.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;

import com.andview.refreshview.XRefreshView;

/**
 * 提示的View，显示提示文案和图片，并且还有下拉刷新
 */
public class BlankView extends XRefreshView{

    private ImageView imageView;
    private TextView infoView;
    private TextView optionView;

    /**
     * Restored at the start of every updateInfo, so a no-network image from an earlier call is
     * replaced; setImageResource changes it.
     */
    private int imageResId = R.drawable.none;

    public BlankView(Context context) {
        this(context, null);
    }

    public BlankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        RefreshHeaderView header = new RefreshHeaderView(context);

        setCustomHeaderView(header);
        // Pull refresh starts disabled.
        setPullRefreshEnable(false);

        View blankView = LayoutInflater.from(context).inflate(R.layout.blank_view, this, false);
        addView(blankView);
        infoView = (TextView) blankView.findViewById(R.id.blank_info);
        imageView = (ImageView) blankView.findViewById(R.id.blank_image);
        optionView = (TextView) blankView.findViewById(R.id.option_text);
        setCustomFooterView(new RefreshFooterView(context));
    }

    public void setMarginTop(int marginTop) {
        // Casts to LinearLayout params, so the image must sit directly inside a LinearLayout in
        // blank_view.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        layoutParams.topMargin = marginTop;
        imageView.setLayoutParams(layoutParams);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        imageResId = resId;
    }

    /**
     * 设置提示文案，若无网络则显示无网络提示，否则显示传递的文案
     * @param text  提示文案
     */
    public void setInfo(String text) {
        // Passes hasData as false, so with no network the text is replaced by the no-network
        // message.
        updateInfo(text, false);
    }

    /**
     * 设置提示文案，根据传入的数据状态，和网络状态显示
     *  有数据   -- 不检查网络              - 传入的提示（为空时显示无数据提示）
     *  无数据   -- 无网络                  - 网络异常
     *  无数据   -- 有网络                  - 传入的提示（为空时显示无数据提示）
     * @param info      提示文案
     * @param hasData   是否有数据
     */
    public void updateInfo(String info, boolean hasData){
        imageView.setImageResource(imageResId);
        // With data the network is not checked; a null info shows no_date, while an empty string
        // is shown as it is.
        if (hasData) {
            if (info != null) {
                infoView.setText(info);
            } else {
                infoView.setText(R.string.no_date);
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                imageView.setImageResource(R.drawable.no_wifi);
                infoView.setText(R.string.no_net);
            } else {
                if (info != null){
                    infoView.setText(info);
                } else {
                    infoView.setText(R.string.no_date);
                }
            }
        }
    }

    public void setOptionText(String optText){
        // Empty or missing text leaves the option view as it was, so this call never hides an
        // option that is already shown.
        if(EmptyCheckUtil.hasText(optText)){
            optionView.setVisibility(VISIBLE);
            optionView.setText(optText);
        }
    }

    public TextView getOptionTextView() {
        return optionView;
    }
}
