/*
 * Fills one coloured barrage row from a ColorBarrageIM: the message text, a sender name and
 * avatar, an optional pendant image, and optional text and background colours. A hidden identity
 * takes precedence over the real one. Any part whose data is missing leaves whatever the view
 * already shows.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class ColorBarrageView extends LinearLayout {
    private Context context;
    private TextView nameText;
    private TextView contentText;
    private ColorBarrageIM message;
    private ImageView userIcon, outIcon;


    public ColorBarrageView(Context context) {
        this(context, null);
    }

    public ColorBarrageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorBarrageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_color_barrage_item, this, true);
        nameText = (TextView) findViewById(R.id.tv_name);
        contentText = (TextView) findViewById(R.id.tv_desc);
        userIcon = (ImageView) findViewById(R.id.iv_user_icon);
        outIcon = (ImageView) findViewById(R.id.iv_out_icon);
    }

    /**
     * A null message is ignored, and the previously set message stays in the field and on screen.
     */
    public void setMessage(ColorBarrageIM message) {
        if (message == null)
            return;
        this.message = message;
        if (this.message.text != null) {
            contentText.setText(this.message.text);

        }
        // When hideUserInfo is present it is used even if realUserInfo is also set, and in that
        // case no pendant image is loaded.
        if (this.message.hideUserInfo != null) {
            nameText.setText(this.message.hideUserInfo.hide_name);
            ImageLoader.loadImageTransformed(context,
                    this.message.hideUserInfo.hide_icon,
                    R.drawable.placeholder_100_100,
                    userIcon);
        } else if (this.message.realUserInfo != null) {
            nameText.setText(this.message.realUserInfo.name);
            ImageLoader.loadImageTransformed(context,
                    this.message.realUserInfo.icon,
                    R.drawable.placeholder_100_100,
                    userIcon);
            // Only the real-user branch loads a pendant, into outIcon, with 0 passed as the
            // placeholder argument.
            ImageLoader.loadImage(context,
                    this.message.realUserInfo.pendant_path,
                    0,
                    outIcon);
            //设置头像框

        }

        if (this.message.color != null) {
            // Colour strings go through Color.parseColor, which throws IllegalArgumentException
            // for text that is neither a #RRGGBB or #AARRGGBB value nor one of its known colour
            // names.
            if (EmptyCheckUtil.hasText(this.message.color.text)) {
                contentText.setTextColor(Color.parseColor(this.message.color.text));
            }
            if (EmptyCheckUtil.hasText(this.message.color.name)) {
                nameText.setTextColor(Color.parseColor(this.message.color.name));
            }
            // The gradient is applied only when both ends are present; it runs left to right from
            // back1 to back2 and replaces the content text's background.
            if (EmptyCheckUtil.hasText(this.message.color.back1) && EmptyCheckUtil.hasText(this.message.color.back2)) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColors(new int[]{Color.parseColor(this.message.color.back1), Color.parseColor(this.message.color.back2)});
                gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                contentText.setBackground(gradientDrawable);
            }
        }
    }
}
