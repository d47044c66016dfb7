/*
 * Shows video materials in a two-column grid and lets the user preview, add or delete them.
 * Depending on the flags set through the factory methods, the grid is filled from the local
 * history table, a keyword search, a sub-category, a category, or the lists used when no category
 * is set. Server pages of 20 come back through Retrofit: a from-start load replaces the adapter
 * contents and stores the response, and later loads append to it. Adding a material first
 * downloads its SD or HD file, then either builds a short-film scenario or saves the material and
 * posts a MaterialAddEvent. One inline ColorvPlayView preview plays at a time; the fragment tracks
 * which view it is, its position and whether it must be rebound.
 */
package cn.galvivo.ui.activity.slide;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.MaterialBeanResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.eventbus.MaterialAddEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.TimeFormatter;
import cn.galvivo.modules.short_film.util.BitmapFrameUtil;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.handler.film.DownloadManager2;
import cn.galvivo.server.handler.film.FileDownloader;
import cn.galvivo.ui.activity.hanlder.SlideConfFactory;
import cn.galvivo.ui.adapter.MaterialAdapter;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.MaterialNetHeaderView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's action listener and the header's category and search listener, so adapter
 * rows and header clicks all call back into this fragment.
 */
public class MaterialFragment extends BaseFragment implements MaterialAdapter.OnMaterialActionListener, MaterialNetHeaderView.CatClickListener {
    private RecyclerView recyclerView;
    protected MaterialAdapter adapter;
    private GridLayoutManager layoutManager;
    private BottomPopDialog popDialog;
    protected MaterialBeanResponse response;
    private MaterialNetHeaderView headerView;

    /**
     * Set only by the factory methods, so the mode of a fragment is fixed when it is created;
     * buildRequest reads these flags to choose the request.
     */
    private MaterialBeanResponse.MaterialCat cat;
    private boolean recommendMode;
    private boolean historyMode;
    private boolean searchMode;
    private boolean hideAddButton;
    private boolean hideFavButton;
    private String keyword;
    private boolean hasNetHeader;
    private String subCatId;

    public void setKeyword(String word) {
        keyword = word;
    }

    /**
     * A sub-category's materials: the host sets its first page, and loadMore pages on from there.
     */
    public void setCatId(String catId) {
        subCatId = catId;
    }

    /**
     * Like refresh, this does nothing until onCreateView has created the adapter.
     */
    public void loadMore(boolean fromStart) {
        if (adapter != null) {
            loadMaterials(fromStart);
        }
    }

    public void refresh(boolean fromStart) {
        if (adapter != null) {
            loadMaterials(fromStart);
        }
    }

    /**
     * Search fragments start empty: loadData and onLoadMore return early in search mode, so the
     * host must set a keyword and call refresh or loadMore.
     */
    public static MaterialFragment newInstance(boolean searchMode) {
        MaterialFragment fragment = new MaterialFragment();
        fragment.cat = null;
        fragment.hideAddButton = false;
        fragment.hideFavButton = false;
        fragment.searchMode = searchMode;
        return fragment;
    }

    public static MaterialFragment newInstance(boolean hasNetHeader, MaterialBeanResponse.MaterialCat cat, boolean recommendMode, boolean historyMode) {
        return newInstance(hasNetHeader, cat, recommendMode, historyMode, false);
    }

    public static MaterialFragment newInstance(boolean hasNetHeader, MaterialBeanResponse.MaterialCat cat, boolean recommendMode, boolean historyMode, boolean hideAddButton) {
        return newInstance(hasNetHeader, cat, recommendMode, historyMode, hideAddButton, false);
    }

