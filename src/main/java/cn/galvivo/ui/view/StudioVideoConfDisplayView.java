/*
 * Shows a list of Normal items as swipeable ViewPager pages, each a thumbnail that gives way to a
 * live preview once its page is selected while the view is displayed. setVideos copies the list
 * into videos and makes the adapter rebuild its pages. Selecting a page updates the "n/total"
 * label and posts startPreview, which stops all attached previews before playing the selected item
 * through one shared Scenario. onShown replays the current selection and onHidden stops all
 * previews, so playback follows the view's visibility. Detached page views are pooled in
 * recycledViews and reused by instantiateItem.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StudioVideoConfDisplayView extends AnimatedDisplayView {

    /**
     * Internal copy of the items: setVideos replaces its contents rather than the reference, and
     * getCount reads its size.
     */
    private List<Normal> videos;
    private ViewPager viewPager;
    private TextView indexView;
    private PreviewAdapter adapter;
    private Handler handler;
    private View.OnClickListener clickListener;
    /**
     * One Scenario shared by every page; startPreview overwrites its conf each time, which is why
     * all previews are stopped before a new one plays.
     */
    private Scenario scenario;
    /**
     * Pool of page views detached by destroyItem; each still carries its ViewHolder under
     * tag_view_holder, so instantiateItem can reuse it without inflating.
     */
    List<View> recycledViews = new ArrayList<View>();

    @SuppressWarnings("deprecation")
    public StudioVideoConfDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_studio_display, this, true);

        videos = new ArrayList<Normal>();
        // Built once here and reused for every preview rather than created per page.
        scenario = MediaPaths.createScenario(5);

        viewPager = (ViewPager) findViewById(R.id.image_display_view_pager);
        adapter = new PreviewAdapter();
        viewPager.setAdapter(adapter);
        // The adapter also receives page changes, so swiping updates the index label and starts
        // the matching preview.
        viewPager.setOnPageChangeListener(adapter);

        indexView = (TextView) findViewById(R.id.image_display_view_index_tv);
        indexView.setShadowLayer(10f, 11f, 5f, Color.BLACK);

        // Bound to the constructing thread's looper, so the runnables posted by onPageSelected
        // touch views on that thread.
        handler = new Handler();

    }

    @Override
    public void onShown() {
        // onPageSelected skips the preview while the view is not displayed, so replaying it for
        // the current page here starts the preview that was skipped.
        adapter.onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onHidden() {
        adapter.stopAllPreviews();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Overrides View's method so the listener is not attached to this view itself: the adapter
        // calls it with this view as argument when any page is tapped, and with no listener a tap
        // hides the view instead.
        this.clickListener = listener;
    }

    /**
     * A null list simply empties the pager; the elements are copied into the internal list, so
     * later adds or removes on the caller's list have no effect until setVideos is called again.
     */
    public void setVideos(List<Normal> videos) {
        this.videos.clear();
        if (videos != null) {
            this.videos.addAll(videos);
        }
        adapter.notifyDataSetChanged();
    }

    public void setPosition(int position) {
        // Jumps without animation; when the index actually changes, the pager reports it to the
        // adapter's onPageSelected, which updates the label and the preview.
        viewPager.setCurrentItem(position, false);
    }

    public int getPosition() {
        return viewPager.getCurrentItem();
    }

    class PreviewAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
            OnClickListener {

        /**
         * Caches a page's child views so a recycled page needs no findViewById lookups.
         */
        private class ViewHolder {

            public RoundProgressBar loadingBar;
            public FilmPreviewBoxView previewBox;
            public ImageButton playButton;
            public ImageView thumb;
        }

        private int pendingRefreshCount = 0;

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Kept in the pool rather than dropped; the view keeps its item tag and thumbnail path
            // until instantiateItem overwrites them.
            recycledViews.add(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            ViewHolder vh;
            // Reuses the oldest pooled view when one exists; only a fresh inflation sets up the
            // holder, the preview box listener and the hidden play button, since those persist
            // across reuse.
            if (recycledViews.isEmpty()) {
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.view_studio_display_item_video, container, false);
                vh = new ViewHolder();
                vh.thumb = (ImageView) view.findViewById(R.id.image_display_thumb_iv);
                vh.loadingBar = (RoundProgressBar) view.findViewById(R.id.image_display_loading);
                vh.previewBox = (FilmPreviewBoxView) view
                        .findViewById(R.id.image_display_preview_box_view);
                vh.previewBox.stopPreview();
                vh.previewBox.setPlayBtnMode(1);
                vh.previewBox.setListener(previewListener);
                vh.playButton = (ImageButton) view.findViewById(R.id.image_display_play_btn);
                vh.playButton.setVisibility(GONE);
                view.setTag(R.id.tag_view_holder, vh);
            } else {
                view = recycledViews.remove(0);
                vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
            }
            // Reset for both new and reused pages so a recycled view never shows a preview or
            // loading bar left over from its previous item.
            vh.loadingBar.setVisibility(View.GONE);
            vh.previewBox.setVisibility(View.INVISIBLE);
            vh.thumb.setVisibility(View.VISIBLE);
            Normal video = videos.get(position);
            // The thumbnail remembers its last logo path under tag_imgPath and an image is
            // requested only when the path differs; a reused page that last showed path A, bound
            // to an item whose path is also A, keeps its image without a new load.
            if (!video.getLogoPath().equals(vh.thumb.getTag(R.id.tag_imgPath))) {
                vh.thumb.setTag(R.id.tag_imgPath, video.getLogoPath());
                ImageLoader.loadImage(vh.thumb, video.getLogoPath(),
                        video.getLogoEtag(), R.drawable.placeholder_160_90, true);
            }
            // The item itself becomes the view's plain tag; startPreview finds the page again with
            // findViewWithTag, which matches tags by equals.
            view.setTag(video);
            view.setOnClickListener(this);

            container.addView(view, 0);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(StudioVideoConfDisplayView.this);
            } else {
                hide();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // After a data change, the next N calls to getItemPosition answer POSITION_NONE, N
            // being the larger of the new item count and the number of attached pages. This makes
            // the pager drop and rebuild pages that would otherwise be kept. With 3 items and at
            // most 3 attached pages, the first 3 queries return POSITION_NONE and later ones fall
            // back to the default.
            pendingRefreshCount = Math.max(getCount(), viewPager.getChildCount());
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (pendingRefreshCount > 0) {
                pendingRefreshCount--;
                return PagerAdapter.POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // The label is 1-based: position 0 of 4 items reads "1/4". It is updated even while
            // the view is hidden.
            indexView.setText((position + 1) + "/" + videos.size());

            if (!StudioVideoConfDisplayView.this.isDisplayed()) {
                return;
            }

            // Deferred to a later message on the handler's thread rather than run inside the
            // selection callback; startPreview then looks the page up and does nothing if it is
            // not attached.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startPreview(position);
                }
            });
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        private void startPreview(int position) {
            // Every page is stopped first because the scenario is shared, so at most one preview
            // runs.
            stopAllPreviews();

            Normal video = videos.get(position);
            View view = viewPager.findViewWithTag(video);
            // The page for this item may have been destroyed or not yet created; then nothing
            // plays.
            if (view == null) {
                return;
            }

            ViewHolder vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
            vh.previewBox.setVisibility(View.VISIBLE);

            scenario.setConf(video);
            vh.previewBox.playScenario(scenario);
            vh.thumb.setVisibility(View.INVISIBLE);
        }

        public void stopAllPreviews() {
            // Walks only the pager's attached children; a child without a holder is skipped.
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View view = viewPager.getChildAt(i);
                ViewHolder vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
                if (vh == null) {
                    continue;
                }
                vh.previewBox.resetPlayback();
                vh.previewBox.setVisibility(View.INVISIBLE);
                vh.thumb.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shared by every preview box: it always allows a preview to start and ignores stop
         * events.
         */
        private FilmPreviewBoxView.PreviewListener previewListener =
                new FilmPreviewBoxView.NoOpPreviewListener() {
            @Override
            public boolean canStart() {
                return true;
            }

            @Override
            public void onStopped() {
            }
        };

    }

}
