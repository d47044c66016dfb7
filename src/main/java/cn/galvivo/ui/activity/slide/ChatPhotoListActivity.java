/*
 * Shows a four-column grid of the media paths passed in the "medias" extra and lets the user tick
 * them, keeping ticked paths in selectedPaths. Thumbnails load lazily: getView shows a
 * placeholder, and after 500 ms bindImage loads the image through AsynImageLoader only if the cell
 * is still on screen. Thumbnail sizes are worked out once from the grid's measured width. In
 * multi-select mode the top bar's right button returns the selection; in single-select mode a tap
 * opens ImagePreviewActivity and its result is passed back to the caller.
 */
package cn.galvivo.ui.activity.slide;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.im.ui.activity.ImagePreviewActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.helper.AsynImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 聊天图片选择列表
 */
public class ChatPhotoListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView gridView;                          // GridView 组件
    private ArrayList<String> mediaPaths;               // 媒体地址
    private PhotoGridAdapter adapter;                   // GridView的 adapter
    private int columnWidth;                            // 列宽
    private int cellSize;                               // 单元格高度
    /**
     * Thumbnail decode width and height, each three quarters of a column; both stay 0 until
     * prepareView sees a measured grid.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Read from the "mutil" extra; false means a tap goes straight to the preview screen.
     */
    private boolean multiSelect = false;


    private ArrayList<String> selectedPaths;                // 已选中的路径


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_photo_list);
        //制作相册埋点
        ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length, ColorvEvent.EVENT_ALBUM_MAKE.photo_select_page.ordinal());
        // Paired with clearAndCancelMemCache in onDestroy, so the memory cache is held only while
        // this screen exists.
        AsynImageLoader.INS.createMemCache();

        selectedPaths = new ArrayList<String>();
        Intent intent = getIntent();
        // getCount reads this list's size, so the "medias" extra must be present.
        mediaPaths = intent.getStringArrayListExtra("medias");
        multiSelect = intent.getBooleanExtra("mutil", false);

        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setNumColumns(4);      // 一行4列
        adapter = new PhotoGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // A transparent selector hides the default press highlight; the check image shows
        // selection instead.
        gridView.setSelector(new ColorDrawable(0));
    }

    /**
     * GridView项被点击时的回调
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = mediaPaths.get(position);
        // The view tag is the ViewHolder set in getView, so the check mark on the tapped cell is
        // updated directly.
        PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) view.getTag();
        // If the file no longer exists, the path is dropped from the selection and unticked, a
        // toast is shown, and the tap does nothing else.
        if (!new File(path).exists()) {
            if (selectedPaths.contains(path)) {
                selectedPaths.remove(path);
                holder.checkImage.setSelected(false);
            }
            ToastUtil.showToast(ChatPhotoListActivity.this, MyApplication.getAppString(R.string.photo_is_not_exist));
            return;
        }
        // A second tap on a ticked path unticks it and removes it from the selection.
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
            holder.checkImage.setSelected(true);
        } else {
            selectedPaths.remove(path);
            holder.checkImage.setSelected(false);
        }
        adapter.notifyDataSetChanged();

        // In single-select mode the tapped path is ticked and added before the preview opens;
        // onResume clears the selection when this screen comes back, and a RESULT_OK from the
        // preview is handled in onActivityResult.
        if (!multiSelect) {
            holder.checkImage.setSelected(true);
            selectedPaths.add(path);
            Intent intent = new Intent(ChatPhotoListActivity.this, ImagePreviewActivity.class);
            intent.putExtra("path", path);
            startActivityForResult(intent, 4018);
        }

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {// 顶栏右侧按钮
            // When done returns true, this method returns without setting a result or finishing;
            // otherwise the selected paths go back under "photos".
            if (ActivityDispatchManager.INS.done(ChatPhotoListActivity.this, selectedPaths)) return;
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
     * GridView的加载器
     */
    class PhotoGridAdapter extends BaseAdapter {
        /**
         * Created while onCreate builds the adapter, so the delayed loads it posts run on the main
         * thread.
         */
        private Handler handler = new Handler();

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public int getCount() {
            return mediaPaths.size();
        }

        public String getPath(int position) {
            return mediaPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells start with the no_media image, which stays if prepareView returns false
            // before the grid has been measured.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatPhotoListActivity.this).inflate(R.layout.grid_item_image, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ImageMain);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.imageCheck);
                holder.cover = convertView.findViewById(R.id.cover);
                holder.image.setImageResource(R.drawable.no_media);
                holder.gifTag = (ImageView) convertView.findViewById(R.id.gif_tag);
                holder.checkedIcon = (ImageView) convertView.findViewById(R.id.checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ViewHolder vh = holder;
            // Before the grid has a measured width, the cell is returned without any binding.
            if (!prepareView(convertView, vh.image)) return convertView;

            String imgPath = mediaPaths.get(position);
            boolean hasSelected = selectedPaths.contains(imgPath);

            // Only a lowercase ".gif" suffix shows the GIF badge, because endsWith is
            // case-sensitive.
            vh.gifTag.setVisibility(imgPath.endsWith(".gif") ? View.VISIBLE : View.GONE);

            vh.checkImage.setSelected(hasSelected);
            vh.cover.setVisibility(View.GONE);
            vh.checkedIcon.setVisibility(View.GONE);

            // The tag holds the path already bound to this image view; a null tag becomes the
            // string "null", so a fresh cell is treated as not yet bound and gets the placeholder
            // and a delayed load.
            if (!imgPath.equals(vh.image.getTag(R.id.tag_imgPath) + "")) {
                vh.image.setImageResource(R.drawable.placeholder_100_100);
                // Clearing the tag makes bindImage's comparison fail, so the delayed run actually
                // starts the load.
                vh.image.setTag(R.id.tag_imgPath, null);
                // Waiting 500 ms and then checking visibility skips loads for cells that were
                // scrolled past in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isPositionVisible(position)) {
                            bindImage(position, vh);
                        }
                    }
                }, 500);

            }

            return convertView;
        }

        private void bindImage(int position, ViewHolder vh) {
            try {
                // The tag is checked again because an earlier delayed run may already have bound
                // this path to the same view.
                String tag = vh.image.getTag(R.id.tag_imgPath) + "";
                String imgPath = mediaPaths.get(position);
                if (!imgPath.equals(tag)) {
                    vh.image.setTag(R.id.tag_imgPath, imgPath);
                    AsynImageLoader.INS.displayImage(imgPath, vh.image, thumbWidth, thumbHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * 初始化view
         */
        private boolean prepareView(View convertView, View view) {
            // tag_second marks a cell view that has already passed this check, so the size work
            // runs at most once per view.
            Boolean done = (Boolean) convertView.getTag(R.id.tag_second);
            if (done != null && done == true) {
                return true;
            }

            // Sizes are computed once for the whole activity; for example, a measured width of
            // 1080 gives columnWidth 270 and thumbnails of 270 * 3 / 4 = 202 by 202 pixels after
            // integer division.
            if (columnWidth <= 0) {
                int measuredWidth = gridView.getMeasuredWidth();
                if (measuredWidth <= 0) {
                    return false;
                }
                columnWidth = measuredWidth / 4;
                cellSize = columnWidth;
                thumbWidth = columnWidth * 3 / 4;
                thumbHeight = cellSize * 3 / 4;
            }
            convertView.setTag(R.id.tag_second, true);
            return true;
        }

        private boolean isPositionVisible(int position) {
            int first = gridView.getFirstVisiblePosition();
            int last = gridView.getLastVisiblePosition();
            // Both ends are inclusive; a position outside this range is not on screen.
            if (position >= first && position <= last) {
                return true;
            }
            return false;
        }

        /**
         * Holds the cell's child views so a recycled cell needs no further findViewById calls.
         */
        public class ViewHolder {
            ImageView image;
            ImageView checkImage;
            View cover;
            ImageView gifTag;
            ImageView checkedIcon;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4018 is the request code used for the preview; its chosen path and "isOri" flag are
        // passed to this screen's caller, and this screen then finishes.
        if (requestCode == 4018 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("path", data.getSerializableExtra("path"));
            intent.putExtra("isOri", data.getBooleanExtra("isOri", false));
            setResult(RESULT_OK, intent);
            finish();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and whenever the user returns, for example from the preview, so the
        // grid reappears with nothing ticked.
        selectedPaths.clear();
        adapter.notifyDataSetChanged();
    }
}
