/*
 * Searches the server for the "queryString" intent extra and shows the matching materials in a
 * grid, fetching the next page as the user nears the end of what is loaded. Tapping a cell
 * previews its conf if it is stored locally, or otherwise starts a download. A download waits
 * behind WifiDownloadGuard's network check when that check returns true, and the pending fields
 * carry the item until onSelect or onCancel arrives. The adapter is also the download listener: it
 * posts progress, ready and error callbacks to the main-thread handler, and finds the matching
 * cell because each cell is tagged with its material. Selected Normal confs, capped at the "max"
 * extra, are passed to ActivityDispatchManager when the top-bar right button is pressed.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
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
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.MaterialDownloader;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.ui.presenter.WifiDownloadGuard;
import cn.galvivo.ui.view.FilmPreviewBoxView;
import cn.galvivo.ui.view.RoundProgressBar;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.listener.TextListener;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ViewUtil;
import cn.galvivo.util.event.Analytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialTagAndSearchActivity extends BaseActivity implements View.OnClickListener, TextListener {
    private MaterialDownloader downloadHelper = new MaterialDownloader();
    private MaterialAdapter adapter;
    private GridView gridView;
    /**
     * The first page replaces this list as a whole, and each later page is appended to it;
     * getCount and getMaterial read it directly.
     */
    private List<Material> materials = new ArrayList<Material>();
    private Handler handler;

    /**
     * The user's picks, linked to grid materials by Normal id equal to material code; addSelected
     * keeps the size at or below maxCount.
     */
    private List<Normal> selectedNormals = new ArrayList<>();
    private Button rightButton;

    private View previewBackground;
    private FilmPreviewBoxView previewBox;

    private Scenario scenario;
    /**
     * Taken from the "max" extra; when the extra is missing it is Integer.MAX_VALUE, so in
     * practice there is no limit.
     */
    private int maxCount;
    private String queryString;
    private WifiDownloadGuard featureSwitch;
    /**
     * Holds the item whose download is waiting on the network guard; onSelect resumes it and
     * onCancel clears it together with pendingView.
     */
    private Material pendingMaterial;
    private View pendingView;
    /**
     * Sets both the page size of each request and the point where prefetching starts: the next
     * page is requested when the cell at count minus 12 is bound.
     */
    private int pageSize = 24;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_tag_search);

        featureSwitch = new WifiDownloadGuard(this, this);
        handler = new Handler();
        Intent intent = getIntent();
        maxCount = intent.getIntExtra("max", Integer.MAX_VALUE);
        queryString = intent.getStringExtra("queryString");

        gridView = (GridView) findViewById(R.id.grid_view);
        adapter = new MaterialAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        // The adapter must be registered here, because the downloader reports progress, ready
        // confs and errors through it.
        downloadHelper.setListener(adapter);

        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        previewBackground = findViewById(R.id.ms_preview_bg_view);
        previewBackground.setOnClickListener(this);
        previewBox = (FilmPreviewBoxView) findViewById(R.id.ms_preview_box_view);
        previewBox.setListener(previewListener);

        // With no scenario extra, a locally created scenario is used; previews only swap its conf.
        scenario = (Scenario) intent.getSerializableExtra("scenario");
        if (scenario == null) {
            scenario = MediaPaths.createScenario(5);
        }

        // With no query text there is nothing to search, so the screen closes at once.
        if (EmptyCheckUtil.hasText(queryString)) {
            TopBar top = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
            top.setTitle(queryString);
            loadMaterials(queryString);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open preview first and leaves the screen only when no preview is showing.
        if (previewBackground.getVisibility() == View.VISIBLE) {
            hidePreview();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * 预览
     *
     * @param conf
     */
    private void showPreview(Conf conf) {
        // The single shared scenario is reused: each preview replaces its conf and plays it again.
        previewBackground.setVisibility(View.VISIBLE);
        scenario.setConf(conf);
        previewBox.playScenario(scenario);
    }

    /**
     * 关闭预览
     */
    private void hidePreview() {
        // The background is not hidden here; stopPreview causes previewListener.onStopped, and
        // that hides the background.
        previewBox.stopPreview();
    }

    private FilmPreviewBoxView.PreviewListener previewListener = new FilmPreviewBoxView.NoOpPreviewListener() {
        @Override
        public void onStopped() {
            hidePreviewBackground();
        }

        @Override
        public boolean canStart() {
            // Previews on this screen may always start.
            return true;
        }
    };

    private void hidePreviewBackground() {
        previewBackground.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the first page of results, showing a progress dialog until the result arrives on the
     * main thread.
     */
    private void loadMaterials(String queryString) {
        new AsyncTask<String, Integer, List<Material>>() {

            private Dialog progressDialog;

            @Override
            protected List<Material> doInBackground(String... params) {
                return searchInBackground(params);
            }

            @Override
            protected void onPostExecute(List<Material> materials) {
                showResult(materials);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(MaterialTagAndSearchActivity.this, getString(R.string.load_data));
            }

            protected List<Material> searchInBackground(String... params) {
                // A null offset asks for the first page of pageSize results for the query.
                return ServerApi.searchMaterials(null,
                        pageSize, null, queryString);
            }

            protected void showResult(List<Material> materials) {
                super.onPostExecute(materials);
                AppUtil.safeDismiss(progressDialog);
                // A null or empty result keeps the current list; a non-empty one replaces it.
                if (EmptyCheckUtil.hasCollectionItems(materials)) {
                    MaterialTagAndSearchActivity.this.materials = materials;
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    public class MaterialAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener,
            MaterialDownloader.DownloadListener2 {

        /**
         * Records the positions that have already started a page load, so binding the same cell
         * again does not request the same page twice.
         */
        private Set<Integer> requestedPositions = new HashSet<>();

        @Override
        public Object getItem(int position) {
            return getMaterial(position);
        }

        @Override
        public int getCount() {
            return MaterialTagAndSearchActivity.this.materials.size();
        }

        /**
         * Binding a cell also drives paging. The trigger is an exact equality, so only one
         * position per page fires: with 24 items loaded, position 12 does; with 48 loaded,
         * position 36 does.
         */
        public Material getMaterial(int position) {
            if (!requestedPositions.contains(position)) {
                if (position == getCount() - (pageSize / 2)) {
                    requestedPositions.add(position);
                    loadMore();
                }
            }
            return MaterialTagAndSearchActivity.this.materials.get(position);
        }

        private void loadMore() {
            new AsyncTask<String, Integer, List<Material>>() {

                Dialog progressDialog;

                @Override
                protected List<Material> doInBackground(String... params) {
                    return searchInBackground(params);
                }

                @Override
                protected void onPostExecute(List<Material> materials) {
                    showResult(materials);
                }

                protected List<Material> searchInBackground(String... params) {
                    // The offset is the current list size, so the next page starts right after the
                    // items already loaded.
                    return ServerApi.searchMaterials(materials.size(),
                            pageSize, null, queryString);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = AppUtil.showProgressDialog(MaterialTagAndSearchActivity.this, getString(R.string.load_data));
                }

                protected void showResult(List<Material> materials) {
                    super.onPostExecute(materials);
                    AppUtil.safeDismiss(progressDialog);
                    if (EmptyCheckUtil.hasCollectionItems(materials)) {
                        // The new page is appended, and notifyDataSetChanged lets the grid grow.
                        MaterialTagAndSearchActivity.this.materials.addAll(materials);
                        adapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder is stored under tag_first because the plain tag is taken by the material,
            // which findViewWithTag uses.
            if (convertView == null) {
                convertView = LayoutInflater.from(MaterialTagAndSearchActivity.this).inflate(R.layout.user_material_item, parent, false);
                holder = new ViewHolder();

                holder.firstPageView = (ImageView) convertView.findViewById(R.id.first_page);
                holder.selectView = (ImageView) convertView.findViewById(R.id.select_iv);
                holder.cloudView = (ImageView) convertView.findViewById(R.id.cloud_iv);
                holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.mat_progress_bar);

                // The cover height is a fixed factor times one third of the screen width.
                int logoHeight = Double.valueOf(
                        0.676056338028169 * MyApplication.getScreenRect().width() / 3.0).intValue();
                ViewUtil.setFirstPageHeight(convertView, logoHeight);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(R.id.tag_first, holder);

            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            }
            Material material = getMaterial(position);
            // The image and title load only when the cell's logo path changes, so rebinding a cell
            // with the same material skips both.
            if (!material.getLogoPath().equals(holder.logoPath)) {
                holder.logoPath = material.getLogoPath();
                cn.galvivo.util.helper.ImageLoader.loadImage(holder.firstPageView, holder.logoPath, null, null);
                holder.titleView.setText(material.getName());
            }
            // Tagging both the cell and the select icon with the material lets onClick and the
            // download callbacks find the cell for a material.
            convertView.setTag(material);
            holder.selectView.setTag(material);
            holder.selectView.setOnClickListener(this);
            refreshItemView(convertView, material);

            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public ImageView firstPageView;
            public ImageView selectView;
            public ImageView cloudView;
            public RoundProgressBar progressBar;
            public String logoPath;
        }

        /**
         * Ignores the call when the conf is null or the cap is already reached.
         */
        private void addSelected(Material material, Normal conf) {
            if (conf == null || selectedNormals.size() >= maxCount)
                return;
            selectedNormals.add(conf);
        }

        /**
         * Removes every entry whose id equals the material code, duplicates included. The matches
         * are collected first so the list is not changed while it is being iterated.
         */
        private void removeSelected(Material material) {
            List<Normal> lists = new ArrayList<>();
            for (Normal normal : selectedNormals) {
                if (normal.getId().equals(material.getMaterialCode())) {
                    lists.add(normal);
                }
            }
            selectedNormals.removeAll(lists);
        }


        @Override
        public void onClick(View v) {
            // The icon's selected state decides the action: a selected icon deselects, an
            // unselected one tries to select.
            if (v.getId() == R.id.select_iv) {
                Material material = (Material) v.getTag();
                View convertView = findViewForMaterial(material);
                ViewHolder holder = (ViewHolder) (convertView == null ? null : convertView.getTag(R.id.tag_first));
                if (v.isSelected()) {
                    removeSelected(material);
                    if (holder != null) {
                        holder.selectView.setSelected(false);
                    }
                } else {
                    // When the cap is reached, a toast states the max count and nothing changes.
                    if (selectedNormals.size() >= maxCount) {
                        String msg = MyApplication.getResString(R.string.more__) + maxCount + MyApplication.getResString(R.string.sucai);
                        ToastUtil.showToast(MaterialTagAndSearchActivity.this.getBaseContext(), msg);
                    } else {
                        // A local Normal conf means the material can be selected at once; in every
                        // other case it goes through the same download path as tapping the cell.
                        Conf conf = downloadHelper.getConf(material);
                        if (conf != null && conf instanceof Normal) {
                            addSelected(material, (Normal) conf);
                            reportSelection(material, conf, false);
                            if (holder != null) {
                                holder.selectView.setSelected(true);
                            }
                        } else {
                            reportSelection(material, conf, true);
                            // A false result starts the download now. A true result parks the item
                            // in the pending fields until the guard calls onSelect or onCancel.
                            if (!featureSwitch.checkNetworkForDownload("station_down_scene")) {
                                resetDownloadState(material, convertView);
                            } else {
                                pendingMaterial = material;
                                pendingView = convertView;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns null when the cell is off screen or has been recycled for another material;
         * refreshItemView and onItemClick both accept null.
         */
        private View findViewForMaterial(Material material) {
            return gridView == null ? null : gridView.findViewWithTag(material);
        }

        /**
         * Callbacks are posted to the handler so that view work runs on the thread where onCreate
         * made the handler. After onDestroy the handler is null and callbacks are dropped.
         */
        @Override
        public void onProgress(final Material material, int progress) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View convertView = findViewForMaterial(material);
                        refreshItemView(convertView, material);
                    }
                });
            }
        }

        @Override
        public void onConfReady(final Material material, final Conf conf) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GridView gridView = MaterialTagAndSearchActivity.this.gridView;
                        int position = materials.indexOf(material);
                        View convertView = findViewForMaterial(material);
                        if (conf instanceof Normal) {
                            addSelected(material, (Normal) conf);
                        }
                        refreshItemView(convertView, material);
                        adapter.onItemClick(gridView, convertView, position, 0);
                    }
                });
            }
        }

        @Override
        public void onError(final Material material, String message) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View convertView = findViewForMaterial(material);
                        refreshItemView(convertView, material);
                        ToastUtil.showToast(MaterialTagAndSearchActivity.this.getBaseContext(), MyApplication.getResString(R.string.download_failed));
                    }
                });
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // A null view occurs when onConfReady replays a tap for a cell that is off screen.
            if (view == null) {
                return;
            }

            Material material = getMaterial(position);
            if (position < 0) {
                return;
            }
            Analytics.reportTimedEventStepOnly(110500, 110517);

            ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_first);
            // Materials whose renderer value is above AppConfig.sessionPort are refused with a
            // toast.
            if (material.getRenderer() > AppConfig.sessionPort) {
                ToastUtil.showToast(MaterialTagAndSearchActivity.this.getBaseContext(), MyApplication.getResString(R.string.app_bd));
                return;
            }
            // The downloaded state comes from the cloud icon, which refreshItemView sets. It is
            // then checked by asking for the conf, and a missing conf counts as not downloaded.
            boolean isDownloaded = holder.cloudView.getVisibility() != View.VISIBLE;
            Conf conf = null;
            if (isDownloaded) {
                conf = downloadHelper.getConf(material);
                isDownloaded = conf != null;
            }
            // need_download is reported as true whenever the item is about to download instead of
            // preview.
            reportSelection(material, conf, !isDownloaded);

            if (isDownloaded) {
                showPreview(conf);
            } else {
                if (!featureSwitch.checkNetworkForDownload("station_down_scene")) {
                    resetDownloadState(material, view);
                } else {
                    pendingMaterial = material;
                    pendingView = view;
                }
            }
        }
    }

    @Override
    public void onSelect(String feature) {
        if (pendingMaterial != null && pendingView != null) {
            resetDownloadState(pendingMaterial, pendingView);
        }
    }

    /**
     * Deletes the local record found by material code, marks the material as not downloaded and
     * saves it, then starts a download unless one is already running.
     */
    private void resetDownloadState(Material material, View view) {
        Material localMaterial = MaterialDao.getInstance().findByCode(7, material.getMaterialCode());
        MaterialDao.getInstance().delete(localMaterial);
        material.setDownloaded(false);
        MaterialDao.getInstance().update(material);
        // Without a cell, neither the in-flight check nor the download is done.
        if (view == null) {
            // we could not refresh item view if we don't known which view to refresh
            return;
        }
        // The visible progress bar serves as the in-flight check, so repeated taps do not start a
        // second download.
        boolean isDownloading = ((MaterialAdapter.ViewHolder) view.getTag(R.id.tag_first)).progressBar.getVisibility() == View.VISIBLE;
        if (!isDownloading) {
            downloadHelper.download(material);
            refreshItemView(view, material);
        }
    }

    @Override
    public void onCancel(String feature) {
        pendingMaterial = null;
        pendingView = null;
    }

    /**
     * Shows one of three cell states: downloaded shows the select icon, downloading shows
     * progress, and anything else shows the cloud icon.
     */
    private void refreshItemView(View convertView, Material material) {
        if (convertView == null || material == null) {
            return;
        }
        MaterialAdapter.ViewHolder holder = (MaterialAdapter.ViewHolder) convertView.getTag(R.id.tag_first);
        boolean selected = isMaterialSelected(material);
        holder.selectView.setSelected(selected);
        // A false downloaded flag is checked against the local database each time the cell
        // refreshes, and the result is saved.
        if (!material.getDownloaded()) {
            Material localVersion = MaterialDao.getInstance().findById(7, material.getIdInServer());
            material.setDownloaded(localVersion != null);
            MaterialDao.getInstance().update(material);
        }
        if (material.getDownloaded()) {
            holder.cloudView.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.selectView.setVisibility(View.VISIBLE);
        } else if (downloadHelper.isDownloading(material)) {
            holder.cloudView.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(downloadHelper.getProgress(material));
            System.out.println("============================" + downloadHelper.getProgress(material));
            holder.selectView.setVisibility(View.INVISIBLE);
        } else {
            holder.cloudView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.selectView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the same matching rule as removeSelected: Normal id equal to material code.
     */
    private boolean isMaterialSelected(Material material) {
        if (material == null) {
            return false;
        }
        for (Normal normal : selectedNormals) {
            if (normal.getId().equals(material.getMaterialCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends event 116. material_id is the server id when it is non-null and non-zero, otherwise
     * the conf id, and is left out when neither exists; tab is always "net". A JSONException is
     * only printed.
     */
    public void reportSelection(Material material, Conf conf, boolean needDownload) {
        JSONObject data = new JSONObject();
        try {
            if (material.getIdInServer() != null && material.getIdInServer() != 0) {
                data.put("material_id", material.getIdInServer());
            } else if (conf != null) {
                data.put("material_id", conf.getId());
            }
            data.put("need_download", needDownload);
            data.put("tab", "net");
            Analytics.sendEvent(116, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the downloads and clears the handler before teardown, so later download
        // callbacks find a null handler and do nothing.
        downloadHelper.cancelAll();
        downloadHelper.releaseCache();
        handler = null;
        featureSwitch.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // With nothing selected the right button acts like back; otherwise it hands the selected
        // Normals to ActivityDispatchManager.
        if (v == rightButton) {
            if (selectedNormals.size() == 0) {
                AppUtil.closeKeyBoard(this);
                if (!ActivityDispatchManager.INS.back(this)) {
                    finish();
                }
            } else {
                AppUtil.closeKeyBoard(this);
                Analytics.reportTimedEventStepOnly(110500, 110519);
                ActivityDispatchManager.INS.done(this, selectedNormals);
            }
        } else if (v == previewBackground) {
            hidePreview();
        }
    }
}
