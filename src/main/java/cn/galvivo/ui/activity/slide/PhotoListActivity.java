/*
 * Photo picker grid. It shows the static photoPaths list in four columns and toggles selection on
 * tap, counting photos already chosen elsewhere against a maximum. In single-select mode the first
 * tap returns at once. With run_photo set, each newly selected photo starts a background load task
 * in a shared executor, and deselecting it cancels that task. Thumbnails load only after a 500 ms
 * delay and only if the cell is still visible. The size is computed once from the measured grid
 * width.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.helper.AsynImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class PhotoListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private GridView gridView;
    private PhotoGridAdapter photoAdapter;
    private Button doneButton;
    private TextView selectedTextView;
    /**
     * Static and filled outside this class; the adapter and click handler index it by grid
     * position, so it must be set before the activity shows.
     */
    public static ArrayList<String> photoPaths;
    DisplayMetrics displayMetrics;
    /**
     * Paths that get the extra checked mark in the grid; this is separate from the current
     * selection.
     */
    private ArrayList<String> checkedList;

    private ArrayList<String> selectedPaths;
    private int cellWidth;
    private int cellHeight;
    private int thumbWidth;
    private int thumbHeight;

    private int maxCount;
    private String limitMessage;
    private boolean multiSelect;
    /**
     * Photos already chosen elsewhere. They count toward maxCount and the displayed total, but
     * they are never in selectedPaths.
     */
    private int existingCount;
    private boolean runPhotoMode;
    private View numView;
    private boolean fromChat;


    /**
     * Maps and executor belong to the SlideResTempCache singleton, so queued loads and loaded
     * photos outlive this activity.
     */
    Map<String, Photo> newPhotos = SlideResTempCache.INS.getNewPhotos();
    Map<String, Runnable> newPhotoRunnables = SlideResTempCache.INS.getNewPhotoRunnables();
    ExecutorService photoExecutor = SlideResTempCache.INS.getNewPhotoExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album_all);
        ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length, ColorvEvent.EVENT_ALBUM_MAKE.photo_select_page.ordinal());

        // Paired with clearAndCancelMemCache in onDestroy.
        AsynImageLoader.INS.createMemCache();

        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.selectedPaths = new ArrayList<String>();

        Intent intent = getIntent();
        this.checkedList = intent.getStringArrayListExtra("checkedList");
        Bundle bundle = intent.getBundleExtra("param");
        if (bundle != null) {
            ArrayList<String> alreadySelects = bundle.getStringArrayList("selects");
            if (alreadySelects != null) {
                this.selectedPaths.addAll(alreadySelects);
            }
            // These values apply only when the param bundle exists. Without it the fields keep
            // Java defaults: maxCount 0, multiSelect false, existingCount 0.
            maxCount = bundle.getInt("max", 30);
            limitMessage = bundle.getString("limitMsg");
            multiSelect = bundle.getBoolean("multi", true);
            existingCount = bundle.getInt("haveNum", 0);
            runPhotoMode = bundle.getBoolean("run_photo", false);
        }

        numView = findViewById(R.id.num_view);
        if (maxCount == 1) {
            numView.setVisibility(View.GONE);
        }

        doneButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        doneButton.setOnClickListener(this);
        doneButton.setVisibility(multiSelect ? View.VISIBLE : View.INVISIBLE);
        selectedTextView = (TextView) findViewById(R.id.selectedTextView);
        // The count includes existingCount; for example, with 2 preselected and 3 existing it
        // reads 5.
        selectedTextView.setText("已选择 " + (this.selectedPaths.size() + this.existingCount));
        final TextView maxView = (TextView)this.findViewById(R.id.total);
        maxView.setText("最多选择" + maxCount + "张");
        if (!multiSelect) {
            selectedTextView.setVisibility(View.GONE);
        }
        if (this.selectedPaths.size() <= 0) {
            doneButton.setEnabled(false);
        }

        this.gridView = (GridView) findViewById(R.id.gridView1);
        // Four columns matches the width / 4 used in initCellSize.
        this.gridView.setNumColumns(4);
        this.photoAdapter = new PhotoGridAdapter();
        this.gridView.setAdapter(photoAdapter);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setSelector(new ColorDrawable(0));

        this.fromChat = getIntent().getBooleanExtra("chat_image", false);

        if(fromChat) {
            numView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = photoPaths.get(position);
        PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) view.getTag();
        File f = new File(path);
        if( (f != null) && (f.exists()) ) {
            // In single-select mode the tapped path is appended to any preselected paths and the
            // whole list is returned right away.
            if (!multiSelect) {
                //单选
                holder.checkBox.setSelected(true);
                this.selectedPaths.add(path);
                Intent intent = new Intent();
                intent.putExtra("photos", selectedPaths);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            if (!selectedPaths.contains(path)) {
                // The limit includes existing photos. With max 30, existing 10 and 20 selected, 30
                // is not below 30, so the dialog is shown instead.
                if (selectedPaths.size() + existingCount < maxCount) {
                    this.selectedPaths.add(path);
                    loadPhotoAsync(path);
                    holder.checkBox.setSelected(true);
                } else {
                    //弹出提示框
                    final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
                    dialog.setContentView(R.layout.custom_dialog3);
                    TextView tv = (TextView) dialog.findViewById(R.id.title);
                    tv.setText(MyApplication.getResString(R.string.hint));
                    String str = MyApplication.getResString(R.string.one_more_select) + maxCount + MyApplication.getResString(R.string.can_add_more_photo);
                    tv = (TextView) dialog.findViewById(R.id.content);
                    tv.setText(str);
                    tv = (TextView) dialog.findViewById(R.id.btn);
                    tv.setText(MyApplication.getResString(R.string.ok));

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    AppUtil.safeShow(dialog);
                }
            } else {
                // Tapping a selected photo deselects it and cancels its pending background load,
                // if any.
                selectedPaths.remove(path);
                cancelPhotoLoad(path);
                holder.checkBox.setSelected(false);
            }
            selectedTextView.setText("已选择 " + (selectedPaths.size() + existingCount));
            doneButton.setEnabled(selectedPaths.size() > 0);
            // A redraw is needed because getView also sets the cover overlay from selectedPaths.
            photoAdapter.notifyDataSetChanged();
        }else{//文件丢失了
            // The file no longer exists: it is dropped from the selection if it was there, and the
            // toast is shown either way.
            if(this.selectedPaths.contains(path)){//如果这个文件丢失了就单独处理并是否应已选资源数
                selectedPaths.remove(path);
                cancelPhotoLoad(path);
                holder.checkBox.setSelected(false);
                selectedTextView.setText("已选择 " + (selectedPaths.size() + existingCount));
                doneButton.setEnabled(selectedPaths.size() > 0);
            }
            ToastUtil.showToast(this, MyApplication.getResString(R.string.photo_is_not_exist));
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            // If the dispatch manager handles the list and returns true, no result is set here.
            if (ActivityDispatchManager.INS.done(this, selectedPaths)) return;
            Analytics.reportTimedEventStepOnly(120100, 120135);
            Intent intent = new Intent();
            intent.putExtra("photos", selectedPaths);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AsynImageLoader.INS.clearAndCancelMemCache();
    }

    /**
     * Only in run_photo mode. The path is skipped when it is already loaded or already queued. The
     * task is put in the map before it runs so repeated taps never queue it twice and
     * cancelPhotoLoad can find it.
     */
    private void loadPhotoAsync(String path) {
        if(!runPhotoMode) return;
        Photo photo = newPhotos.get(path);
        if(photo != null) return; // 已经在cache里了
        Runnable runnable = newPhotoRunnables.get(path);
        if(runnable != null) return;
        runnable = new SlidePhotoHandler.PhotoLoadTask(path);
        newPhotoRunnables.put(path, runnable);
        photoExecutor.execute(runnable);
    }

    /**
     * Removes and cancels only a queued task; a photo already stored in newPhotos stays there.
     */
    private void cancelPhotoLoad(String path) {
        if(!runPhotoMode) return;
        Runnable runnable = newPhotoRunnables.get(path);
        if(runnable == null) {
            return;
        }
        newPhotoRunnables.remove(path);
        ((SlidePhotoHandler.PhotoLoadTask)runnable).cancel();
    }

    class PhotoGridAdapter extends BaseAdapter {

        /**
         * Created with the adapter in onCreate on the main thread, so delayed thumbnail runnables
         * run on the UI thread.
         */
        private Handler handler = new Handler();

        public class ViewHolder {
            ImageView thumbView;
            ImageView checkBox;
            ImageView checkedMark;
            View coverView;
        }

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        public String getPath(int position) {
            return photoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoListActivity.this).inflate(R.layout.grid_item_image, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.thumbView =(ImageView)convertView.findViewById(R.id.ImageMain);
                viewHolder.checkBox = (ImageView)convertView.findViewById(R.id.imageCheck);
                viewHolder.coverView = convertView.findViewById(R.id.cover);
                viewHolder.thumbView.setImageResource(R.drawable.no_media);
                viewHolder.checkedMark = (ImageView) convertView.findViewById(R.id.checked);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Before the grid has been measured no size is known, so the recycled or new cell is
            // returned without binding data.
            if (!initCellSize(convertView, viewHolder.thumbView)) {
                return convertView;
            }

            String path = photoPaths.get(position);
            boolean checked = selectedPaths.contains(path);
            viewHolder.checkBox.setSelected(checked);
            viewHolder.coverView.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (EmptyCheckUtil.hasCollectionItems(checkedList) && checkedList.contains(path)) {
                viewHolder.checkedMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkedMark.setVisibility(View.GONE);
            }

            // The tag holds the path whose thumbnail was requested. On a mismatch the placeholder
            // is shown and the tag cleared, so a later displayThumbnail call will request the new
            // path.
            if (!path.equals("" + viewHolder.thumbView.getTag(R.id.tag_imgPath))) {
                viewHolder.thumbView.setImageResource(R.drawable.placeholder_100_100);
                viewHolder.thumbView.setTag(R.id.tag_imgPath, null);
                final ViewHolder b = viewHolder;
                // load the thumbnail later, only if the cell is still on screen
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        if (isPositionVisible(position)) {
                            displayThumbnail(position, b);
                        }
                    }
                }, 500);
            }
            return convertView;
        }

        /**
         * The runnable may run after the holder was rebound; comparing the tag against the current
         * path prevents a duplicate request for the same image. Any exception, such as an index
         * out of range if photoPaths changed, is only printed.
         */
        private void displayThumbnail(int position, ViewHolder holder) {
            try {
                String currentPath = "" + holder.thumbView.getTag(R.id.tag_imgPath);
                String nextPath = photoPaths.get(position);
                if (!nextPath.equals(currentPath)) {

                    holder.thumbView.setTag(R.id.tag_imgPath, nextPath);
                    AsynImageLoader.INS.displayImage(nextPath, holder.thumbView, thumbWidth, thumbHeight);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The size is computed once for the activity because cellWidth is a field, and each cell
         * view is marked via tag_second. For example, a width of 1080 gives cells of 270 and
         * thumbnails of 202 (270 * 3 / 4 rounded down).
         */
        private boolean initCellSize(View convertView, View thumbView) {
            Boolean inited = (Boolean)convertView.getTag(R.id.tag_second);
            if (inited != null && inited) return true;
            if (cellWidth <= 0) {
                int width = gridView.getMeasuredWidth();
                if (width <= 0) return false;
                cellWidth = width / 4;
                cellHeight = cellWidth;
                thumbWidth = cellWidth * 3 / 4;
                thumbHeight = cellHeight * 3 / 4;
            }
            convertView.setTag(R.id.tag_second, true);
            return true;
        }

        /**
         * Both ends are inclusive, using the grid's current first and last visible positions.
         */
        private boolean isPositionVisible(int position) {
            int first = gridView.getFirstVisiblePosition();
            int last = gridView.getLastVisiblePosition();
            return position >= first && position <= last;
        }
    }

}
