/*
 * Shows a post's photos as a paged grid and lets the user pick some, then makes sure each picked
 * photo is on disk before handing the list back. Pages come from PostApi on a background task,
 * using the last loaded photo's seq as the cursor. The grid adapter starts the next page as the
 * user scrolls near the end. Selection state lives on each Photo object. On confirm, any photo
 * whose local file is absent, empty or fails the MD5 check is downloaded behind a progress dialog.
 * After that, slide-load tasks can be queued into the shared SlideResTempCache executor, and the
 * selection goes to ActivityDispatchManager.done.
 */
package cn.galvivo.ui.activity.slide;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.server.bean.film.StudioPhoto;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.PhotoConverter;
import cn.galvivo.ui.activity.hanlder.PhotoDownloader;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.StudioPhotoDisplayView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class PostPhotoListActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Read from the "post" extra; its server id keys every page request.
     */
    private PostBar postBar;

    /**
     * When false, finishSelection reports the selection without queuing any slide-load task; it is
     * only updated when the intent carries a "param" bundle.
     */
    private boolean runPhoto;

    private GridView gridView;
    private PhotoAdapter adapter;

    /**
     * Both the page size requested from the server and the prefetch threshold: getPhoto starts the
     * next page once the position is within pageSize/2 = 20 items of the end.
     */
    private int pageSize = 40;

    /**
     * Rebuilt from scratch on every confirm from photos whose selected flag is set, so it never
     * keeps stale entries from an earlier confirm.
     */
    private List<Photo> selectedPhotos = new ArrayList<>();
    private List<Photo> photos = new ArrayList<>();
    /**
     * Keeps at most one page request in flight; handleResult clears it whether or not the page
     * brought items.
     */
    private boolean loading = false;

    private ViewGroup containerView;
    /**
     * Position and grid cell the preview was last opened from; the preview's close listener reads
     * them at click time.
     */
    private int selectedPosition;
    private View previewFromView;
    private StudioPhotoDisplayView displayView;

    private Handler handler;

    /**
     * Shared through the SlideResTempCache singleton and keyed by local file path: loaded results
     * here, queued runnables below. Together they stop startSlideTask from queuing the same path
     * twice, even across instances of this screen.
     */
    Map<String, cn.galvivo.bean.Photo>
            newPhotos = SlideResTempCache.INS.getNewPhotos();

    Map<String, Runnable>
            newPhotoRunnables = SlideResTempCache.INS.getNewPhotoRunnables();

    ExecutorService executor = SlideResTempCache.INS.getNewPhotoExecutor();


    /**
     * Download bookkeeping for one confirm: the dialog, successful completions, the photos being
     * fetched, and the index in that list whose progress drives the dialog. After setup it is only
     * changed inside runnables posted to handler.
     */
    private LoadingDialog progressView;
    private int completedCount;
    private List<Photo> downloadList;
    private int progressIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_photo);

        containerView = (ViewGroup) findViewById(R.id.container);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        handler = new Handler();

        gridView = (GridView) findViewById(R.id.grid_view);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra("param");
        if (bundle != null) {
            runPhoto = bundle.getBoolean("run_photo", false);
        }

        // Button titles are only overridden when the extra is present; otherwise the layout's text
        // stays.
        String left_title = intent.getStringExtra("left_title");
        if (left_title != null) {
            ((Button) findViewById(R.id.topBarLeftBtn)).setText(left_title);
        }

        String right_title = intent.getStringExtra("right_title");
        if (right_title != null) {
            ((Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn)).setText(right_title);
        }

        postBar = (PostBar) getIntent().getSerializableExtra("post");

        // Only the first intent with an empty list triggers a load, so onNewIntent does not reload
        // pages already shown.
        if (EmptyCheckUtil.isEmptyCollection(photos)) {
            loadNextPage();
        }
    }

    private void loadNextPage()
    {
        // A second call while a page is loading is dropped rather than queued.
        if (loading) return;
        loading = true;

        new AsyncTask() {
            private List<Photo> loadedPhotos;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadPage(((String[]) params));
            }

            @Override
            protected void onPostExecute(Object obj) {
                handleResult(((Boolean) obj));
            }

            // Runs on the background thread. With photos already loaded it asks for the page after
            // the last one's seq; otherwise it passes null for the first page. The result is
            // parked in loadedPhotos for handleResult.
            protected Boolean loadPage(String... params) {
                if (EmptyCheckUtil.hasCollectionItems(photos)) {
                    String maxSeq = photos.get(photos.size() - 1).getSeq();
                    loadedPhotos = PostApi.getPostPhotos(postBar.getIdInServer(), maxSeq, pageSize);
                } else {
                    loadedPhotos = PostApi.getPostPhotos(postBar.getIdInServer(), null, pageSize);
                }

                // False for a null or empty page, so nothing is appended.
                return EmptyCheckUtil.hasCollectionItems(loadedPhotos);
            }

            // Runs on the UI thread. After an empty page the list is unchanged and loading is
            // cleared, so the next getPhoto near the end asks again.
            protected void handleResult(Boolean result) {
                loading = false;
                if (result) {
                    photos.addAll(loadedPhotos);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute(new String[0]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            // The activity finishes itself only when the dispatch manager's back returns false.
            if (!ActivityDispatchManager.INS.back(this)) {
                finish();
            }
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            confirmSelection();
        }
    }

    private void confirmSelection() {
        selectedPhotos.clear();
        for (Photo photo : photos)
        {
            if (photo.getSelected()) selectedPhotos.add(photo);
        }
        if (EmptyCheckUtil.isEmptyCollection(selectedPhotos)) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.n_s_p));
            return;
        }

        // A selected photo counts as present only if its file under AppConfig.rootDir exists, is
        // non-empty, and has an MD5 equal to the photo's etag. A zero-length file or a hash
        // mismatch both put it on the download list.
        List<Photo> toDownloadList = new ArrayList<>();
        for (Photo photo : selectedPhotos) {
            boolean fileExists = false;
            String filePath = AppConfig.rootDir + photo.getPhotoPath();
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                if (Md5Util.fileMd5(filePath).equals(photo.getPhotoEtag())) {
                    fileExists = true;
                }
            }
            if (!fileExists) {
                toDownloadList.add(photo);
            }
        }

        // Everything is already local, so the selection finishes without showing a dialog.
        if (toDownloadList.size() == 0) {
            finishSelection();
            return;
        }

        downloadPhotos(toDownloadList);
    }

    /**
     * The preview view is created once and reused. Its click listener reads the selectedPosition
     * and previewFromView fields, so it always uses the latest opened position and cell.
     */
    private void showPreview(List<Photo> list, int position, View fromView) {
        this.selectedPosition = position;
        this.previewFromView = fromView;

        if (displayView == null) {
            displayView = new StudioPhotoDisplayView(this);
            containerView.addView(displayView);
            displayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currPos = displayView.getPosition();
                    // 2 if the user paged forward from the opened position, 1 if backward, 0 if
                    // unchanged. For example, opened at 3 and closed at 5 gives 2. The view
                    // animates back to the cell it was opened from.
                    int direction = currPos>selectedPosition ? 2 : currPos<selectedPosition ? 1 : 0;
                    displayView.hideToView(previewFromView, direction);
                }
            });
        }

        displayView.setImages(list);
        displayView.setPosition(position);
        displayView.showFromView(fromView);
    }


    /**
     * Turns downloader events into progress-dialog updates. Every event goes through postUpdate,
     * so the counters and the dialog are only touched on the handler's thread, whichever thread
     * the downloader calls back on.
     */
    private class DownloadCallback implements PhotoDownloader.DownloadListener2
    {
        /**
         * Starts at 0, so the first progress report always gets through the 100 ms throttle.
         */
        private long lastUpdateTime;

        @Override
        public void onDownloadProgress(Photo photo, int percent) {
            // throttle progress updates to one per 100 ms
            if (System.currentTimeMillis() - lastUpdateTime < 100) {
                return;
            }
            else postUpdate(photo, null, percent);
            lastUpdateTime = System.currentTimeMillis();
        }

        @Override
        public void onDownloadComplete(Photo photo) {
            postUpdate(photo, true, null);
        }

        @Override
        public void onDownloadFailed(Photo photo, String errMsg) {
            postUpdate(photo, false, null);
        }

        public void postUpdate(final Photo photo,
                               final Boolean suc, final Integer percent)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The photo's index in downloadList tells whether it is the one currently
                    // driving the bar.
                    int i = downloadList.indexOf(photo);

                    if (suc != null && suc) {
                        // The bar advances only for the photo at progressIndex and shows (photos
                        // finished before it × 100 + its percent) / size. With 4 photos, photo 1
                        // at 50% shows (100 + 50) / 4 = 37. Its completion shows (100 + 100) / 4 =
                        // 50 and moves on to index 2. Completions of other photos still add to
                        // completedCount but do not move the bar.
                        if (i == progressIndex) {
                            int v = (progressIndex * 100 + 100) / downloadList.size();
                            progressView.setProgress(v);
                            progressIndex++;
                        }

                        completedCount++;

                        // Finishing is posted as a further message, so it runs after this update
                        // has returned.
                        if (completedCount >= downloadList.size()){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.safeDismiss(progressView);
                                    finishSelection();
                                }
                            });
                        }
                    }
                    else if (suc != null && !suc) {
                        // On failure completedCount is not increased, so it cannot reach the list
                        // size and finishSelection is not called for this confirm.
                        AppUtil.safeDismiss(progressView);
                        ToastUtil.showToast(PostPhotoListActivity.this, MyApplication.getResString(R.string.download_failed));
                    }
                    else if (percent != null) {
                        if (i == progressIndex) {
                            int v = (progressIndex * 100 + percent) / downloadList.size();
                            progressView.setProgress(v);
                        }
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the photos field; from here on only downloadList refers to it.
     */
    private void downloadPhotos(List<Photo> photos) {
        downloadList = photos;
        progressIndex = 0;
        completedCount = 0;

        PhotoDownloader downloader;
        // The preview's downloader is reused when the preview has been created; otherwise a fresh
        // PhotoDownloader is used.
        if (displayView == null) downloader = null;
        else downloader = displayView.getDownloadHandler();
        if (downloader == null) downloader = new PhotoDownloader();

        // The dialog is created before any download starts, because postUpdate reads progressView
        // on every event.
        progressView = AppUtil.showProgressDialog(this,
                MyApplication.getResString(R.string.downloading));

        downloader.setListener(new DownloadCallback());
        downloader.downloadAll(downloadList);
    }

    /**
     * Queues a slide task for each selected path, then hands selectedPhotos to the dispatch
     * manager.
     */
    private void finishSelection() {
        for (Photo photo : selectedPhotos) {
            String filePath = AppConfig.rootDir + photo.getPhotoPath();
            startSlideTask(filePath, photo);
        }
        ActivityDispatchManager.INS.done(this, selectedPhotos);
    }

    private void startSlideTask(String filePath, Photo photo) {
        if (!runPhoto) return;
        // A path that is already loaded or already queued is skipped.
        if (newPhotos.get(filePath) != null) return;
        if (newPhotoRunnables.get(filePath) != null) return;
        StudioPhoto studioPhoto = PhotoConverter.toStudioPhoto(photo);
        SlidePhotoHandler.PhotoLoadTask runnable = new SlidePhotoHandler.PhotoLoadTask(filePath, studioPhoto);
        // The runnable is registered before it is executed, so a repeat request for the same path
        // is skipped while it is still running.
        newPhotoRunnables.put(filePath, runnable);
        executor.execute(runnable);
    }

    /**
     * Besides feeding the grid, the adapter listens for taps on each cell's select icon and for
     * item clicks that open the preview.
     */
    public class PhotoAdapter extends BaseAdapter
            implements View.OnClickListener, AdapterView.OnItemClickListener
    {
        @Override
        public Object getItem(int position) {
            return getPhoto(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        public Photo getPhoto(int position) {
            // load the next page when nearing the end of the list
            if (getCount() - position <= pageSize/2) {
                loadNextPage();
            }
            return photos.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Photo photo = getPhoto(position);
            PhotoViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.section_grid_item_image, parent, false);
                holder = new PhotoViewHolder();
                holder.logoView = (ImageView) convertView.findViewById(R.id.mat_item_main_iv);
                holder.selectView = (ImageView) convertView.findViewById(R.id.mat_item_select_iv);
                holder.selectView.setOnClickListener(this);
                convertView.setTag(R.id.tag_view_holder, holder);
            }
            else {
                holder = ((PhotoViewHolder) convertView.getTag(R.id.tag_view_holder));
            }

            // The logo view's tag holds the path it last loaded, so a recycled cell showing the
            // same photo is not loaded again.
            if (!photo.getLogoPath().equals(holder.logoView.getTag(R.id.tag_imgPath))) {
                ImageLoader.loadImage(holder.logoView, photo.getLogoPath(), photo.getLogoEtag(),
                        R.drawable.placeholder_160_90, true);
                holder.logoView.setTag(R.id.tag_imgPath, photo.getLogoPath());
            }
            holder.selectView.setSelected(photo.getSelected());
            // Binds the Photo to the icon so onClick knows which item to update.
            holder.selectView.setTag(photo);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Toggles the icon, then copies its state onto the photo; confirmSelection later reads
            // that flag.
            v.setSelected(!v.isSelected());
            ((Photo) v.getTag()).setSelected(v.isSelected());
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The preview gets the whole loaded list, so the user can page beyond the tapped
            // photo.
            showPreview(photos, position, view);
        }

        private class PhotoViewHolder {
            public ImageView logoView;
            public ImageView selectView;
        }
    }
}
