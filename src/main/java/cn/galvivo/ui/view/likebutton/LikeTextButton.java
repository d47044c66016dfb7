/*
 * Compound view that inflates like_text_view into itself, pairing a LikeButton with a TextView
 * label. setSelect keeps the label's selected state and the button's liked state in step, so a
 * color state list applied through setTextColorSelector follows the like state.
 */
package cn.galvivo.ui.view.likebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class LikeTextButton extends LinearLayout {
    private LikeButton likeButton;
    private TextView textView;


    public LikeTextButton(Context context) {
        this(context, null);
    }

    public LikeTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Because attachToRoot is true, the inflated children become children of this layout and
        // the returned view is this layout.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.like_text_view, this, true);
        likeButton = (LikeButton) contentView.findViewById(R.id.like_button);
        textView = (TextView) contentView.findViewById(R.id.tv_like);
    }

    public void setSelect(boolean isSelect) {
        textView.setSelected(isSelect);
        likeButton.setLiked(isSelect);
    }

    /**
     * id must refer to a color state-list resource; the selected state set by setSelect picks
     * which color is shown.
     */
    public void setTextColorSelector(int id) {
        if (textView != null) {
            textView.setTextColor(getResources().getColorStateList(id));
        }
    }

    public void setTextColor(String colorStr) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name and throws
        // IllegalArgumentException for any other string.
        if (textView != null && CollectionUtil.isNotEmpty(colorStr)) {
            textView.setTextColor(Color.parseColor(colorStr));
        }
    }

    public void setText(String likes) {
        textView.setText(likes);
    }
}
