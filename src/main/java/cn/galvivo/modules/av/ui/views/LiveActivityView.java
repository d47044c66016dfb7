/*
 * Shows live-room activities as an XBanner carousel with a text strip for the current item.
 * showActivities takes a list, and showSingleActivity wraps one item into a list; the view is
 * hidden when there is nothing to show. The view is itself the banner's adapter, page listener and
 * click listener. loadBanner loads each item's logo, onPageSelected refreshes the strip through
 * showInfo, and onItemClick forwards the tapped item to ActivityClickListener. All of them look
 * items up by position in activityBean, so that list must match what the banner was given.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import com.stx.xhb.xbanner.XBanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveActivityView extends LinearLayout implements ViewPager.OnPageChangeListener,
        XBanner.OnItemClickListener, XBanner.XBannerAdapter {

    private Context context;
    private LiveActivityBean activityBean;
    /**
     * Size of the list last handed to the banner; the banner is re-fed only when the size changes.
     * It starts at 0, so the first non-empty list always re-feeds it.
     */
    private int lastListSize;
    private View infoLayout;
    private TextView infoText;
    private ImageView arrowImage;
    private XBanner banner;

    private ActivityClickListener callBack;

    public void setCallBack(ActivityClickListener callBack) {
        this.callBack = callBack;
    }

    public LiveActivityView(Context context) {
        super(context);
        initView(context);
    }

    public LiveActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveActivityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(
                R.layout.view_live_activity, this, true);
        infoLayout = findViewById(R.id.item_info);
        infoText = (TextView) findViewById(R.id.tv_item_info);
        arrowImage = (ImageView) findViewById(R.id.img_arrow);
        banner = (XBanner) findViewById(R.id.xbanner);
        banner.setmAdapter(this);
        banner.setOnPageChangeListener(this);
        banner.setOnItemClickListener(this);
    }

    public void showActivities(LiveActivityBean activity) {
        this.activityBean = activity;
        // A null bean or an empty list stops auto play and hides the whole view.
        if (activityBean != null && EmptyCheckUtil.hasCollectionItems(activityBean.list)) {
            setVisibility(VISIBLE);
            // A list of the same size is not handed to the banner again, but pages still read
            // their items from activityBean, which now points at the new list.
            if (activityBean.list.size() != lastListSize) {
                banner.setData(R.layout.item_live_activity, activityBean.list, null);
                banner.setPointsIsVisible(activityBean.list.size() > 1);
                lastListSize = activityBean.list.size();
                // With a single item, the strip is filled directly for item 0; for longer lists it
                // is filled by onPageSelected as pages change.
                if (lastListSize == 1) {
                    showInfo(0);
                }
            } else {
                if (lastListSize == 1) {
                    showInfo(0);
                }
            }
        } else {
            banner.stopAutoPlay();
            setVisibility(GONE);
        }
    }

    public void showSingleActivity(LiveActivityInfo activityInfo) {
        if (activityInfo != null) {
            // Replaces any previous list with a new one-item list, so every banner position maps
            // to this item.
            activityBean = new LiveActivityBean();
            activityBean.list = new ArrayList<>();
            activityBean.list.add(activityInfo);
            showActivities(activityBean);
        } else {
            // A null item hides the view but keeps the earlier activityBean and banner data.
            setVisibility(GONE);
        }
    }

    @Override
    public void loadBanner(XBanner banner, Object model, View view, int position) {
        // The item comes from activityBean by position; the model argument passed by the banner is
        // not read.
        LiveActivityInfo item = activityBean.list.get(position);
        ImageView image = (ImageView) view.findViewById(R.id.item_img);
        ImageLoader.loadImageDirect(context, item.logo_url, 0, image);
    }

    @Override
    public void onItemClick(XBanner banner, int position) {
        if (callBack != null) {
            callBack.onClick(activityBean.list.get(position));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        showInfo(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void showInfo(int index) {
        LiveActivityInfo item = activityBean.list.get(index);
        // Without a description the strip becomes INVISIBLE rather than GONE, so it still keeps
        // its space in the layout.
        if (EmptyCheckUtil.hasText(item.desc)) {
            infoLayout.setVisibility(VISIBLE);
            infoText.setText(item.desc);
            // The strip background must be a GradientDrawable in the layout. Both colours are
            // needed to set the gradient; with only one given, the earlier colours stay.
            GradientDrawable drawable = (GradientDrawable) infoLayout.getBackground();
            if (EmptyCheckUtil.hasText(item.desc_background_color) && EmptyCheckUtil.hasText(item.desc_background_color1)) {
                int[] colors = new int[2];
                // Color.parseColor accepts forms like #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException for other text.
                colors[0] = Color.parseColor(item.desc_background_color);
                colors[1] = Color.parseColor(item.desc_background_color1);
                drawable.setColors(colors);
            }
            if (EmptyCheckUtil.hasText(item.desc_text_color)) {
                infoText.setTextColor(Color.parseColor(item.desc_text_color));
            }
            // The arrow image shows only when an icon URL is given; the bundled more_white_small
            // drawable is passed to the loader along with it.
            if (EmptyCheckUtil.hasText(item.icon_url)) {
                arrowImage.setVisibility(VISIBLE);
                ImageLoader.loadImageDirect(context, item.icon_url, R.drawable.more_white_small, arrowImage);
            } else {
                arrowImage.setVisibility(GONE);
            }
        } else {
            infoLayout.setVisibility(INVISIBLE);
        }
    }

    public void stopAutoPlay() {
        banner.stopAutoPlay();
    }

    public interface ActivityClickListener {
        void onClick(LiveActivityInfo activityInfo);
    }

    /**
     * Wrapper whose list feeds both the banner pages and the strip.
     */
    public static class LiveActivityBean implements BaseBean {
        public List<LiveActivityInfo> list;
    }

    /**
     * One activity: a logo for its banner page, plus the description, colour strings and icon used
     * by the strip.
     */
    public static class LiveActivityInfo implements BaseBean {
        public String logo_url;
        public Map<?, ?> route;
        public String desc;
        public String desc_background_color;
        public String desc_background_color1;
        public String desc_stroke_color;
        public String desc_text_color;
        public String icon_url;
        public String web_url;
    }
}
