/*
 * An abstract paged viewer that shows a list of models in a ViewPager, with a "current/total"
 * label over it. Subclasses build each page view and hear which page is selected. The inner
 * adapter serves pages from a private copy of the models, reuses the views of destroyed pages, and
 * forces existing pages to be rebuilt after the data changes. Page clicks go to a listener set
 * through setOnClickListener, and without one they hide the view. Item selection only reaches
 * subclasses while the view is displayed, so onShown replays the current selection and
 * initFocusable does the same when the view is visible.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页展示视图，通过ViewPager展示数据项并显示当前序号
 *
 * @param <T> 数据类型
 */
public abstract class PagerDisplayView<T> extends AnimatedDisplayView{

    private ViewPager viewPager;
    private PageAdapter adapter;

    private TextView indexTextView;
    /**
     * Views removed by destroyItem wait here until instantiateItem hands them to createItemView
     * for reuse; they are taken oldest first.
     */
    List<View> recycledViews = new ArrayList<View>();

    /**
     * Private copy of the data, filled by setModels, so later changes to the caller's list do not
     * reach the adapter.
     */
    private List<T> models;

    public PagerDisplayView(Context context) {
        super(context);
        initView();
    }

    public PagerDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_studio_display, this, true);
        models = new ArrayList<T>();
        viewPager = (ViewPager) findViewById(R.id.image_display_view_pager);
        adapter = new PageAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);
        indexTextView = (TextView) findViewById(R.id.image_display_view_index_tv);
        indexTextView.setShadowLayer(10.0f, 11.0f, 5.0f, Color.BLACK);
    }

    /**
     * 可见时通知当前条目被选中，adapter中的onPageSelected方法只有在显示时才调用onItemSelected方法
     */
    public void initFocusable(){
        // Does nothing unless visible, so the subclass is not told about a selection it cannot
        // show.
        if (getVisibility() != VISIBLE) return;
        adapter.onPageSelected(viewPager.getCurrentItem());
    }
    /**
     * 刷新可见条目
     */
    public void refreshItemsIfVisible(){
        if (getVisibility() != VISIBLE) return;
        adapter.refreshChildViews();
    }

    @Override
    public void onShown() {
        adapter.onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onHidden() {
        adapter.refreshChildViews();
    }

    /**
     * Stored rather than passed to super, so page clicks reach it with this view as the source
     * instead of the view's own click handling.
     */
    private OnClickListener clickListener;
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    /**
     * 设置指示器是否可见
     * @param visible 是否可见
     */
    public void setIndexVisible(boolean visible){
        indexTextView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * 设置数据项
     * @param models 数据项
     */
    public void setModels(List<T> models) {
        // A null list just clears the pages; otherwise the items are copied in.
        this.models.clear();
        if (models != null) {
            this.models.addAll(models);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置当前位置
     * @param position 位置
     */
    public void setPosition(int position){
        // False jumps straight to the page with no scroll animation.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * 获取当前位置
     */
    public int getPosition(){
        return viewPager.getCurrentItem();
    }

    /**
     * 条目被选中，该方法只在显示的状态下被调用
     * @param position 位置
     * @param model 数据对象
     * @param view 视图
     */
    protected abstract void onItemSelected(View view, int position, T model);


    /**
     * 创建条目视图
     * @param recycledConvertView 可能被回收的视图，没有为NULL，子类通过该参数获取回收的视图对象
     * @param position 位置
     * @param model 数据对象
     * @return 视图
     */
    protected abstract View createItemView(View recycledConvertView, int position, T model);

    /**
     * 刷新条目视图，该方法默认啥也不会干
     * @param convertView 被刷新的视图
     * @param position 位置
     */
    protected void refreshItemView(View convertView, int position){

    }

    /**
     * Serves the pages and also listens for page changes and page clicks, so selection, the index
     * label and click routing all run through one object.
     */
    class PageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, OnClickListener{

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View convertView = (View) object;
            container.removeView(convertView);
            recycledViews.add(convertView);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Hands the subclass the oldest recycled view, or null when none is left.
            View recycledConvertView = recycledViews.isEmpty() ? null : recycledViews.remove(0);
            T model = models.get(position);
            View convertView = createItemView(recycledConvertView, position, model);//这里让子类去创建视图，描述显示的内容
            // The model tag lets onPageSelected find this page again with findViewWithTag.
            convertView.setTag(model);
            convertView.setOnClickListener(this);
            container.addView(convertView, 0);
            return convertView;
        }


        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(PagerDisplayView.this);
            }
            else{
                hide();
            }
        }

        // 数据变化后需要强制重建的条目数
        private int remainingRefreshes = 0;

        @Override
        public void notifyDataSetChanged() {
            remainingRefreshes = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if(remainingRefreshes > 0){
                --remainingRefreshes;
                // Each of the next getCount() calls answers POSITION_NONE, so the ViewPager
                // destroys and re-creates the pages it holds and they pick up the new models,
                // rather than keeping stale views.
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The label is updated even when hidden, e.g. position 2 of 5 models shows "3/5".
            indexTextView.setText((position + 1) + "/" + models.size());

            // Only the subclass callback depends on the superclass's displayed state; the label
            // above has already been set.
            if (!isDisplayed()) return;

            T model = models.get(position);
            View view = viewPager.findViewWithTag(model);
            onItemSelected(view, position, model);
        }

        /**
         * 刷新所有可见视图
         */
        public void refreshChildViews(){
            for (int i = 0; i < viewPager.getChildCount(); ++i) {
                View view = viewPager.getChildAt(i);
                // Passes the child index, which follows the order views sit in the ViewPager (each
                // new page goes in at index 0), not the adapter position.
                refreshItemView(view, i);
            }
        }

    }


}
