/*
 * Shows a list of photos in a pager with a position label. Each page holds either the full local
 * image or a thumbnail with a download progress ring. A photo counts as local only when its file
 * under AppConfig.rootDir is non-empty and its MD5 equals the photo's etag. Selecting a page while
 * the view is displayed starts a PhotoDownloader download for a photo that is not local.
 * DownloadCallback passes progress, success and failure to the adapter, which finds the page by
 * its photo tag and updates it through a Handler.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ui.activity.hanlder.PhotoDownloader;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StudioPhotoDisplayView extends AnimatedDisplayView {

    public interface DisplayListener {
        public void onDisplayChanged();
    }

    private ViewPager viewPager;
    private TextView indexText;
    /**
     * Holds pages taken out by destroyItem. instantiateItem reuses them oldest first, and each
     * keeps its holder under R.id.tag_view_holder.
     */
    List<View> recycledViews = new ArrayList<View>();
    /**
     * The adapter's data. setImages copies entries into this list rather than keeping the caller's
     * list.
     */
    private List<Photo> photos;
    private PhotoDownloader downloadHandler;

    private View.OnClickListener clickListener;
    private DisplayListener displayListener;
    /**
     * Created in initViews, so posted work runs on the looper of the thread that built the view.
     */
    private Handler handler;

    private View deleteView;
    private PhotoPagerAdapter adapter;

    public StudioPhotoDisplayView(Context context) {
        super(context);
        initViews(context);
    }

    public StudioPhotoDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * The adapter also acts as the page-change listener, so onPageSelected sees every page switch.
     * The delete button is padded by the status bar height plus 20 dp so it sits below the status
     * bar.
     */
    private void initViews(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_studio_display, this, true);

        this.photos = new ArrayList<Photo>();
        deleteView = findViewById(R.id.delete);
        deleteView.setPadding(0, MyApplication.getStatusBarHeight(context) + AppUtil.dp2px(20), AppUtil.dp2px(20), 0);

        viewPager = (ViewPager) findViewById(R.id.image_display_view_pager);
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(adapter);

        indexText = (TextView) findViewById(R.id.image_display_view_index_tv);
        indexText.setShadowLayer(10, 11, 5, Color.BLACK);

        this.downloadHandler = new PhotoDownloader();
        downloadHandler.setListener(new DownloadCallback());

        handler = new Handler();
    }

    /**
     * The delete button appears only once a listener is set.
     */
    public void setDeleteListener(View.OnClickListener listener) {
        deleteView.setVisibility(View.VISIBLE);
        deleteView.setOnClickListener(listener);
    }

    /**
     * When the view is visible, reruns the selection step for the current page, which refreshes
     * the label and starts a download if one is needed.
     */
    public void initFocusable() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        adapter.onPageSelected(this.viewPager.getCurrentItem());
    }

    public void onVisibilityShown() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
    }

    /**
     * Reruns the selection step, because onPageSelected stops after updating the label while the
     * view is not displayed.
     */
    @Override
    public void onShown() {
        adapter.onPageSelected(this.viewPager.getCurrentItem());
    }

    @Override
    public void onHidden() {
        if (displayListener != null) {
            displayListener.onDisplayChanged();
        }
    }

    public void setDisplayListener(DisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    /**
     * Overrides the View method. The listener is kept for page taps, which call it with this view
     * as the source, and with none set a tap hides the view.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public PhotoDownloader getDownloadHandler() {
        return downloadHandler;
    }

    /**
     * A null list clears every page. notifyDataSetChanged here is the adapter's override, which
     * forces existing pages to be rebuilt.
     */
    public void setImages(List<Photo> photos) {
        this.photos.clear();
        if (photos != null) {
            this.photos.addAll(photos);
        }
        adapter.notifyDataSetChanged();
    }

    public int getPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * 其中会触发 adapter.onPageSelected() 方法
     */
    public void setPosition(int position) {
        viewPager.setCurrentItem(position, false);
    }

    /**
     * A single object serves as pager adapter, page-change listener and page tap handler.
     */
    class PhotoPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
            View.OnClickListener {

        /**
         * Set on each refresh to the larger of the page count and the number of attached pages.
         * getItemPosition then returns POSITION_NONE for that many calls, so pages already built
         * are rebuilt. With 5 photos, the first 5 calls return NONE.
         */
        private int remainingRefreshCount = 0;

        @Override
        public int getCount() {
            return photos.size();
        }

        /**
         * A page's key object is its own view, because instantiateItem returns the view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Removed pages go to recycledViews instead of being dropped.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.add(view);
        }

        /**
         * Reuses the oldest recycled view when there is one, and otherwise inflates a new page and
         * attaches a holder. The loading bar is hidden first so a reused view does not keep
         * another photo's progress. It is shown again only if the downloader reports this photo in
         * progress.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            PhotoViewHolder holder;

            if (recycledViews.isEmpty()) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_studio_display_item_image,
                        container, false); //每次LayoutInflater都是使用同一个布局，在setTag的时候，是每个view去setTag自己的viewHolder.

                holder = new PhotoViewHolder();
                holder.mainImage = (ImageView) view.findViewById(R.id.image_display_main_iv);
                holder.thumbImage = (ImageView) view.findViewById(R.id.image_display_thumb_iv);
                holder.loadingBar = (RoundProgressBar) view.findViewById(R.id.image_display_loading);
                view.setTag(R.id.tag_view_holder, holder);
            } else {
                view = recycledViews.remove(0);
                holder = (PhotoViewHolder) view.getTag(R.id.tag_view_holder);
            }

            holder.loadingBar.setVisibility(View.GONE);

            Photo photo = photos.get(position);
            String photoPath = AppConfig.rootDir + photo.getPhotoPath();
            File file = new File(photoPath);

            boolean exists = false;
            // A missing or empty file, or one whose MD5 differs from the etag, counts as absent,
            // and the page falls back to the thumbnail.
            if (file.exists() && file.length() > 0) {
                String md5 = Md5Util.fileMd5(photoPath);
                exists = md5.equals(photo.getPhotoEtag());
            }

            if (exists) {
                Bitmap bitmap = ImageUtil.INS.decodeFile(photoPath, view.getWidth(), view.getHeight());
                holder.mainImage.setImageBitmap(bitmap);
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.thumbImage.setVisibility(View.INVISIBLE);
            } else {
                holder.mainImage.setVisibility(View.INVISIBLE);
                holder.thumbImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(holder.thumbImage, photo.getLogoPath(),
                        photo.getLogoEtag(), null);

                if (downloadHandler.isDownloading(photo)) {
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.loadingBar.setProgress(downloadHandler.getProgress(photo));
                }
            }

            // The plain tag holds the Photo so findViewWithTag can find this page by photo later.
            // The holder stays under its own key.
            view.setTag(photo);
            view.setOnClickListener(this);
            container.addView(view, 0);
            return view;
        }

        /**
         * Tapping any page has the same effect, whichever photo it shows.
         */
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(StudioPhotoDisplayView.this);
            } else {
                StudioPhotoDisplayView.this.hide();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            remainingRefreshCount = Math.max(getCount(), viewPager.getChildCount());
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (remainingRefreshCount > 0) {
                remainingRefreshCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        /******************** photo view paging ***********************************************/

        @Override
        public void onPageScrollStateChanged(int state) {
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * The label is 1-based, so position 2 of 5 photos shows "3/5". It updates even while the
         * view is not displayed, but the download step below runs only when the view is displayed.
         */
        @Override
        public void onPageSelected(int position) {
            indexText.setText((position + 1) + "/" + photos.size());

            if (!isDisplayed()) {
                return;
            }

            if (photos.size() == 0) {   //该相册没有图片了，点击了删除就会进入该if
                return;
            }

            final Photo photo = photos.get(position);
            boolean exists = false;
            String photoPath = AppConfig.rootDir + photo.getPhotoPath();
            File file = new File(photoPath);
            if (file.exists() && file.length() > 0) {
                String md5 = Md5Util.fileMd5(photoPath);
                exists = md5.equals(photo.getPhotoEtag());
            }

            if (!exists) {
                // A page that has not been built yet has nothing to show progress on, so no
                // download starts. onShown and initFocusable run this step again later.
                View view = viewPager.findViewWithTag(photo);
                if (view == null) {
                    return;
                }
                PhotoViewHolder holder = (PhotoViewHolder) view.getTag(R.id.tag_view_holder);
                // A visible loading bar marks a download already running, so selecting the same
                // page again does not start it twice.
                boolean isDownloading = holder.loadingBar.getVisibility() == View.VISIBLE;

                if (!isDownloading) {
                    downloadHandler.download(photo);
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.loadingBar.setProgress(0);
                }
            }
        }

        /******************** download progress indicator *****************************************/

        public void showImageResult(final Photo photo, final Boolean isSuccess, final Integer progress) {
            // isSuccess true shows the downloaded file in place of the thumbnail, false hides the
            // bar and shows a failure toast, and null with a progress value updates the ring. The
            // work is posted to handler so the views change on its thread. Nothing happens if no
            // page in the pager carries this photo.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    View view = viewPager.findViewWithTag(photo);
                    if (view == null) {
                        return;
                    }

                    PhotoViewHolder holder = (PhotoViewHolder) view.getTag(R.id.tag_view_holder);
                    if (isSuccess != null && isSuccess) {
                        holder.loadingBar.setVisibility(View.GONE);
                        String path = AppConfig.rootDir + photo.getPhotoPath();
                        Bitmap bitmap = ImageUtil.INS.decodeFile(path, view.getWidth(), view.getHeight());
                        holder.mainImage.setImageBitmap(bitmap);
                        holder.mainImage.setVisibility(View.VISIBLE);
                        holder.thumbImage.setVisibility(View.INVISIBLE);
                    } else if (isSuccess != null && !isSuccess) {
                        holder.loadingBar.setVisibility(View.GONE);
                        ToastUtil.showToast(getContext(), "下载大图失败");
                    } else {
                        if (progress != null) {
                            holder.loadingBar.setVisibility(View.VISIBLE);
                            holder.loadingBar.setProgress(progress.intValue());
                        }
                    }
                }
            });
        }

        /******************** view holder ******************************************************/

        private class PhotoViewHolder {
            public ImageView mainImage;
            public ImageView thumbImage;
            public RoundProgressBar loadingBar;
        }
    }

    /**
     * Turns downloader events into showImageResult calls. Progress passes a null outcome,
     * completion passes true and failure passes false, each with the unused argument set to null.
     */
    private class DownloadCallback implements PhotoDownloader.DownloadListener2 {
        @Override
        public void onDownloadProgress(Photo photo, int progress) {
            adapter.showImageResult(photo, null, progress);
        }

        @Override
        public void onDownloadComplete(Photo photo) {
            adapter.showImageResult(photo, true, null);
        }

        @Override
        public void onDownloadFailed(Photo photo, String reason) {
            adapter.showImageResult(photo, false, null);
        }
    }
}
