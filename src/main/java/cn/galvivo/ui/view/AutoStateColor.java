package cn.galvivo.ui.view;

import android.content.res.ColorStateList;

/**
 * 类似StateListDrawable可以根据条件自动变颜色的Color
 */
public class AutoStateColor extends ColorStateList {

    public AutoStateColor() {
        // Built with empty state and colour arrays; nothing here fills them in.
        super(new int[0][], new int[0]);
    }
}
