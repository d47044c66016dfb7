/*
 * Shows a list of Material items as ViewPager pages whose previews depend on a per-material
 * download. Selecting a page while the view is displayed posts startPreview. A downloaded material
 * is played through one shared Scenario from the conf the downloader loads, while a missing or
 * unreadable one is handed to the MaterialDownloader with a loading bar on its page. Download
 * callbacks pass through DownloadCallbackAdapter to showDownloadState, which updates the matching
 * page on the handler's thread and, once a conf is ready for the current page, replays its
 * selection so the preview starts. onShown and onHidden start and stop previews with the view's
 * visibility.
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
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.handler.film.ResourceCheckResult;
import cn.galvivo.ui.activity.hanlder.MaterialDownloader;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StudioVideoDisplayView extends AnimatedDisplayView {

    /**
     * Filled by setVideos; showDownloadState calls indexOf on it to decide whether a finished
     * download belongs to the current page.
     */
    private List<Material> materials;
    private ViewPager viewPager;
    private TextView indexView;
    private PreviewAdapter adapter;
    private MaterialDownloader downloadHandler;
    private Handler handler;
    private View.OnClickListener clickListener;
    /**
     * Shared by all pages, so startPreview stops every preview before reconfiguring it.
     */
    private Scenario scenario;
    /**
     * Pool of detached pages, each keeping its ViewHolder, reused by instantiateItem.
     */
    List<View> recycledViews = new ArrayList<View>();

    @SuppressWarnings("deprecation")
    public StudioVideoDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_studio_display, this, true);

        materials = new ArrayList<>();
        scenario = MediaPaths.createScenario(5);

        viewPager = (ViewPager) findViewById(R.id.image_display_view_pager);
        adapter = new PreviewAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);

        indexView = (TextView) findViewById(R.id.image_display_view_index_tv);
        indexView.setShadowLayer(10f, 11f, 5f, Color.BLACK);

        // The view owns this downloader and receives every download event through the listener set
        // on the next line.
        downloadHandler = new MaterialDownloader(1);
        downloadHandler.setListener(new DownloadCallbackAdapter());

        // Bound to the constructing thread; showDownloadState and onPageSelected post to it so
        // view updates run there whatever thread a download callback arrives on.
        handler = new Handler();

    }

    @Override
    public void onShown() {
        // Replays the current selection, since onPageSelected starts nothing while the view is not
        // displayed.
        adapter.onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onHidden() {
        adapter.stopAllPreviews();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Stored rather than set on this view: the adapter calls it with this view when a page is
        // tapped, and hides the view when it is null.
        this.clickListener = listener;
    }

    public MaterialDownloader getDownloadHandler() {
        return downloadHandler;
    }

    /**
     * A null list empties the pager; otherwise the elements are copied, and the adapter then
     * rebuilds every page.
     */
    public void setVideos(List<Material> materials) {
        this.materials.clear();
        if (materials != null) {
            this.materials.addAll(materials);
        }
        adapter.notifyDataSetChanged();
    }

    public void setPosition(int position) {
        viewPager.setCurrentItem(position, false);
    }

    public int getPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * Turns each downloader event into one showDownloadState call: progress passes only an
     * Integer, a ready conf passes success true, and an error passes false; the conf and the error
     * text are not used.
     */
    private class DownloadCallbackAdapter implements MaterialDownloader.DownloadListener2 {
        @Override
        public void onProgress(Material material, int progress) {
            adapter.showDownloadState(material, null, progress);
        }

        @Override
        public void onConfReady(Material material, Conf conf) {
            adapter.showDownloadState(material, true, null);
        }

        @Override
        public void onError(Material material, String errorMsg) {
            adapter.showDownloadState(material, false, null);
        }
    }

    class PreviewAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
            OnClickListener {

        private class ViewHolder {

            public RoundProgressBar loadingBar;
            public FilmPreviewBoxView previewBox;
            public ImageButton playButton;
            public ImageView thumb;
        }

        private int pendingRefreshCount = 0;

        @Override
        public int getCount() {
            return materials.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.add(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            ViewHolder vh;
            // Inflates only when the pool is empty; otherwise the oldest pooled page is reused
            // together with its holder.
            if (recycledViews.isEmpty()) {
                view = LayoutInflater.from(StudioVideoDisplayView.this.getContext())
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
            // Every bound page starts with the bar hidden and the thumbnail visible; the download
            // check just below may show the bar again.
            vh.loadingBar.setVisibility(View.GONE);
            vh.previewBox.setVisibility(View.INVISIBLE);
            vh.thumb.setVisibility(View.VISIBLE);
            Material materiel = materials.get(position);
            if (!materiel.getLogoPath().equals(vh.thumb.getTag(R.id.tag_imgPath))) {
                vh.thumb.setTag(R.id.tag_imgPath, materiel.getLogoPath());
                ImageLoader.loadImage(vh.thumb, materiel.getLogoPath(),
                        materiel.getLogoEtag(), R.drawable.placeholder_160_90, true);
            }
            // A page rebuilt while its material is still downloading shows the current progress
            // instead of an empty bar.
            if (downloadHandler.isDownloading(materiel)) {
                vh.loadingBar.setVisibility(View.VISIBLE);
                vh.loadingBar.setProgress(downloadHandler.getProgress(materiel));
            }
            // Tagged with the material so startPreview and showDownloadState can find the page via
            // findViewWithTag, which compares tags by equals.
            view.setTag(materiel);
            view.setOnClickListener(this);

            container.addView(view, 0);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(StudioVideoDisplayView.this);
            } else {
                hide();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The next N getItemPosition calls return POSITION_NONE, N being the larger of the new
            // count and the number of attached pages, so existing pages are rebuilt for the new list.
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
            // 1-based label: position 2 of 5 materials reads "3/5". It is updated even while the
            // view is hidden.
            indexView.setText((position + 1) + "/" + materials.size());

            if (!StudioVideoDisplayView.this.isDisplayed()) {
                return;
            }

            // Posted rather than run inline; if the page is not attached by then, startPreview
            // returns without doing anything.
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
            stopAllPreviews();

            Material materiel = materials.get(position);
            View view = viewPager.findViewWithTag(materiel);
            if (view == null) {
                return;
            }

            ViewHolder vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
            // A null downloaded flag counts as not downloaded.
            boolean downloaded = materiel.getDownloaded() == null ?
                    false : materiel.getDownloaded();
            // Read before any download is started below, so it reflects only downloads already
            // running.
            boolean downloading = downloadHandler.isDownloading(materiel);

            // Even with the flag set, the conf is loaded and checked, and only a non-null conf is
            // played.
            if (downloaded) {
                ResourceCheckResult result = new ResourceCheckResult();
                Conf conf = downloadHandler.loadConf(materiel, result);
                if (conf != null) {
                    vh.previewBox.setVisibility(View.VISIBLE);
                    scenario.setConf(conf);
                    vh.previewBox.playScenario(scenario);
                    vh.thumb.setVisibility(View.INVISIBLE);
                } else {
                    // The stored flag no longer holds, so it is cleared and saved through
                    // MaterialDao before deciding what to do next.
                    materiel.setDownloaded(false);
                    MaterialDao.getInstance().update(materiel);
                    // Codes 3 and 4 queue a fresh download. Any other code shows the encode_fail
                    // message and leaves downloaded true, so the block below starts no download
                    // for it.
                    if (result.getCode() == 3 || result.getCode() == 4) {
                        downloadHandler.download(materiel);
                        downloaded = false;
                    } else {
                        ToastUtil.showToast(getContext(), getContext().getString(R.string.encode_fail));
                    }
                }
            }

            // Starts a download for a material that is neither marked downloaded nor already
            // downloading, with the bar shown at 0. A material with a null flag and no running
            // download takes this path; when its conf is ready, showDownloadState replays the
            // selection if it is still the current page.
            if (!downloaded && !downloading) {
                downloadHandler.download(materiel);
                vh.loadingBar.setVisibility(View.VISIBLE);
                vh.loadingBar.setProgress(0);
            }
        }

        public void stopAllPreviews() {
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
         * Each call carries either a success value or a progress value. Success true hides the bar
         * and, for the current page, replays onPageSelected to start its preview. Success false
         * hides the bar and shows download_template_fail. With success null, a non-null progress
         * shows the bar at that value; if both are null, nothing happens.
         */
        public void showDownloadState(final Material material, final Boolean success,
                                      final Integer progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The page may have been destroyed since the event was raised; then nothing is
                    // updated, and a later instantiateItem reads the downloader's state itself.
                    View view = viewPager.findViewWithTag(material);
                    if (view == null) {
                        return;
                    }
                    ViewHolder vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
                    if (success != null && success) {
                        vh.loadingBar.setVisibility(View.GONE);

                        // indexOf returns -1 for a material no longer in the list, which never
                        // matches the current item, so no replay happens.
                        int index = materials.indexOf(material);
                        if (index == viewPager.getCurrentItem()) {
                            onPageSelected(index);
                        }
                    } else if (success != null && !success) {
                        vh.loadingBar.setVisibility(View.GONE);
                        ToastUtil.showToast(
                                getContext(),
                                getContext().getString(R.string.download_template_fail));
                    } else if (progress != null) {
                        vh.loadingBar.setVisibility(View.VISIBLE);
                        vh.loadingBar.setProgress(progress);
                    }
                }
            });
        }

        /**
         * Shared by every preview box: starting is always allowed and stop events are ignored.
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
