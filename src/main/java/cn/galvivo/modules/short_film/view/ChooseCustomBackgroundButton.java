/*
 * A LinearLayout that fills itself from the btn_choose_custom_background layout; the one- and
 * two-argument constructors chain into the three-argument one, so every construction path inflates
 * that layout once, with this view as its attached root.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.galvivo.R;

public class ChooseCustomBackgroundButton extends LinearLayout{
    public ChooseCustomBackgroundButton(Context context) {
        this(context,null);
    }

    public ChooseCustomBackgroundButton(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ChooseCustomBackgroundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.btn_choose_custom_background,this);
    }

}
