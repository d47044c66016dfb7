/*
 * Shows the device's images in a grid split into date sections, lets the user tick images up to a
 * limit, previews a tapped image full screen, and hands the ticked list back through
 * ActivityDispatchManager. loadMedia queries images on a worker thread and groups them with
 * groupByDate into sectionMap plus a reverse-sorted sectionKeys, then posts the result to the main
 * thread for PhotoSectionAdapter to draw. Extra images chosen in MediaScanActivity are merged into
 * the same two collections by handleScanResult. Ticking an image starts a background PhotoLoadTask
 * tracked in maps shared through SlideResTempCache.INS, and unticking cancels it when the
 * run_photo flag is set. Grid cells carry the integer tag section*1000+position, which the preview
 * uses to find the cell to shrink back into.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.LocalImageInfo;
import cn.galvivo.bean.LocalMediaInfo;
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.ui.activity.MediaScanActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.SectionGridView;
import cn.galvivo.ui.view.ImagePagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ViewTintUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.helper.AsynImageLoader;
import cn.galvivo.util.helper.MediaQuery;
import cn.galvivo.util.helper.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class AlbumPhotoListActivity extends BaseActivity implements View.OnClickListener {

    private SectionGridView gridView;
    private TextView selectedTextView;
    private ViewGroup container;
    private PhotoSectionAdapter adapter;
    /**
     * Invariant with sectionKeys: every key listed there is a key here, and each list holds the
     * items whose creation time formats to that key.
     */
    private Map<String, List<LocalMediaInfo>> sectionMap;// GridView的数据信息
    /**
     * Kept in reverse string order of the date keys; section index N in the adapter means
     * sectionKeys.get(N).
     */
    private List<String> sectionKeys;// 在数据中的排序信息
    /**
     * Holds only LocalImageInfo items, never more than maxCount, and is handed out as-is by
     * finishWithResult.
     */
    private List<LocalImageInfo> selectedImages;
    private Button rightButton;

    private int maxCount;
    private String limitMessage;
    private boolean multiSelect;

    /**
     * These three come from the SlideResTempCache singleton, so pending and finished photo loads
     * outlive this activity and are shared with anything else that reads that cache.
     */
    Map<String, Photo> newPhotos = SlideResTempCache.INS.getNewPhotos();
    Map<String, Runnable> newPhotoRunnables = SlideResTempCache.INS.getNewPhotoRunnables();
    ExecutorService newPhotoExecutor = SlideResTempCache.INS.getNewPhotoExecutor();
    private boolean runPhoto;
    private ImagePagerView previewView;

    /**
     * Set by showPreview so the preview's close handler can rebuild the grid tag
     * sectionIndex*1000+itemIndex.
     */
    private int sectionIndex;
    private int itemIndex;
    private Dialog loadingDialog;
    private ArrayList<String> mediaPaths;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album_list);
        // Paired with clearAndCancelMemCache in onDestroy.
        AsynImageLoader.INS.createMemCache();

        container = findViewById(R.id.container);
        sectionMap = new HashMap<String, List<LocalMediaInfo>>();
        sectionKeys = new ArrayList<String>();
        selectedImages = new ArrayList<LocalImageInfo>();

        Intent intent = getIntent();
        mediaPaths = intent.getStringArrayListExtra("medias");
        Bundle param = intent.getBundleExtra("param");
        // Without a param bundle every value keeps its Java default: maxCount 0, so no tick is
        // ever accepted, and multiSelect false, so the done button stays hidden.
        if (param != null) {
            maxCount = param.getInt("max", 30);
            limitMessage = param.getString("limitMsg");
            multiSelect = param.getBoolean("multi", true);
            runPhoto = param.getBoolean("run_photo", false);
        }

        selectedTextView = findViewById(R.id.selectedTextView);
        selectedTextView.setVisibility(View.GONE);

        rightButton = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        rightButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);

	      gridView = findViewById(R.id.gridView1);
        gridView.setNumColumns(4);
        adapter = new PhotoSectionAdapter();
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        gridView.setOnItemClickListener(new ItemClickListener());

	      TextView scanTV = findViewById(R.id.scan_btn);
        scanTV.setOnClickListener(this);
	      findViewById(R.id.scan).setOnClickListener(this);
        scanTV.setOnClickListener(this);
	      ViewTintUtil.applyDefaultTint(findViewById(R.id.scan_btn));

        // Runs last so the adapter, grid and dialog it relies on already exist.
        loadMedia();
    }

    private void loadMedia() {
        loadingDialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.loading_));
        AppUtil.safeShow(loadingDialog);
        // Created on the main thread during onCreate, so posts from the worker run on the UI
        // thread where the adapter fields may be touched.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<LocalMediaInfo> ps = new ArrayList<LocalMediaInfo>();
                ps.addAll(MediaQuery.getAllImages(getBaseContext()));
                // Results go into local collections first, so the adapter never sees a half-built
                // map while the worker runs.
                final Map<String, List<LocalMediaInfo>> sm = new HashMap<String, List<LocalMediaInfo>>();
                final List<String> sk = new ArrayList<String>();
                //按日期分组
                groupByDate(ps, sm, sk);

                List<LocalMediaInfo> vs = new ArrayList<LocalMediaInfo>();
                vs.addAll(MediaQuery.getAllVideos(getBaseContext()));
                Map<String, List<LocalMediaInfo>> vsm = new HashMap<String, List<LocalMediaInfo>>();
                List<String> vsk = new ArrayList<String>();
                //按日期分组
                groupByDate(vs, vsm, vsk);
                // Only the image grouping reaches the fields; the dialog is dismissed in the same
                // step so it closes exactly when data appears.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(loadingDialog);
                        sectionMap.putAll(sm);
                        sectionKeys.addAll(sk);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        thread.start();
    }

    // 按照日期来分组，key为日期
    private void groupByDate(List<LocalMediaInfo> lmi, Map<String, List<LocalMediaInfo>> sm, List<String> sk) {
        // Clears the outputs first, so passing non-empty collections replaces rather than appends.
        sm.clear();
        sk.clear();
        // The pattern comes from a string resource; items whose formatted times match share one
        // section, so a pattern with only day precision puts all items of one day together.
        String datePatten = MyApplication.getResString(R.string.riqi);
        SimpleDateFormat sdf = new SimpleDateFormat(datePatten, Locale.CHINA);
        for (LocalMediaInfo p : lmi) {
            Date date = p.getCreateTime();
            //按照时间分组
            String section = sdf.format(date);
            List<LocalMediaInfo> list = sm.get(section);
            if (list == null) {
                list = new ArrayList<LocalMediaInfo>();
                sm.put(section, list);
            }
            list.add(p);
        }
        //对日期倒序排序
        sk.addAll(sm.keySet());
        // Descending string order equals newest-first only when the pattern puts larger units
        // before smaller ones with fixed widths.
        Collections.sort(sk, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });
    }

    class PhotoSectionAdapter extends SectionGridView.SectionAdapter implements View.OnClickListener {

        @Override
        public int getSectionCount() {
            // Section count follows sectionKeys, so a section exists only after its key is added
            // there.
            return sectionKeys.size();
        }

        @Override
        public int getSectionItemCount(int section) {
            List<LocalMediaInfo> lmi = sectionMap.get(sectionKeys.get(section));
            // A missing list counts as an empty section rather than failing.
            return (lmi == null) ? 0 : lmi.size();
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent, boolean rebind) {
            ViewHolder vh;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.grid_header_pavl, parent, false);
                vh = new ViewHolder();
                vh.timeText = view.findViewById(R.id.pavl_time_tv);
                view.setTag(R.id.tag_view_holder, vh);
            } else {
                vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
            }

            // Header tags sit one below the section's first item tag: section 0 gives -1, section
            // 2 gives 1999.
            int _i = section * 1000 - 1;
            view.setTag(_i);
            // When rebind is false the grid only needs the view and its refreshed tag, not new
            // content.
            if (!rebind) {
                return view;
            }

            String date = sectionKeys.get(section);
            vh.timeText.setText(date);
            return view;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent, boolean rebind) {
            ViewHolder vh;
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.grid_item_pavl, parent, false);
                vh = new ViewHolder();
                vh.mainImage = view.findViewById(R.id.pavl_item_main_iv);
                vh.selectImage = view.findViewById(R.id.pavl_item_select_iv);
                vh.selectImage.setOnClickListener(this);
                vh.durationText = view.findViewById(R.id.pavl_duration_tv);
                // Forces the left drawable to a fixed 36x36 box; this assumes the layout defines a
                // left compound drawable, else index 0 is null.
                Drawable d = vh.durationText.getCompoundDrawables()[0];
                d.setBounds(0, 0, 36, 36);
                vh.durationText.setCompoundDrawables(d, null, null, null);
                view.setTag(R.id.tag_view_holder, vh);
            } else {
                vh = (ViewHolder) view.getTag(R.id.tag_view_holder);
            }

            // 以 分组*1000+位置 作为标记，预览关闭时据此找回对应的格子
            int _i = section * 1000 + position;
            view.setTag(_i);
            if (!rebind) {
                return view;
            }

            String k = sectionKeys.get(section);
            List<LocalMediaInfo> lmi = sectionMap.get(k);
            LocalMediaInfo item = lmi.get(position);
            boolean isSelected = false;
            if (item instanceof LocalImageInfo) {
                String p = item.getPath();
                // Recycled views remember the path they last showed, so scrolling back to the same
                // cell skips reloading and avoids flashing the placeholder.
                if (!p.equals(vh.mainImage.getTag(R.id.tag_imgPath))) {
                    vh.mainImage.setImageResource(R.drawable.placeholder_100_100);
                    ImageLoader.loadImageAsync(vh.mainImage, p, R.drawable.placeholder_100_100);
                    vh.mainImage.setTag(R.id.tag_imgPath, p);
                    vh.durationText.setVisibility(View.INVISIBLE);
                }
                // Uses contains, so selection depends on how LocalImageInfo defines equality.
                isSelected = selectedImages.contains(item);
            }
            vh.selectImage.setSelected(isSelected);
            // The tick view carries its item so the adapter's onClick can act without knowing the
            // position.
            vh.selectImage.setTag(item);
            return view;
        }

        @Override
        public void onClick(View v) {
            int _id = v.getId();
            if (_id == R.id.pavl_item_select_iv) {
                LocalMediaInfo item = (LocalMediaInfo) v.getTag();
                if (item == null) {
                    return;
                }
                // The view's selected state, set in getItemView from selectedImages, decides
                // whether this tap removes or adds.
                if (v.isSelected()) {
                    v.setSelected(false);
                    if (item instanceof LocalImageInfo) {
                        selectedImages.remove(item);
                        cancelPhotoLoad(item.getPath());
                    }
                } else {
                    if (item instanceof LocalImageInfo) {
                        // Once maxCount items are held, further taps only show limitMessage, and
                        // only when it has text; the tick state stays off.
                        if (selectedImages.size() < maxCount) {
                            selectedImages.add((LocalImageInfo) item);
                            startPhotoLoad(item.getPath());
                            v.setSelected(true);
                        } else if (EmptyCheckUtil.hasText(limitMessage)) {
                            ToastUtil.showToast(AlbumPhotoListActivity.this, limitMessage);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int _id = v.getId();
        // Both the scan area and its button open the scanner.
        if (_id == R.id.scan || _id == R.id.scan_btn) {
            openScanner();
        } else if (_id == com.moxin.caipai.R.id.topBarRightBtn) {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Map<String, ArrayList<LocalImageInfo>> params = new HashMap<String, ArrayList<LocalImageInfo>>();
        // The cast holds because selectedImages is created as an ArrayList in onCreate; the caller
        // gets the live list, not a copy.
        params.put("photo", (ArrayList<LocalImageInfo>) selectedImages);
        ActivityDispatchManager.INS.done(AlbumPhotoListActivity.this, params);
    }

    private void openScanner() {
        // The scanner is asked only for images, and is told every path already in the grid so it
        // can treat them as present.
        ArrayList<String> types = new ArrayList<String>();
        types.add("image");
        ArrayList<String> imagePaths = new ArrayList<String>();

        Set<String> keySet = sectionMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            List<LocalMediaInfo> localMediaInfos = sectionMap.get(next);
            if (localMediaInfos != null) {
                for (LocalMediaInfo m : localMediaInfos) {
                    imagePaths.add(m.getPath());
                }
            }
        }
        HashMap<String, List<String>> alreadyExit = new HashMap<String, List<String>>();
        alreadyExit.put("image", imagePaths);

        Intent intent = new Intent(this, MediaScanActivity.class);
        intent.putExtra("types", types);
        // The shared VideoPicDataPath holder is cleared before new paths are set, so entries from
        // an earlier scan do not linger.
        MediaScanActivity.VideoPicDataPath.INSTANCE.clear();
        MediaScanActivity.VideoPicDataPath.INSTANCE.setAlreadyHaves(alreadyExit);
        // Request code 103 is the one onActivityResult checks.
        startActivityForResult(intent, 103);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other requests are ignored, leaving the grid unchanged.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            HashMap<String, ArrayList<String>> media = (HashMap<String, ArrayList<String>>) data.getSerializableExtra("datas");

            handleScanResult(media);
        }
    }

    private void handleScanResult(HashMap<String, ArrayList<String>> media) {
        // A null or empty map means nothing was chosen, so the grid is left as is.
        if (media == null || media.size() == 0) {
            return;
        }
        ArrayList<String> strings = media.get("image");
        List<LocalMediaInfo> lis = new ArrayList<LocalMediaInfo>();
        for (String s : strings) {
            LocalImageInfo localImageInfo = new LocalImageInfo();
            localImageInfo.setPath(s);
            Date date = new Date();
            // The file's modification time stands in for the creation time used by the grouping;
            // File.lastModified returns 0 for a missing file.
            date.setTime(new File(s).lastModified());
            localImageInfo.setCreateTime(date);
            lis.add(localImageInfo);
        }
        //按日期分组
        HashMap<String, List<LocalMediaInfo>> sectionMap = new HashMap<String, List<LocalMediaInfo>>();
        List<String> sectionsKeys = new ArrayList<String>();
        groupByDate(lis, sectionMap, sectionsKeys);
        // Here sectionMap is the local result; the field is reached through this., and new items
        // are appended to an existing day rather than replacing it.
        for (Map.Entry<String, List<LocalMediaInfo>> e : sectionMap.entrySet()) {
            List<LocalMediaInfo> existing = this.sectionMap.get(e.getKey());
            if (existing == null) {
                this.sectionMap.put(e.getKey(), e.getValue());
            } else {
                existing.addAll(e.getValue());
            }
        }

        // All keys are re-sorted, since new dates can fall anywhere among the existing ones.
        List<String> sk = new ArrayList<String>();
        sk.addAll(this.sectionMap.keySet());
        Collections.sort(sk, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });
        this.sectionKeys.clear();
        this.sectionKeys.addAll(sk);
        adapter.notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView timeText;
        public ImageView mainImage;
        public ImageView selectImage;
        public TextView durationText;
    }

    /**
     * Only images are previewed; any other item type still updates sectionIndex and itemIndex but
     * shows nothing.
     */
    private void showPreview(LocalMediaInfo item, final int pos, View v, int section) {
        sectionIndex = section;
        itemIndex = pos;
        if (item instanceof LocalImageInfo) {
            // The preview is built once, added over the grid in container, and reused for later
            // taps.
            if (previewView == null) {
                previewView = new ImagePagerView(this);
                container.addView(previewView);
                previewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The grid may have scrolled or recycled cells since opening, so the
                        // target cell is looked up by tag at close time rather than held from v.
                        View view = gridView.findViewWithTag(sectionIndex * 1000 + itemIndex);
                        previewView.hideToView(view, 0);
                    }
                });
            }
            previewView.setPath(item.getPath());
            previewView.setPosition(pos);
            previewView.showFromView(v);
        }
    }

    private void startPhotoLoad(String path) {
        // Does nothing when the photo is already loaded or a task for the path is pending, so
        // ticking the same path twice queues one task.
        Photo photo = newPhotos.get(path);
        if (photo != null) {
            return;
        }
        Runnable photoRunnable = newPhotoRunnables.get(path);
        if (photoRunnable != null) {
            return;
        }
        photoRunnable = new SlidePhotoHandler.PhotoLoadTask(path);
        // Registered before execution so a fast second call sees the pending task.
        newPhotoRunnables.put(path, photoRunnable);
        newPhotoExecutor.execute(photoRunnable);
    }

    private void cancelPhotoLoad(String path) {
        // Cancelling happens only when the caller passed run_photo true; otherwise unticking
        // leaves the load running.
        if (!runPhoto) {
            return;
        }
        Runnable photoRunnable = newPhotoRunnables.get(path);
        if (photoRunnable != null) {
            newPhotoRunnables.remove(path);
            // The cast assumes every runnable stored in the shared map is a PhotoLoadTask, as
            // startPhotoLoad stores.
            SlidePhotoHandler.PhotoLoadTask task = (SlidePhotoHandler.PhotoLoadTask) photoRunnable;
            task.cancel();
        }
    }

    private class ItemClickListener extends SectionGridView.SectionItemClickListener {

        @Override
        public void onSectionItemClick(SectionGridView parent, View view, int section, int position) {
            // Section and position come from the grid and index the same sectionKeys and
            // sectionMap the adapter used to draw the cell.
            String date = sectionKeys.get(section);
            List<LocalMediaInfo> sectionImages = sectionMap.get(date);
            showPreview(sectionImages.get(position), position, view, section);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (previewView != null) {
            // Restores the preview's focus handling when coming back to the screen.
            previewView.initFocusable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (previewView != null) {
            previewView.onHidden();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-open loading dialog if the activity goes away before the worker's post
        // runs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            AppUtil.safeDismiss(loadingDialog);
        }
        super.onDestroy();
        AsynImageLoader.INS.clearAndCancelMemCache();
    }
}
