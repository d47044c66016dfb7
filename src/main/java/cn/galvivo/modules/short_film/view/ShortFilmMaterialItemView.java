/*
 * An album material item that consists only of its layout, inflated and attached to this
 * RelativeLayout in the constructor.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cn.galvivo.R;

public class ShortFilmMaterialItemView extends RelativeLayout {

    public ShortFilmMaterialItemView(Context context) {
        this(context, null);
    }

    public ShortFilmMaterialItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortFilmMaterialItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is attached to this view, so its children lay out under RelativeLayout rules.
        LayoutInflater.from(getContext()).inflate(R.layout.item_short_film_material_for_album, this);
    }
}
