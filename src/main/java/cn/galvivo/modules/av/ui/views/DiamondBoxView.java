/*
 * Displays a prize box whose picture depends on boxType, plus an optional count drawn as digit
 * images. It also shows one of three status areas: wait-time text, an open label, or a progress
 * bar. showWaiting, showOpening and showOpened each set the status area and the box picture
 * together. setOpenIng feeds the bar while it is shown. boxType and imageUrl are public fields
 * that must be set before those calls for the picture to match.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

public class DiamondBoxView extends RelativeLayout {
    public ImageView boxImage;
    private LinearLayout countLayout;
    private TextView progressText, openText;
    private RelativeLayout stateLayout;
    private DiamondProgressView progressView;
    private Context context;
    public String boxType;
    public String imageUrl;

    public DiamondBoxView(Context context) {
        this(context, null);
    }

    public DiamondBoxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiamondBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.view_diamond_box, this);
        countLayout = (LinearLayout) root.findViewById(R.id.ll_box_count);
        boxImage = (ImageView) root.findViewById(R.id.iv_pic);

        stateLayout = (RelativeLayout) root.findViewById(R.id.rl_state);
        progressText = (TextView) root.findViewById(R.id.tv_progress);
        openText = (TextView) root.findViewById(R.id.tv_open_diamond);
        progressView = (DiamondProgressView) root.findViewById(R.id.dpv_progress);
        this.context = context;
    }

    public void setBoxState(boolean isOpen) {
        // "box" is the only type with separate open and closed pictures, and "redpack" and
        // "benefit_packages" ignore isOpen. Any other value, null included, loads imageUrl with
        // the closed box as placeholder.
        if ("box".equals(boxType)) {
            if (isOpen) {
                boxImage.setImageResource(R.drawable.diamond_box_open_anim);

            } else {
                boxImage.setImageResource(R.drawable.diamond_box_close);
            }
        } else if ("redpack".equals(boxType)) {
            boxImage.setImageResource(R.drawable.red_envelope_studio);
        } else if ("benefit_packages".equals(boxType)) {
            boxImage.setImageResource(R.drawable.icon_diamond_bag);
        } else {
            ImageLoader.loadImage(context, imageUrl, R.drawable.diamond_box_close, boxImage);
        }

    }



    /**
     * Counts below 2, including zero and negatives, clear the count display. For example, 25 gives
     * an x image followed by gift_count_2 and gift_count_5, each 14 by 20 dp.
     */
    public void setDiamondCount(int count) {
        if (count < 2) {
            countLayout.removeAllViews();
            return;
        }
        String str = String.valueOf(count);


        ImageView xImage = new ImageView(context);
        xImage.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dp2px(14), AppUtil.dp2px(20)));
        xImage.setImageResource(R.drawable.gift_count_x);
        // Old images are cleared just before the new ones are added, so the layout never holds two
        // counts.
        countLayout.removeAllViews();
        countLayout.addView(xImage);

        for (int i = 0; i < str.length(); i++) {
            String temStr = str.substring(i, i + 1);
            // getIdentifier returns 0 when no drawable has that name in package "cn.galvivo". In
            // that case the digit 0 image is used.
            int resourceId = MyApplication.getContext().getResources().
                    getIdentifier("gift_count_" + temStr, "drawable", "cn.galvivo");
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dp2px(14), AppUtil.dp2px(20)));
            if (resourceId > 0) {
                imageView.setImageResource(resourceId);
            } else {
                imageView.setImageResource(R.drawable.gift_count_0);
            }
            countLayout.addView(imageView);
        }
    }

    /**
     * Step 1 shows only the wait text, step 2 only the open label, and step 3 only the progress
     * bar; any other value leaves visibilities as they are.
     */
    private void setProgressState(int step) {
        if (step == 1) {
            progressText.setVisibility(VISIBLE);
            openText.setVisibility(GONE);
            progressView.setVisibility(GONE);
        } else if (step == 2) {
            progressText.setVisibility(GONE);
            openText.setVisibility(VISIBLE);
            progressView.setVisibility(GONE);
        } else if (step == 3) {
            progressText.setVisibility(GONE);
            openText.setVisibility(GONE);
            progressView.setVisibility(VISIBLE);
        }
    }

    public void setWaitTime(String time) {
        progressText.setText(time);
    }

    public void showWaiting() {
        setProgressState(1);
        setBoxState(false);
        // Passing null to TextView.setText shows empty text until setWaitTime is called with a
        // value.
        setWaitTime(null);
    }

    public void showOpening() {
        setProgressState(2);
        setBoxState(false);
    }

    public void setOpenIng(float progress) {
        progressView.setProgress(progress);
    }

    public void showOpened() {
        setProgressState(3);
        setBoxState(true);
        // The bar is reset to empty as it appears, so progress from an earlier opening is not
        // shown.
        setOpenIng(0);
    }
}
