/*
 * Shows a single scenario as a card. A fixed layout is inflated and its child views are bound
 * through ButterKnife. setData fills in the rounded cover with a placeholder, the duration text
 * and a type badge, and hides the head image. The remaining setters let the caller override
 * individual corner icons, the top-right text, and the head visibility afterwards.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.util.ImageLoader;

/**
 * scenarios view
 */

public class ScenariosView extends FrameLayout {

    /**
     * Filled by ButterKnife.bind in the constructor; they are package-visible so the generated
     * binder can assign them.
     */
    @BindView(R.id.iv_cover) ImageView ivCover;
    @BindView(R.id.iv_left_top) ImageView ivLeftTop;
    @BindView(R.id.iv_right_top) ImageView ivRightTop;
    @BindView(R.id.tv_left_bottom) TextView tvLeftBottom;
    @BindView(R.id.iv_right_bottom) ImageView ivRightBottom;
    @BindView(R.id.iv_center) ImageView ivCenter;
    @BindView(R.id.tv_top_right) TextView tvTopRight;
    @BindView(R.id.iv_head) ImageView ivHead;

    private ScenariosJSONBean data;

    public ScenariosView(Context context) {
        this(context, null);
    }

    public ScenariosView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScenariosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached to this view, so the returned root is this view itself, and the
        // bindings resolve inside it.
        View v = LayoutInflater.from(context).inflate(R.layout.view_scenarios_view, this);
        ButterKnife.bind(this, v);
    }

    public void setData(ScenariosJSONBean data) {
        this.data = data;

        // data must be non-null. data.type is switched on in getTypeIcon, and switching on a null
        // String throws NullPointerException.
        ImageLoader.loadImageRounded(getContext(), data.vista_path, R.drawable.placeholder_160_90, 4, ivCover);
        tvLeftBottom.setText(data.duration);
        // Only "photo" yields an icon. For any other type the bottom-right image is left as it
        // was.
        if (getTypeIcon(data.type) != -1) {
            ivRightBottom.setImageResource(getTypeIcon(data.type));
        }
        // Every setData hides the head, so showHead must be called after setData for the head to
        // appear.
        ivHead.setVisibility(GONE);
    }

    public void setTopLeftIcon(int iconRes) {
        ivLeftTop.setImageResource(iconRes);
    }

    public void setTopRightTv(String content) {
        tvTopRight.setText(content);
    }

    public void showHead() {
        ivHead.setVisibility(VISIBLE);
    }

    public void setBottomRightIcon(int iconRes) {
        ivRightBottom.setImageResource(iconRes);
    }

    public void setCenterIcon(int iconRes) {
        ivCenter.setImageResource(iconRes);
    }

    /**
     * Returns -1 as a "no badge" sentinel for any type without an icon, including unknown ones.
     */
    private int getTypeIcon(String type) {
        switch (type) {
            case "video":
                return -1;
            case "text":
                return -1;
            case "photo":
                return R.drawable.short_film_preview_album;
            case "header":
                return -1;
        }
        return -1;
    }
}
