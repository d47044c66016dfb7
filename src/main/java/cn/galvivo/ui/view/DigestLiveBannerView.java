/*
 * Same carousel as the digest banner, with two extra areas for a recommended tab and a new tab,
 * each with its own indicator view. setData sizes the banner from the screen width and hands over
 * the list. The banner then calls loadBanner for page images and onItemClick for taps. A tap logs
 * analytics event 113 when the item has an id, then navigates via the route or the route map.
 * setType shows exactly one of the two indicators. The tab layouts are public fields; this class
 * sets no listeners on them.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.DigestBanner;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.event.Analytics;

import com.stx.xhb.xbanner.XBanner;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DigestLiveBannerView extends LinearLayout implements XBanner.OnItemClickListener, XBanner.XBannerAdapter {

    public XBanner banner;
    public LinearLayout recommendLayout;
    public LinearLayout newLayout;
    public View hotView;
    public View newView;
    private Context context;
    private List<DigestBanner> data;
    /**
     * Width-to-height ratio; 3.6 on a 1080 px wide screen gives a 300 px tall banner. It applies
     * only on the next setData call.
     */
    private float sizeRatio = 3.6f;

    public DigestLiveBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigestLiveBannerView(Context context) {
        this(context, null);
    }

    public DigestLiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated into this view; setData casts the banner's layout params to LinearLayout
        // params, so its direct parent must be a LinearLayout.
        View view = inflater.inflate(R.layout.digest_live_banner_view, this, true);
        banner = (XBanner) view.findViewById(R.id.xbanner);
        // The tab containers and indicator views are looked up once here and kept in public fields
        // for the host to use.
        recommendLayout = (LinearLayout) view.findViewById(R.id.ll_recommend);
        newLayout = (LinearLayout) view.findViewById(R.id.ll_new);
        hotView = view.findViewById(R.id.view_hot);
        newView = view.findViewById(R.id.view_new);
        banner.setmAdapter(this);
        banner.setOnItemClickListener(this);
    }

    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    public void setData(List<DigestBanner> data) {
        if (EmptyCheckUtil.hasCollectionItems(data)) {
            setVisibility(View.VISIBLE);
            LayoutParams layoutParams = (LayoutParams) banner.getLayoutParams();
            // Screen width divided by the ratio, truncated to whole pixels.
            layoutParams.height = (int) (MyApplication.getScreenRect().width() / sizeRatio);
            banner.setLayoutParams(layoutParams);
            // Stored only for a non-empty list; a null or empty list keeps the earlier list for
            // clicks and image loads.
            this.data = data;
            banner.setData(data, null);
        } else {
            LayoutParams layoutParams = (LayoutParams) banner.getLayoutParams();
            // Collapses the banner to 1 px; INVISIBLE still keeps this view's space in its parent.
            layoutParams.height = 1;
            banner.setLayoutParams(layoutParams);
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(XBanner banner, int position) {
        if (EmptyCheckUtil.hasCollectionItems(data)) {
            // The position indexes the stored list directly, so the carousel order must match that
            // list.
            DigestBanner digestBanner = data.get(position);
            if (digestBanner.getId() != null) {
                JSONObject extra = new JSONObject();
                try {
                    extra.put("id", digestBanner.getId());
                    // Analytics is sent only when the item has an id; a JSON failure is printed
                    // and navigation still runs.
                    Analytics.sendEvent(113, extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Prefers the item's route and falls back to its routMap field.
            if (digestBanner.getRoute() != null) {
                UnifyJumpHandler.INS.jump(context, digestBanner.getRoute(), false);
            } else {
                UnifyJumpHandler.INS.jump(context, digestBanner.routMap, false);
            }
        }
    }

    /**
     * true shows the hot indicator and removes the new one from layout (GONE); false does the
     * reverse, so exactly one is visible afterwards.
     */
    public void setType(boolean hot) {
        if (hot) {
            hotView.setVisibility(View.VISIBLE);
            newView.setVisibility(View.GONE);

        } else {
            hotView.setVisibility(View.GONE);
            newView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Auto-play is delegated to the carousel.
     */
    public void startAutoPlay() {
        banner.startAutoPlay();
    }

    public void stopAutoPlay() {
        banner.stopAutoPlay();
    }

    @Override
    public void loadBanner(XBanner banner, Object model, View view, int position) {
        // Each page's ImageView gets the item's logo, with the placeholder shown while it loads.
        if (EmptyCheckUtil.hasCollectionItems(data)) {
            DigestBanner digestBanner = data.get(position);
            ImageLoader.loadImageDirect(context, digestBanner.getLogoUrl(), R.drawable.placeholder_160_90, (ImageView) view);
        }
    }
}
