/*
 * Builds a horizontal tab strip from a list of objects and keeps its highlighted tab in step with
 * a ViewPager. A TextProvider supplies each object's title and optional tag-image URL.
 * setObjectList inflates one weighted cell per object, optionally separated by fixed-size
 * dividers, and records each cell's title, tag image and indicator in itemHolders by item index.
 * Page changes, clicks and setSelectIndex all set selectedIndex and then call updateSelection. The
 * provider must be set before setObjectList, and the ViewPager before any click or setSelectIndex.
 */
package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageTopPagerView <T> extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private List<T> objects;
    /**
     * Indexed by item, not by child position, because dividers are children too.
     */
    private List<ItemHolder> itemHolders;
    private int selectedIndex;
    private TextProvider<T> textProvider;
    private Context context;

    /**
     * Read only while cells are built, so setHasDivider must come before setObjectList.
     */
    private boolean hasDivider;
    //分割线的高度
    private int dividerHeight = AppUtil.dp2px(22);
    //分割线的宽度
    private int dividerWidth = AppUtil.dp2px(1);

    //非选中标题的颜色
    private int normalTextColor    = Color.parseColor("#888888");
    //选中标题的颜色
    private int selectedTextColor  = Color.parseColor("#f55a45");
    //选中条目指示线的颜色
    private int indicatorColor     = Color.parseColor("#f55a45");
    //分割线的颜色
    private int dividerColor       = Color.parseColor("#d8d8d8");


    public ImageTopPagerView(Context context) {
        super(context);
        initView(context);
    }

    public ImageTopPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImageTopPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        this.context= context;
    }

    public void setObjectList(List<T> list) {
        // The list is stored even when no provider is set yet, but no cells are built in that
        // case.
        this.objects = list;

        if (textProvider == null) return;

        // Rebuilding from scratch drops the old cells and dividers.
        removeAllViews();
        itemHolders = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            T object = list.get(i);
            String title = textProvider.getTitle(object);
            String tagImage = textProvider.getTagImageUrl(object);
            View itemView = LayoutInflater.from(context).inflate(R.layout.view_image_top_pager, this, false);
            // Width 0 with weight 1 splits the row evenly. Height fills the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            itemView.setLayoutParams(params);
            itemView.setOnClickListener(this);
            // The tag carries the item index, because dividers make child positions differ from
            // item indexes.
            itemView.setTag(i);

            ItemHolder holder = new ItemHolder();
            TextView titleView = (TextView) itemView.findViewById(R.id.title);
            ImageView tagImageView = (ImageView) itemView.findViewById(R.id.tag);
            View indicatorView = itemView.findViewById(R.id.indicator);
            indicatorView.setBackgroundColor(indicatorColor);

            holder.title = titleView;
            holder.tagImage = tagImageView;
            holder.indicator = indicatorView;
            itemHolders.add(holder);

            titleView.setText(title);

            // A cell without a tag-image URL hides the image view entirely instead of leaving an
            // empty gap.
            if(EmptyCheckUtil.hasText(tagImage)){
                tagImageView.setVisibility(VISIBLE);

                ImageLoader.loadImageDirect(context, tagImage, 0, tagImageView);
            }else {
                tagImageView.setVisibility(GONE);
            }

            addView(itemView);

            // Dividers go only between cells: 3 objects give 5 children, in the order cell,
            // divider, cell, divider, cell.
            if (hasDivider && i != list.size() - 1) {
                View dividerView = new View(context);
                dividerView.setBackgroundColor(dividerColor);
                dividerView.setLayoutParams(new LayoutParams(dividerWidth, dividerHeight));
                addView(dividerView);
            }
        }

        // A new list always starts with the first tab highlighted. The ViewPager itself is not
        // moved here.
        selectedIndex = 0;
        updateSelection();
    }

    public void setHasDivider(boolean hasDivider) {
        this.hasDivider = hasDivider;
    }

    private class ItemHolder {
        public TextView title;
        public ImageView tagImage;
        public View indicator;
    }

    public static interface TextProvider<T> {
        public String getTagImageUrl(T obj);
        public String getTitle(T obj);
    }

    public void setImageTopPagerListener(TextProvider<T> textProvider) {
        this.textProvider = textProvider;
    }

    /**
     * Registering as a page-change listener lets swipes update the highlight through
     * onPageSelected.
     */
    public void setViewPager(ViewPager viewpager) {
        this.viewPager = viewpager;
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectedIndex = position;
        updateSelection();
    }

    private void updateSelection() {
        // Only the cell at selectedIndex gets the selected color and a visible indicator. An index
        // outside the list leaves every cell unselected.
        for (int i = 0; i < itemHolders.size(); i++) {
            ItemHolder holder = itemHolders.get(i);
            if (selectedIndex == i) {
                holder.title.setTextColor(selectedTextColor);
                holder.indicator.setVisibility(VISIBLE);
            } else {
                holder.title.setTextColor(normalTextColor);
                holder.indicator.setVisibility(GONE);
            }
        }
    }

    public void setSelectIndex(int index) {
        this.selectedIndex = index;
        // Setting the pager's item can also fire onPageSelected, which repeats the same update.
        viewPager.setCurrentItem(index);
        updateSelection();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only a view whose id is R.id.item_view and whose tag is an Integer index reacts.
        if (v.getId() == R.id.item_view) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                this.selectedIndex = (Integer) tag;
                viewPager.setCurrentItem(selectedIndex);
                updateSelection();
            }
        }
    }

}
