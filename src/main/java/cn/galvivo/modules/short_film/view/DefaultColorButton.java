/*
 * A LinearLayout whose children come from the btn_short_film_text_edit_default_color layout; all
 * three constructors end in the last one, which inflates that layout into this view once.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.galvivo.R;

public class DefaultColorButton extends LinearLayout{
    public DefaultColorButton(Context context) {
        this(context,null);
    }
    public DefaultColorButton(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public DefaultColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.btn_short_film_text_edit_default_color,this);
    }

}
