/*
 * Lists the device's image albums, grouped by MediaQuery into album name to path lists. The user
 * can open one to pick photos in ChatPhotoListActivity, whose OK result is passed straight back to
 * this page's caller. Albums are sorted by image count, with well-known folders pinned to the top.
 * A scan button launches MediaScanActivity with every known path, and the new paths it returns are
 * merged into albumMap and albumNames. Those albums get a "new" mark in newAlbums until they are
 * opened or a new scan starts.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.ui.activity.MediaScanActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.ViewTintUtil;
import cn.galvivo.util.helper.MediaQuery;
import cn.galvivo.util.helper.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatAlbumListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    /**
     * Album name to image paths. The path at index 0 is used as the album cover.
     */
    private Map<String, ArrayList<String>> albumMap;
    /**
     * Display order of the list; the adapter's rows map index for index onto it.
     */
    private ArrayList<String> albumNames;
    /**
     * Read only when an album has no images, to find the icon resource shown instead of a cover.
     */
    private Map<String, Integer> albumIconRes;
    private BlankView blankView;
    private AlbumListAdapter adapter;

    /** 有新媒体文件导入的图集名称集合 */
    private Set<String> newAlbums = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);

        ColorvEvent.report(100200,
                ColorvEvent.EVENT_ALBUM_MAKE.values().length,
                ColorvEvent.EVENT_ALBUM_MAKE.photo_list_page.ordinal());

        setPageName("nav_album");
        ((Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn)).setVisibility(View.INVISIBLE);
        Map<String, ArrayList<String>> map = MediaQuery.groupImagesByBucket(this);
        albumMap = map;
        albumNames = new ArrayList<>();
        albumIconRes = new HashMap<>();

        albumNames.addAll(map.keySet());

        // 按照image数量多少降序排序
        Collections.sort(albumNames, new Comparator<String>() {
            // Sorts descending by image count. With 10 and 3 images, 3 - 10 = -7 puts the 10-image
            // album first.
            @Override
            public int compare(String albumName1, String albumName2) {
                int countA1 = albumMap.get(albumName1).size();
                int countA2 = albumMap.get(albumName2).size();
                return countA2 - countA1;
            }
        });

        // 将某些图集放到前面
        List<String> positionSortAlbumNames = new ArrayList<>();
        // Pin keywords, matched as substrings against the lowercased album names.
        List<String> sortStrs = new ArrayList<>();
        sortStrs.add("download");
        sortStrs.add("qq");
        sortStrs.add("weixin");
        sortStrs.add("pictures");
        sortStrs.add("screenshots");
        sortStrs.add("camera");
        // Each match is inserted at index 0, so albums for later keywords end up in front:
        // "Download" and "Camera" give [Camera, Download, ...]. Within one keyword the count order
        // is reversed, putting fewer images first.
        for (String sortStr : sortStrs) {
            for (String albumName : albumNames) {
                String albumTemp = albumName.toLowerCase();
                if (albumTemp.contains(sortStr)) {
                    // 排在最前面
                    positionSortAlbumNames.add(0, albumName);
                }
            }
        }
        // Takes the pinned albums out of their sorted positions and re-adds them as one block at
        // the top.
        albumNames.removeAll(positionSortAlbumNames);//去除含元素这一片的整个元素
        albumNames.addAll(0, positionSortAlbumNames);//从任一位置添加元素这一片

        blankView = (BlankView) findViewById(R.id.blank_view);
        ListView listView = (ListView) findViewById(R.id.albumListView1);
        adapter = new AlbumListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        findViewById(R.id.scan_btn).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);

        ViewTintUtil.applyDefaultTint(findViewById(R.id.scan_btn));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            finish();
        } else if (v.getId() == R.id.scan || v.getId() == R.id.scan_btn) {
            // 扫描
            newAlbums.clear();
            // Redraws at once, so the "new" marks disappear before the scan starts.
            adapter.notifyDataSetChanged();

            startMediaScan();
        }
    }

    /** 开始媒体扫描 */
    private void startMediaScan() {
        // 已经有的媒体文件列表
        ArrayList<String> oldPaths = new ArrayList<>();
        // Collects every path already listed, so the scan can tell which files are new.
        for (String albumName : albumMap.keySet()) {
            List<String> albumImages = albumMap.get(albumName);
            if (albumImages != null) {
                oldPaths.addAll(albumImages);
            }
        }


        Intent intent = new Intent(this, MediaScanActivity.class);
        intent.putExtra("type", "image");

        // The scan data holder is a shared singleton, so it is cleared first and only then given
        // the known paths.
        MediaScanActivity.VideoPicDataPath.INSTANCE.clear();

        MediaScanActivity.VideoPicDataPath.INSTANCE.setAlreadyHave(oldPaths);

        // Request code 103 is matched in onActivityResult to merge the scan results.
        startActivityForResult(intent, 103);
    }

    /**
     * 将扫描出来的新照片加入列表中
     */
    private void addScannedPaths(ArrayList<String> paths) {
        // Null or empty scan results change nothing.
        if (paths != null && paths.size() != 0) {
            for (String path : paths) {
                // The album is the name of the file's parent directory; paths without a parent are
                // skipped.
                File file = new File(path);
                String albumName = file.getParentFile() == null ? null : file.getParentFile().getName();
                if (albumName == null) {
                    continue;
                }
                ArrayList<String> cur = albumMap.get(albumName);
                if (cur == null) {
                    cur = new ArrayList<>();
                    albumMap.put(albumName, cur);

                    // 插到最前面
                    albumNames.add(0, albumName);
                }
                // Inserted at index 0, so the newest scanned image becomes the album cover.
                cur.add(0, path);
                newAlbums.add(albumName);
            }
            adapter.notifyDataSetChanged();
        } else {
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Opening an album clears its "new" mark before the photo list opens.
        String albumName = albumNames.get(i);
        newAlbums.remove(albumName);
        adapter.notifyDataSetChanged();

        ArrayList<String> paths = albumMap.get(albumName);
        Intent intent = new Intent(this, ChatPhotoListActivity.class);
        intent.putExtra("medias", paths);
        intent.putExtra("mutil", false);

        // Request code 101 is matched in onActivityResult to pass the pick back.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed pick is forwarded unchanged to this activity's caller, and then this page
        // closes.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {//照片采集扫描
            // Scan result paths arrive under the "data" extra. Canceled results of either request
            // are ignored.
            ArrayList<String> paths = data.getStringArrayListExtra("data");
            addScannedPaths(paths);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class AlbumListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Also toggles the blank view as a side effect, since the list calls getCount on every
            // refresh. An empty album list shows the photos_none promote text.
            int size = albumNames.size();
            if (size <= 0) {
                blankView.setVisibility(View.VISIBLE);
                blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.photos_none));
            } else {
                blankView.setVisibility(View.GONE);
            }
            return size;
        }

        @Override
        public Object getItem(int i) {
            return albumNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            AlbumViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.list_item_album, parent, false);
                holder = new AlbumViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.albumImageView);
                holder.nameView = (TextView) view.findViewById(R.id.albumName);
                holder.countView = (TextView) view.findViewById(R.id.albumSize);
                holder.newIv = (ImageView) view.findViewById(R.id.albumHasNewIv);
                holder.headLine = view.findViewById(R.id.head_line);
                view.setTag(R.id.tag_view_holder, holder);
            } else {
                holder = (AlbumViewHolder) view.getTag(R.id.tag_view_holder);
            }

            // Display label: the first keyword matched in this order, ignoring case, picks a fixed
            // label, and other albums show their own name. This check order is the reverse of the
            // pinning priority in onCreate.
            final String albumName = albumNames.get(i);
            List<String> images = albumMap.get(albumName);
            //设置名称
            if (albumName.toLowerCase().contains("download")) {//下载
                holder.nameView.setText("下载");
            } else if (albumName.toLowerCase().contains("qq")) {//qq
                holder.nameView.setText("qq");
            } else if (albumName.toLowerCase().contains("weixin")) {//微信
                holder.nameView.setText("微信");
            } else if (albumName.toLowerCase().contains("pictures")) {//图片
                holder.nameView.setText("图片");
            } else if (albumName.toLowerCase().contains("screenshots")) {//截图
                holder.nameView.setText("截图");
            } else if (albumName.toLowerCase().contains("camera")) {//照相机
                holder.nameView.setText("照相机");
            } else {
                holder.nameView.setText(albumName);
            }

            //设置数量
            String countText = "" + images.size();
            // The count is the current size of the album's path list, including scanned additions.
            holder.countView.setText(countText);

            boolean hasNewTag = newAlbums.contains(albumName);
            holder.newIv.setVisibility(hasNewTag ? View.VISIBLE : View.GONE);

            //设置图片
            if (images.size() > 0) {
                String imgPath = albumMap.get(albumName).get(0);

                // The path is kept in a view tag, so a recycled row reloads only when its cover
                // path changes. The placeholder shows until the async load finishes.
                if (!imgPath.equals(holder.imageView.getTag(R.id.tag_imgPath))) {
                    holder.imageView.setTag(R.id.tag_imgPath, imgPath);
                    holder.imageView.setImageResource(R.drawable.placeholder_100_100);
                    ImageLoader.loadImageAsync(holder.imageView, imgPath, null);
                }
            } else {
                ImageView imageView = holder.imageView;
                // Tagging with "icon" means that once images are added, the path check above
                // differs and the cover gets loaded.
                imageView.setTag(R.id.tag_imgPath, "icon");
                ImageLoader.showResource(imageView, albumIconRes.get(albumName));
            }

            // The top divider is shown only on the first row.
            holder.headLine.setVisibility(i == 0 ? View.VISIBLE : View.GONE);

            return view;
        }

        class AlbumViewHolder {
            ImageView imageView;
            TextView nameView;
            TextView countView;
            ImageView newIv;
            View headLine;
        }
    }
}
