/*
 * Shows a six-column grid of text colors taken from the shared color cache and tracks which one
 * the user picks. loadColors builds the item list on each view creation and preselects the entry
 * whose key matches the "colorid" argument. A cell tap goes through selectColor and the default
 * button goes through clearSelection. Both reset every flag, update selectedItem and redraw the
 * grid.
 */
package cn.galvivo.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.handler.ColorResourceCache;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoTextColorFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Holds the raw argument. selectedItem follows the user's current choice, and initialItem
     * keeps the entry that matched the argument at load time.
     */
    public String colorId;
    public ColorItem selectedItem;

    public ColorItem initialItem;

    private List<ColorItem> colorItems;
    private GridView colorGrid;
    private ColorAdapter adapter;
    private LinearLayout defaultButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        colorId = bundle.getString("colorid");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before the adapter is created so that getCount already sees the full list. Because
        // it runs in onCreateView, a recreated view starts again from the argument's selection.
        loadColors();

        View root = inflater.inflate(R.layout.fragment_video_text_color, container, false);

        defaultButton = (LinearLayout) root.findViewById(R.id.ll_default);
        defaultButton.setOnClickListener(this);

        colorGrid = (GridView) root.findViewById(R.id.gv_colorlist);
        colorGrid.setNumColumns(6);
        adapter = new ColorAdapter();
        colorGrid.setAdapter(adapter);


        return root;
    }


    private void loadColors() {
        colorItems = new ArrayList<>();
        List<ColorResourceCache.ColorEntry> colors = ColorResourceCache.getInstance().getColors();

        for (ColorResourceCache.ColorEntry color : colors) {
            ColorItem colorItem = new ColorItem();
            // The entry's start color becomes the drawn value and its end color is stored as
            // colorName. The colorId becomes the key compared against the argument.
            colorItem.colorValue = color.startColor;
            colorItem.colorName = color.endColor;
            colorItem.colorKey = color.colorId;
            colorItem.selected = false;

            // A null argument matches nothing, so no item starts selected. If several entries
            // share the key, the last one becomes selectedItem and initialItem.
            if (colorId != null && colorId.equals(colorItem.colorKey)) {
                colorItem.selected = true;
                selectedItem = colorItem;
                initialItem = colorItem;
            }

            colorItems.add(colorItem);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Only the default button is registered with this listener, and it means "no color". Grid
        // cells get their own listeners in getView.
        if (id == R.id.ll_default) {
            clearSelection();
        }
    }

    private void selectColor(ColorItem colorItem) {
        for (ColorItem thisColor : colorItems) {
            thisColor.selected = false;
        }

        colorItem.selected = true;
        selectedItem = colorItem;

        // Redraws all cells so that the previous highlight disappears along with the new one
        // appearing.
        adapter.notifyDataSetChanged();
    }

    private void clearSelection() {
        for (ColorItem colorItem : colorItems) {
            colorItem.selected = false;
        }

        // A null selectedItem is how the default (no color) choice is represented.
        selectedItem = null;
        adapter.notifyDataSetChanged();
    }


    class ColorAdapter  extends BaseAdapter {

        @Override
        public int getCount() {
            return colorItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position instead of the ColorItem. Callers that need the item use
            // colorItems directly, as getView does.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ColorItem item = colorItems.get(i);

            ColorViewHolder colorViewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_text_color, viewGroup, false);
                colorViewHolder = new ColorViewHolder();
                colorViewHolder.background = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
                colorViewHolder.colorView = convertView.findViewById(R.id.v_color);
                convertView.setTag(colorViewHolder);
            } else {
                colorViewHolder = (ColorViewHolder) convertView.getTag();
            }
            GradientDrawable gradientDrawable = new GradientDrawable();

            // Both gradient stops use the same value, so the cell shows a solid color with rounded
            // corners. Color.parseColor throws IllegalArgumentException if colorValue is not a
            // color string it accepts.
            int[] colors = {Color.parseColor(item.colorValue), Color.parseColor(item.colorValue)};
            gradientDrawable.setColors(colors);
            gradientDrawable.setCornerRadius(AppUtil.dp2px(5.0F));

            colorViewHolder.colorView.setBackground(gradientDrawable);

            if (item.selected) {
                colorViewHolder.background.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_rect_round_6alpha_red));
            } else {
                // Clearing the background is needed because a recycled cell may still carry the
                // highlight from a selected item.
                colorViewHolder.background.setBackgroundDrawable(null);
            }
            // The listener is replaced on every bind so that a recycled cell always selects the
            // item at its current position.
            colorViewHolder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectColor(item);
                 }
            });

            return convertView;
        }

    }

    class ColorViewHolder {
        public RelativeLayout background;
        public View colorView;
    }

    public static class ColorItem {
        public String colorValue;
        public String colorName;
        public String colorKey;
        public boolean selected;
    }


}
