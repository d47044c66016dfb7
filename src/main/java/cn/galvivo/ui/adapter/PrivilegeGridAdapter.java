package cn.galvivo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A grid of privileges or levels: a SimpleAdapter whose icons are Drawables already loaded
 * (WealthDrawables), set straight onto their ImageViews; texts and resource ids bind as usual.
 */
public class PrivilegeGridAdapter extends SimpleAdapter {

    public PrivilegeGridAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                String[] from, int[] to) {
        super(context, data, resource, from, to);
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView && data instanceof Drawable) {
                    ((ImageView) view).setImageDrawable((Drawable) data);
                    return true;
                }
                return false;
            }
        });
    }
}
