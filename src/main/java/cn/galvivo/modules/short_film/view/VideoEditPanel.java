/*
 * A bottom panel for choosing how a video is framed (original, 1:1 cut or 16:9 cut) plus a rotate
 * action. Clicks from the icon and label of each option arrive through the binding class in
 * onViewClicked. That method either switches the mode via applyMode or forwards rotate to the
 * listener. updateModeViews redraws the highlight, and currentMode remembers the last choice so a
 * change can report both the new and the old mode. setModeSilently lets outside code move the
 * highlight without a callback.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.util.ClickDebouncer;

public class VideoEditPanel extends RelativeLayout {

    @BindView(R.id.iv_origin_size) ImageView mOriginSizeIv;
    @BindView(R.id.tv_origin_size) TextView mOriginSizeTv;
    @BindView(R.id.iv_rectangle_size) ImageView mRectangleSizeIv;
    @BindView(R.id.tv_rectangle_size) TextView mRectangleSizeTv;
    @BindView(R.id.iv_16_9_size) ImageView m169SizeIv;
    @BindView(R.id.tv_16_9_size) TextView m169SizeTv;
    @BindView(R.id.iv_rotate) ImageView mRotateIv;
    @BindView(R.id.tv_rotate) TextView mRotateTv;

    private OnSelectListener selectListener;
    /**
     * Field initializers run after the superclass constructor, so getResources is usable here.
     * Both colours are resolved once per panel.
     */
    private int selectedColor = getResources().getColor(R.color.white);
    private int normalColor = getResources().getColor(R.color.color_hint_text);;

    public enum Mode {
        ORIGIN,
        CUT_1_1,
        CUT_16_9,
    }

    /**
     * Holds the last applied mode. applyMode passes it to the listener as oldMode before replacing
     * it.
     */
    private Mode currentMode;


    public VideoEditPanel(Context context) {
        this(context, null);
    }

    public VideoEditPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mContentView = inflater.inflate(R.layout.view_video_edit_panel, this, true);
        ButterKnife.bind(this, mContentView);
        // No listener can be set yet, so this first applyMode only paints the ORIGIN highlight and
        // notifies nobody.
        currentMode = Mode.ORIGIN;
        applyMode(currentMode);
    }

    /**
     * Every option is reset to its default icon and hint colour first. The one matching mode is
     * then highlighted, so exactly one option is lit. The rotate controls are never touched.
     */
    private void updateModeViews(Mode mode) {
        mOriginSizeIv.setImageResource(R.drawable.short_film_vertical_def);
        mRectangleSizeIv.setImageResource(R.drawable.short_film_square_def);
        m169SizeIv.setImageResource(R.drawable.short_film_landscape_def);
        mOriginSizeTv.setTextColor(normalColor);
        mRectangleSizeTv.setTextColor(normalColor);
        m169SizeTv.setTextColor(normalColor);

        switch (mode) {
            case ORIGIN:
                mOriginSizeIv.setImageResource(R.drawable.short_film_vertical_pre);
                mOriginSizeTv.setTextColor(selectedColor);
                break;
            case CUT_1_1:
                mRectangleSizeIv.setImageResource(R.drawable.short_film_square_pre);
                mRectangleSizeTv.setTextColor(selectedColor);
                break;
            case CUT_16_9:
                m169SizeIv.setImageResource(R.drawable.short_film_landscape_pre);
                m169SizeTv.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * The callback runs before currentMode is updated. Moving the assignment above it would make
     * both arguments equal. Re-clicking the active option still notifies, for example
     * onModeChanged(CUT_1_1, CUT_1_1).
     */
    private void applyMode(Mode mode) {
        updateModeViews(mode);

        // listener gets the new mode and the previously selected one
        if (selectListener != null) {
            selectListener.onModeChanged(mode, currentMode);
        }

        currentMode = mode;
    }

    /**
     * Same view update and state change as applyMode but with no callback, for syncing the panel
     * to a mode chosen elsewhere without echoing it back.
     */
    public void setModeSilently(Mode mode) {
        updateModeViews(mode);
        currentMode = mode;
    }

    @OnClick({R.id.iv_origin_size, R.id.tv_origin_size, R.id.iv_rectangle_size, R.id.tv_rectangle_size, R.id.iv_16_9_size, R.id.tv_16_9_size, R.id.iv_rotate, R.id.tv_rotate})
    public void onViewClicked(View view) {
        // Called before dispatch, so it runs for every bound id, including rotate.
        ClickDebouncer.disableViewBriefly(view);

        switch (view.getId()) {
            case R.id.iv_origin_size:
            case R.id.tv_origin_size:
                applyMode(Mode.ORIGIN);
                break;
            case R.id.iv_rectangle_size:
            case R.id.tv_rectangle_size:
                applyMode(Mode.CUT_1_1);
                break;
            case R.id.iv_16_9_size:
            case R.id.tv_16_9_size:
                applyMode(Mode.CUT_16_9);
                break;
            case R.id.iv_rotate:
            case R.id.tv_rotate:
                // Rotate does not change currentMode or the highlight. Without a listener the
                // click does nothing.
                if (selectListener != null)
                    selectListener.onRotateClicked();
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden options' space, so the rotate controls do not
     * shift. Rotate is never hidden by this method.
     */
    private void setScaleVisibility(boolean visiable) {
        int visibility = visiable ? View.VISIBLE : View.INVISIBLE;
        mOriginSizeTv.setVisibility(visibility);
        mOriginSizeIv.setVisibility(visibility);
        mRectangleSizeTv.setVisibility(visibility);
        mRectangleSizeIv.setVisibility(visibility);
        m169SizeTv.setVisibility(visibility);
        m169SizeIv.setVisibility(visibility);
    }

    public void hideScaleOptions(){
        setScaleVisibility(false);
    }

    public void showScaleOptions(){
        setScaleVisibility(true);
    }

    /**
     * Only one listener is kept. A later call replaces it, and null stops all notifications.
     */
    public void setOnSelectListener(OnSelectListener l) {
        selectListener = l;
    }

    public interface OnSelectListener {
        void onModeChanged(Mode newMode, Mode oldMode);
        void onRotateClicked();
    }

}