    /**
     * The shorter overloads pass false for the trailing hide flags; no header, history or
     * recommend mode is set through the search factory.
     */
    public static MaterialFragment newInstance(boolean hasNetHeader, MaterialBeanResponse.MaterialCat cat, boolean recommendMode, boolean historyMode, boolean hideAddButton, boolean hideFavButton) {
        MaterialFragment fragment = new MaterialFragment();
        fragment.hasNetHeader = hasNetHeader;
        fragment.cat = cat;
        fragment.recommendMode = recommendMode;
        fragment.historyMode = historyMode;
        fragment.hideAddButton = hideAddButton;
        fragment.hideFavButton = hideFavButton;
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pauses the current preview when the page is hidden from the user, unless BaseFragment's
        // firstVisible flag is still set.
        if (!firstVisible && !isVisibleToUser && playView != null) {
            playView.pausePlayer();
        }
    }

    @Override
    public void onStop() {
        // Stops the preview and marks it for rebinding, so returning to the fragment restarts from
        // a fresh bind.
        super.onStop();
        pauseForHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_material, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter is created here, so every public loader before this point is a no-op.
        adapter = new MaterialAdapter(getActivity(), this, historyMode, hideFavButton);
        adapter.hideAddButton = hideAddButton;
        if (hasNetHeader) {
            headerView = new MaterialNetHeaderView(getContext());
            headerView.setMaterialHeaderCallBack(this);
            // With a header, adapter positions are one higher than material indexes, which the
            // delete and play handlers correct for.
            adapter.setHeaderView(headerView, recyclerView);
        }
        final int p = AppUtil.dp2px(10.0F);
        // b is the spare screen width beyond two 167dp cells. For example, a 1080px screen with
        // dp2px(167) = 501 gives b = (1080 - 1002) / 2 = 39, so b/3 = 13.
        final int b = (MyApplication.getScreenRect().width() - AppUtil.dp2px(167.0F) * 2) / 2;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int index = parent.getChildAdapterPosition(view);
                // Only the first two cells get top padding, and only when no header sits above
                // them.
                if ((index == 0 || index == 1) && !hasNetHeader) {
                    outRect.top = p;
                } else {
                    outRect.top = 0;
                }
                // With b/3 = 13, an even index gets left 26 and right 13, an odd index left 13 and
                // right 26, so the outer edges get 26px and the gap between the columns is 13 + 13
                // = 26px.
                if (index % 2 == 0) {
                    outRect.left = (b /3) * 2;
                    outRect.right = b /3;
                } else {
                    outRect.left = b /3;
                    outRect.right = (b /3) * 2;
                }

                outRect.bottom = p;
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Ignored before onCreateView, since there is no adapter to fill yet.
     */
    public void setMaterials(List<Material> materials) {
        if (adapter != null) {
            adapter.setMaterials(materials);
        }
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultHandler, boolean refresh, boolean auto) {
        // Search mode skips the automatic first load, because there is no keyword until the host
        // sets one.
        if (searchMode) {
            return;
        }
        loadMaterials(true);
    }

    protected void loadMaterials(boolean fromStart) {
        if (historyMode) {
            if (fromStart) {
                // History comes from the local table, not the server, and it loads only on a
                // from-start request; paging in history mode does nothing.
                ArrayList<Material> list = MaterialDao.getInstance().getMaterialHistory();
                // Reverses the list in place so rows show in the opposite order from the one
                // getMaterialHistory returns.
                Collections.reverse(list);
                adapter.setMaterials(list);
            }
        } else {
            // A null offset asks for the first page. Otherwise the offset is the size of
            // material_list in the response kept from the last from-start load.
            Integer offset = null;
            if (!fromStart && response != null && CollectionUtil.isNotEmpty(response.material_list)) {
                offset = response.material_list.size();
            }
            // Search results are appended without updating the stored response, so search paging
            // counts the rows already in the adapter instead.
            if (!fromStart && searchMode) {
                offset = adapter.getAdapterItemCount();
            }
            requestMaterials(offset, fromStart);
        }
    }

    /**
     * Picks one endpoint with a page size of 20: a sub-category id wins over search mode, then
     * search, then the category-less lists chosen by recommendMode, and only then the category's
     * own list.
     */
    private Call<MaterialBeanResponse> buildRequest(Integer offset) {
        if (subCatId != null) {
            return RetrofitManager.getInstance().getApi().getMaterialSubCatList(subCatId, offset, 20);
        }
        if (searchMode) {
            return RetrofitManager.getInstance().getApi().searchMaterials(keyword, offset, 20);
        }
        if (cat == null) {
            if (recommendMode) {
                return RetrofitManager.getInstance().getApi().getFavMaterials(offset, 20);
            } else {
                return RetrofitManager.getInstance().getApi().getRecommendMaterials(offset, 20);
            }
        }
        return RetrofitManager.getInstance().getApi().getMaterialsByCat(cat.cat_id, offset, 20);
    }

    private void requestMaterials(Integer offset, final boolean fromStart) {
        Call<MaterialBeanResponse> call = buildRequest(offset);
        if (call == null) {
            return;
        }
        call.enqueue(new Callback<MaterialBeanResponse>() {
            @Override
            public void onResponse(Call<MaterialBeanResponse> call, Response<MaterialBeanResponse> r) {
                // A response with no body leaves the adapter and the stored response as they were.
                if (r == null || r.body() == null) {
                    return;
                }
                MaterialBeanResponse response = r.body();
                // Only a from-start load replaces the stored response and the header's categories;
                // appended pages change just the adapter.
                if (fromStart) {
                    MaterialFragment.this.response = response;
                    if (headerView != null) {
                        headerView.setCats(MaterialFragment.this.response.cats);
                    }
                    adapter.setMaterials(MaterialFragment.this.response.material_list);
                } else {
                    adapter.appendMaterials(response.material_list);
                }
            }

            @Override
            public void onFailure(Call<MaterialBeanResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public void onCatClick(MaterialBeanResponse.MaterialCat cat) {
        // The host activity must be a MaterialActivity, because the cast fails for any other host.
        if (getActivity() != null) {
            ((MaterialActivity)getActivity()).openCat(cat);
        }
    }

    @Override
    public void onSearchClick() {
        if (getActivity() != null) {
            ((MaterialActivity)getActivity()).openSearch();
        }
    }

    @Override
    public void onLoadMore() {
        // In search mode, paging runs only when the host calls loadMore.
        if (searchMode) {
            return;
        }
        loadMaterials(false);
    }

    @Override
    public void onMaterialAdd(final Material material) {
        final User me = ServerApi.getCurrentUser();
        // The quality choice appears only when the material has an HD URL and a user is logged in;
        // otherwise the SD file is added directly.
        if (CollectionUtil.isNotEmpty(material.hd_mp4_url) && me != null) {
            // The dialog and its items are built once and reused, but the listener is set again on
            // every call so it captures this material and user.
            if (popDialog == null) {
                popDialog = new BottomPopDialog(getContext());
                List<PopStringItem> items = new ArrayList<PopStringItem>();
                items.add(new PopStringItem("title", "选择素材清晰度"));
                items.add(new PopStringItem("low", "标清"));
                items.add(new PopStringItem("high", R.drawable.vip_super, "高清"));
                items.add(new PopStringItem("cancel", "取消"));
                popDialog.setItems(items);
            }
            popDialog.setListener(new PopStringDialog.PopItemListener() {
                @Override
                public void onItemClick(PopStringItem item) {
                    // Items with the ids "title" and "cancel" match no case, so tapping them
                    // starts nothing.
                    switch (item.getId()) {
                        case "low":
                            downloadAndAdd(material, false);
                            break;
                        case "high":
                            // HD is downloaded only when getVip() equals "3"; any other value
                            // opens VipCenterActivity with "material" instead.
                            if (!me.getVip().equals("3")) {
                                VipCenterActivity.start(getContext(), "material");
                            } else {
                                downloadAndAdd(material, true);
                            }
                            break;
                    }
                }
            });
            popDialog.show();
        } else {
            downloadAndAdd(material, false);
        }
    }

    private void downloadAndAdd(final Material material, final boolean hd) {
        new AsyncTask<String, Integer, Boolean>() {
            LoadingDialog progress;

            @Override
            protected Boolean doInBackground(String... params) {
                // Files sit under AppConfig.rootDir at the material's relative path, and the same
                // path is used when the file is deleted.
                String fullPath = AppConfig.rootDir + (hd ? material.hd_mp4_path : material.mp4_path);
                String url = hd ? material.hd_mp4_url : material.mp4_url;
                File f = new File(fullPath);
                // A file already on disk skips the download and counts as success; the download's
                // progress goes through publishProgress to the loading dialog.
                boolean b = f.exists() || DownloadManager2.getInstance().download(url, f, null, 1, new FileDownloader.ProgressListener() {
                    @Override
                    public void onProgress(int p) {
                        publishProgress(p);
                    }
                }
                );
                return b;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                // The download dialog is dismissed before either outcome is handled.
                AppUtil.safeDismiss(progress);
                if (res) {
                    // MaterialActivity's static pickMode chooses the path: 1 turns the file into a
                    // short-film scenario, and any other value saves the material and broadcasts
                    // it.
                    if (MaterialActivity.pickMode == 1) {
                        buildScenario(AppUtil.getProgressDialog(getActivity(), "正在处理素材"));
                        ToastUtil.showToast(getContext(), "已添加");
                    } else {
                        ToastUtil.showToast(getContext(), "添加成功");
                        // The type is set before the material is converted to a Conf and saved, so
                        // both the event and the stored row carry it.
                        material.setMaterialType(7);
                        Conf conf = SlideConfFactory.toConf(material);
                        MaterialDao.getInstance().createOrUpdate(material);
                        EventBus.getDefault().post(new MaterialAddEvent("", conf));
                    }
                } else {
                    ToastUtil.showToast(getContext(), "素材下载失败");
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The dialog from onPreExecute exists here, because onPreExecute runs before
                // doInBackground can publish progress.
                progress.setProgress(values[0]);
            }

            @Override
            protected void onPreExecute() {
                progress = AppUtil.showProgressDialog(getContext(), "正在下载素材...");
            }

            // Runs as a second AsyncTask after the download finishes, so the frame extraction and
            // JSON work stay off the main thread.
            private void buildScenario(final LoadingDialog progress) {
                new AsyncTask<Void, Void, ScenariosJSONBean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        AppUtil.safeShow(progress);
                    }

                    @Override
                    protected ScenariosJSONBean doInBackground(Void... params) {
                        ScenariosJSONBean s = new ScenariosJSONBean();
                        //视频背景信息
                        s.data = new VideoJSONBean();
                        // The scenario's json_conf is read from normal_conf.json under the root
                        // directory.
                        String confPath = AppConfig.rootDir+"version/normal_conf.json";
                        s.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(confPath);
                        s.type = "video";
                        // Duration is cast to long and formatted for the scenario as text.
                        s.duration = TimeFormatter.formatDuration((long) material.getDuration());
                        ((VideoJSONBean)s.data).volume = 1;
                        // scene_id is left unset when the material has no server id.
                        if (material.getIdInServer() != null) {
                            ((VideoJSONBean)s.data).scene_id = String.valueOf(material.getIdInServer());
                        }
                        // Path and etag must match the quality that was downloaded, because the
                        // frame extraction below reads this path.
                        if (hd) {
                            ((VideoJSONBean)s.data).path = AppConfig.rootDir+material.hd_mp4_path;
                            ((VideoJSONBean)s.data).etag = material.hd_mp4_etag;
                        } else {
                            ((VideoJSONBean)s.data).path = AppConfig.rootDir+material.mp4_path;
                            ((VideoJSONBean)s.data).etag = material.mp4_etag;
                        }
                        String framePath = AppConfig.rootDir+material.getLogoPath();
                        // Saves a frame from the downloaded video as a JPEG at quality 100 to the
                        // material's logo path, which becomes the scenario's vista_path.
                        BitmapFrameUtil.saveBitmap(BitmapFrameUtil.extractFrame(((VideoJSONBean)s.data).path), framePath, Bitmap.CompressFormat.JPEG, 100);
                        s.vista_path = framePath;
                        ShortFilmJSONManager jsonManager = ShortFilmJSONManager.INS;
                        // Replaces data with the bean that getNetVideoJsonBean builds from the
                        // filled-in scenario, so every field it reads must be set above this line.
                        s.data = jsonManager.getNetVideoJsonBean(s);
                        return s;
                    }

                    @Override
                    protected void onPostExecute(ScenariosJSONBean scene) {
                        super.onPostExecute(scene);
                        AppUtil.safeDismiss(progress);
                        ShortFilmJSONManager jsonManager = ShortFilmJSONManager.INS;
                        // The scenario is handed to the shared ShortFilmJSONManager on the main
                        // thread, after the processing dialog is gone.
                        jsonManager.addScenario(scene);
                        ToastUtil.showToast(getContext(), "已添加");
                    }

                }.execute();
            }
        }.execute();
    }

    @Override
    public void onMaterialDelete(final Material material, final int index) {
        MessageDialog d = new MessageDialog(getContext());
        d.setContentText("确定要删除吗？");
        d.setLeftText("取消");
        d.setRightText("确定");
        d.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Removes the saved record and both the HD and SD files, whichever of them exist.
                MaterialDao.getInstance().deleteFav(material);
                FileUtil.INS.deleteFileOnExsit(AppConfig.rootDir + material.hd_mp4_path);
                FileUtil.INS.deleteFileOnExsit(AppConfig.rootDir + material.mp4_path);
                int p = hasNetHeader ? index - 1 : index; // the header view takes the first adapter position
                // Passes the material index and the raw adapter index, so the adapter can update
                // both its list and its rows.
                adapter.removeMaterial(p, index);
            }

            @Override
            public void onNegative() {

            }
        });
        d.show();
    }

    /**
     * playingPosition is -1 when no preview is active. pendingResume marks a player stopped by
     * pauseForHost, which must be rebound instead of resumed.
     */
    private int playingPosition = -1;
    private ColorvPlayView playView;
    private boolean pendingResume;

    @Override
    public void onMaterialPlay(Material material, ColorvPlayView v, int position) {
        // Converts the adapter position to a material index, so a header row does not shift the
        // comparison.
        if (hasNetHeader) {
            position -= 1;
        }
        // Tapping a different row stops the old preview and binds the new view from the start.
        if (playingPosition != position) {
            pauseForHost();
            bindMaterialView(v, material, false);
        } else if (playView != null) {
            if (playView.isPlaying()) {
                playView.pausePlayer();
            } else {
                // A finished video, or one stopped by pauseForHost, cannot simply resume, so the
                // view is rebound.
                if (v.isCompleted || pendingResume) {
                    bindMaterialView(v, material, false);
                } else {
                    playView.startPlayer();
                    pendingResume = false;
                }
            }
        }
        // Runs on every path, so the tapped view always becomes the tracked player.
        playView = v;
        playingPosition = position;
    }

    @Override
    public void onPreviewDismiss() {
        // Clearing the position makes the next tap on the same row bind it again instead of
        // toggling.
        playingPosition = -1;
    }

    @Override
    public void onDestroy() {
        if (playView != null) {
            // Releases the last tracked player; any earlier view was already stopped when another
            // row took over.
            playView.releasePlayer();
        }
        super.onDestroy();
    }

    private void pauseForHost() {
        if (playView != null) {
            playView.pausePlayer();
            // Stops the video view as well as pausing it and shows the cover again, so
            // pendingResume is set to force a rebind on the next play.
            playView.videoView.stop();
            pendingResume = true;
            playView.coverImage.setVisibility(View.VISIBLE);
        }
    }

    private void bindMaterialView(ColorvPlayView v, Material item, boolean view) {
        // A fresh bind starts a new playback, so any pending-resume mark no longer applies.
        v.bindMaterial(item, view);
        pendingResume = false;
    }

    /**
     * Does nothing before onCreateView, when there is no adapter.
     */
    public void setDeleteMode(boolean isDelete) {
        if (adapter != null) {
            adapter.setDeleteMode(isDelete);
        }
    }
}
