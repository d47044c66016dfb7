/*
 * Shows a two-button message dialog. Its texts and options are stored by setters and applied to
 * the layout in onCreate, so they must be set before the first show. Clicks on the left and right
 * buttons go to the optional ButtonCallback as onNegative and onPositive. The dialog then
 * dismisses unless setDismissOnClick(false) was called. showConfirm sets up a standard
 * hint/ok/cancel confirmation in one call.
 */
package cn.galvivo.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private ButtonCallback listener;
    private String titleText;
    private String contentText;
    private String leftText;
    private String rightText;
    private TextView leftButton;
    private TextView rightButton;
    private SpannableString spannableContent;
    /**
     * When false, onCreate hides both the left button and the divider beside it, leaving only the
     * right button.
     */
    private boolean showLeftButton = true;
    private View splitView;
    private boolean titleWithImage;
    /**
     * Default true; false keeps the dialog open after either button, so the callback decides when
     * to close it.
     */
    private boolean dismissOnClick = true;
    /**
     * -1 means keep the layout's gravity; any other value is passed to setGravity on the content
     * view.
     */
    private int gravity = -1;

    public MessageDialog(Context context) {
        super(context);
        initWindow(context);
    }

    public MessageDialog(Context context, int themeResID) {
        super(context, themeResID);
        initWindow(context);
    }

    private void initWindow(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.custom_dialog);
        TextView titleView = (TextView) this.findViewById(R.id.title);
        // A null or empty title leaves whatever text the layout defines; the same holds for the
        // content and button texts below.
        if (EmptyCheckUtil.hasText(this.titleText)) {
            titleView.setText(this.titleText);
        }

        ImageView imgTitleView = (ImageView) this.findViewById(R.id.title_img);
        // The image title and the text title are exclusive: exactly one of the two views is
        // visible.
        if (this.titleWithImage) {
            imgTitleView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            imgTitleView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        TextView contentView = (TextView) this.findViewById(R.id.content);
        if (this.spannableContent != null) {
            contentView.setText(this.spannableContent);
        } else if (EmptyCheckUtil.hasText(this.contentText)) {
            contentView.setText(this.contentText);
        }

        if (this.gravity != -1) {
            contentView.setGravity(this.gravity);
        }
        // Scrolling movement lets long content scroll within the text view instead of being cut
        // off.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.leftButton = (TextView) this.findViewById(R.id.btn_left);
        if (EmptyCheckUtil.hasText(this.leftText)) {
            this.leftButton.setText(this.leftText);
        }

        this.leftButton.setOnClickListener(this);
        this.rightButton = (TextView) this.findViewById(R.id.btn_right);
        if (EmptyCheckUtil.hasText(this.rightText)) {
            this.rightButton.setText(this.rightText);
        }

        this.rightButton.setOnClickListener(this);
        this.splitView = this.findViewById(R.id.split_view);
        if (!this.showLeftButton) {
            this.leftButton.setVisibility(View.GONE);
            this.splitView.setVisibility(View.GONE);
        }

        this.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }


    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity with the fields set in onCreate; clicks from any other
        // view are ignored.
        if (v == this.leftButton) {
            // The callback runs before dismiss, so the dialog is still showing while it executes.
            if (this.listener != null) {
                this.listener.onNegative();
            }

            if (this.dismissOnClick) {
                this.dismiss();
            }
        } else if (v == this.rightButton) {
            if (this.listener != null) {
                this.listener.onPositive();
            }

            if (this.dismissOnClick) {
                this.dismiss();
            }
        }

    }

    public void setListener(ButtonCallback callback) {
        this.listener = callback;
    }

    public void setTitleWithImage(boolean titleWithImage) {
        this.titleWithImage = titleWithImage;
    }

    public void setTitleText(String title) {
        this.titleText = title;
    }

    public void setContentText(String content) {
        this.contentText = content;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setLeftText(String text) {
        this.leftText = text;
    }

    public void setShowLeftButton(boolean showLeftButton) {
        this.showLeftButton = showLeftButton;
    }

    public void setRightText(String text) {
        this.rightText = text;
    }

    public static void showConfirm(Context context, String message, ButtonCallback callback) {
        // Outside touches are disabled so the user must pick a button; right is ok (onPositive)
        // and left is cancel (onNegative).
        MessageDialog dialog = new MessageDialog(context, R.style.CustomDialogTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(context.getString(R.string.hint));
        dialog.setContentText(message);
        dialog.setRightText(context.getString(R.string.ok));
        dialog.setLeftText(context.getString(R.string.cancel));
        dialog.setListener(callback);
        AppUtil.safeShow(dialog);
    }

    public static interface ButtonCallback {
        void onPositive();

        void onNegative();
    }
}
