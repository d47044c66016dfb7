/*
 * Bottom sheet built from the items list and listener held by PopStringDialog. onCreate stretches
 * the window to screen width, pins it to the bottom and inflates one row per item into rootView.
 * Each row click reports its item to the listener, if one is set, and then calls dismiss. show and
 * dismiss wrap the base calls with slide-in and slide-out animations on rootView, and the real
 * dismissal waits for the slide-out to finish.
 */
package cn.galvivo.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.ui.view.PopStringDialog;

public class BottomPopDialog extends PopStringDialog {
    private LinearLayout rootView;

    public BottomPopDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_pop);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = MyApplication.getScreenRect().width();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(params);
        rootView = (LinearLayout) findViewById(R.id.bottom_pop_root_view);

        // Row position picks the dividers and background. With three items, row 0 gets no dividers
        // and the top background, row 1 shows divider1 and row 2 shows divider2. A single item
        // only ever takes the first branch.
        for (int i = 0; i < items.size(); i++) {
            final PopStringItem item = items.get(i);
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_bottom_pop_dialog, null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                    dismiss();
                }
            });

            View divider1 = itemView.findViewById(R.id.divider1);
            View divider2 = itemView.findViewById(R.id.divider2);
            TextView text = (TextView) itemView.findViewById(R.id.item_text);
            ImageView img = (ImageView) itemView.findViewById(R.id.item_img);
            View textBox = itemView.findViewById(R.id.item_text_box);

            if (i == 0) {
                divider1.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
                textBox.setBackgroundResource(R.drawable.bottom_pop_item_top_bg);
            } else {
                if (i < items.size() - 1) {
                    divider1.setVisibility(View.VISIBLE);
                    divider2.setVisibility(View.GONE);
                } else {
                    divider1.setVisibility(View.GONE);
                    divider2.setVisibility(View.VISIBLE);
                }
                textBox.setBackgroundResource(R.drawable.bottom_pop_item_bg);
            }
            text.setText(item.getName());
            text.setTextColor(item.getColor());
            // getTypeFace is passed to defaultFromStyle as a Typeface style constant.
            text.setTypeface(Typeface.defaultFromStyle(item.getTypeFace()));

            // An icon of 0 means no image, so the view is hidden rather than left empty.
            if (item.getIcon() != 0) {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(item.getIcon());
            } else {
                img.setVisibility(View.GONE);
            }

            rootView.addView(itemView);
        }
        // Replaces the window's default background so that only the rows' own drawables show.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void show() {
        super.show();
        // Started after super.show because rootView is assigned in onCreate, which the first show
        // triggers.
        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        rootView.startAnimation(slideUp);
    }

    @Override
    public void dismiss() {
        // rootView is null when onCreate never ran, so there is nothing to animate and the base
        // dismiss runs at once.
        if (rootView == null) {
            super.dismiss();
            return;
        }
        Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
        rootView.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            // Calls the base dismiss directly, because this class's dismiss would start another
            // slide-out. The isShowing check skips the call when the dialog is already gone, for
            // example after a second dismiss has also animated.
            if(BottomPopDialog.super.isShowing()){
                BottomPopDialog.super.dismiss();
            }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
