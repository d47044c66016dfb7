/*
 * Lists the device's image folders as albums, ordered by photo count, and lets the user open one
 * as a photo list or pick the special studio or post entries. Three collections work together:
 * albumPhotos maps each folder name to its image paths, albumTitles fixes the row order the
 * adapter shows, and newAlbumNames marks folders that gained images from the latest scan. Child
 * screens are started with request codes 101 (photo list) and 103 (media scan), and
 * onActivityResult routes each result back. For back, skip, the special rows and opening a photo
 * list, ActivityDispatchManager.INS is asked first, and when it returns true the local step is
 * skipped.
 */
package cn.galvivo.ui.activity.slide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.ui.activity.MediaScanActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.MediaFileUtil;
import cn.galvivo.util.VideoThumbUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ViewTintUtil;
import cn.galvivo.util.helper.MediaQuery;
import cn.galvivo.util.helper.ImageLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotoAlbumActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Row titles are matched by string equality in onItemClick and getView, so these two strings
     * are what mark a row as the studio or post entry.
     */
    private static String studioTitle = MyApplication.getResString(R.string.post_sucai);
    private static String postTitle = MyApplication.getResString(R.string.gk_post_sucai);

    /**
     * Lists are changed in place by addScannedPaths, which puts new paths at index 0, and index 0
     * is what getView uses as the album thumbnail.
     */
    private Map<String, ArrayList<String>> albumPhotos;
    /**
     * A ListView position is used directly as an index here. The list also holds the special
     * titles, which have no entry in albumPhotos.
     */
    private ArrayList<String> albumTitles;
    /**
     * Filled only for the special rows. getView shows this drawable when a title has no photo
     * list.
     */
    private Map<String, Integer> albumIcons;

    private ListView albumListView;
    private AlbumAdapter albumAdapter;
    /**
     * Read from the launching Intent. A value above 0 adds the studio row, and the value is shown
     * as that row's count.
     */
    private int studioPhotoCount;
    private int postPhotoCount;
    private BlankView blankView;

    /**
     * Cleared when a new scan starts; a name is removed when its album is opened, so the badge
     * shows until first viewed.
     */
    private Set<String> newAlbumNames = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_photo_album);

        ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length,
                ColorvEvent.EVENT_ALBUM_MAKE.photo_list_page.ordinal());

        setPageName("nav_album");

        albumPhotos = MediaQuery.groupImagesByBucket(this);

        albumTitles = new ArrayList<String>();
        albumIcons = new HashMap<String, Integer>();
        albumTitles.addAll(albumPhotos.keySet());
        // Sorts largest album first. For sizes 3 and 10, compare returns 10 - 3 = 7 when the
        // 3-photo album is on the left, so the 10-photo album goes first.
        Collections.sort(albumTitles, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByAlbumSize((String) lhs, (String) rhs);
            }

            public int compareByAlbumSize(String lhs, String rhs) {
                int leftCount = albumPhotos.get(lhs).size();
                int rightCount = albumPhotos.get(rhs).size();
                return rightCount - leftCount;
            }
        });

        Intent intent = getIntent();
        studioPhotoCount = intent.getIntExtra("studio_photo_count", 0);
        // Special rows go in at index 0 after sorting so they stay above the folders. The post row
        // is inserted after the studio row, so when both are present post is row 0 and studio is
        // row 1.
        if (studioPhotoCount > 0) {
            albumTitles.add(0, studioTitle);
            albumIcons.put(studioTitle, R.drawable.icon_studio);
        }
        postPhotoCount = intent.getIntExtra("post_photo_count", 0);
        if (postPhotoCount > 0) {
            albumTitles.add(0, postTitle);
            albumIcons.put(postTitle, R.drawable.icon_studio);
        }

        blankView = (BlankView) findViewById(R.id.blank_view);
        albumListView = (ListView) findViewById(R.id.albumListView1);
        albumAdapter = new AlbumAdapter();
        albumListView.setAdapter(albumAdapter);

        albumListView.setOnItemClickListener(this);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        // INVISIBLE rather than GONE, so the hidden skip button still takes its place in the top
        // bar.
        boolean canSkip = intent.getBooleanExtra("canSkip", false);
        View rightBtn = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        if (canSkip) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(this);
        } else {
            rightBtn.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.scan_btn).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);

        ViewTintUtil.applyDefaultTint(findViewById(R.id.scan_btn));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            // If the dispatch manager handles back, the activity stays open; otherwise it
            // finishes.
            if (ActivityDispatchManager.INS.back(this))
                return;
            this.finish();
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            // Skip is reported as a "skip" action. If the manager doesn't take it, nothing else
            // happens.
            if (ActivityDispatchManager.INS.done(this, "skip"))
                return;
        } else if (v.getId() == R.id.scan || v.getId() == R.id.scan_btn) {
            // Badges from the previous scan are cleared first, so only folders filled by this scan
            // get marked.
            newAlbumNames.clear();
            albumAdapter.notifyDataSetChanged();

            scanMediaFiles();
        }
    }

    private void finishWithAction(String action) {
        if (ActivityDispatchManager.INS.done(this, action))
            return;
    }

    /**
     * Gives the list to the dispatch manager first. Otherwise the same list object is passed
     * through a static field, not the Intent, and the "param" bundle is forwarded. A RESULT_OK for
     * request 101 then closes this screen.
     */
    private void openPhotoList(ArrayList<String> list) {
        if (ActivityDispatchManager.INS.done(this, list))
            return;

        Intent intent = new Intent(PhotoAlbumActivity.this,
                PhotoListActivity.class);
        PhotoListActivity.photoPaths = list;
        intent.putExtra("param", getIntent().getBundleExtra("param"));

        this.startActivityForResult(intent, 101);
    }

    /**
     * Collects every path already shown and gives it to the scanner's shared singleton, which is
     * cleared first so state from an earlier scan is dropped. Results come back as request 103.
     */
    private void scanMediaFiles() {
        ArrayList<String> alreadyHave = new ArrayList<String>();
        for (String key : albumPhotos.keySet()) {
            List<String> photos = albumPhotos.get(key);
            if (photos != null) {
                alreadyHave.addAll(photos);
            }
        }

        Intent intent = new Intent(this, MediaScanActivity.class);
        intent.putExtra("type", "image");
        MediaScanActivity.VideoPicDataPath.INSTANCE.clear();
        MediaScanActivity.VideoPicDataPath.INSTANCE.setAlreadyHave(alreadyHave);
        this.startActivityForResult(intent, 103);
    }

    /**
     * Each path's bucket is its parent folder's name, so "/sdcard/DCIM/Camera/a.jpg" goes to
     * "Camera". Folders that share a name go into one album, and a bare name like "a.jpg" has no
     * parent and is skipped.
     */
    private void addScannedPaths(ArrayList<String> list) {
        if(list == null || list.size() == 0) {
            return;
        }
        for (String path : list) {
            File file = new File(path);
            String bucket = (file.getParentFile() == null) ? null : file.getParentFile().getName();
            if (bucket == null) {
                continue;
            }

            ArrayList<String> photos = albumPhotos.get(bucket);
            if (photos == null) {
                photos = new ArrayList<String>();
                albumPhotos.put(bucket, photos);
                // A new folder row goes to index 0, above the special rows added in onCreate.
                albumTitles.add(0, bucket);
            }
            // Inserting at the front makes the newest scanned image the album's thumbnail.
            photos.add(0, path);

            newAlbumNames.add(bucket);
        }

        albumAdapter.notifyDataSetChanged();
    }

    /**
     * Lists a folder's image files, sorts them newest first and opens them as a photo list. An
     * empty folder shows a toast and stops instead.
     */
    private void loadFolderPhotos(String folderPath) {
        File[] files = new File(folderPath)
                .listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return MediaFileUtil.isImageFile(filename);
                    }
                });

        if (files.length == 0) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.no_photo));
            return;
        }

        // newest files first
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByModifiedTime((File) lhs, (File) rhs);
            }

            public int compareByModifiedTime(File lhs, File rhs) {
                // Returns 1 when lhs is older, so older files sort after newer ones and the order
                // is descending by lastModified.
                if (lhs.lastModified() < rhs.lastModified()) {
                    return 1;
                } else if (lhs.lastModified() > rhs.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        ArrayList<String> array = new ArrayList<String>();
        for (File file : files) {
            array.add(file.getAbsolutePath());
        }

        openPhotoList(array);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String title = albumTitles.get(position);
        // Special rows don't open a photo list; they end the flow with an action name through the
        // dispatch manager.
        if (studioTitle.equals(title)) {
            finishWithAction("studio_photo");
        } else if (postTitle.equals(title)) {
            finishWithAction("post_photo");
        } else {
            // Opening an album clears its badge before the list screen starts.
            newAlbumNames.remove(title);
            albumAdapter.notifyDataSetChanged();

            openPhotoList(albumPhotos.get(title));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // A confirmed selection from the photo list is passed unchanged to this activity's
            // caller.
            this.setResult(resultCode, intent);
            this.finish();
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            // For request 102 the "file" extra is treated as a folder path and its images are
            // loaded.
            String path = intent.getStringExtra("file");
            loadFolderPhotos(path);
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            ArrayList<String> list = intent.getStringArrayListExtra("data");
            addScannedPaths(list);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class AlbumAdapter extends BaseAdapter {

        /**
         * Besides the row count, this shows or hides the blank view, so the empty state updates
         * each time the ListView asks for the count.
         */
        @Override
        public int getCount() {
            int size = albumTitles.size();
            if (size <= 0) {
                blankView.setVisibility(View.VISIBLE);
                blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.photos_none));
            } else {
                blankView.setVisibility(View.GONE);
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            return albumTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick relies on position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoAlbumActivity.this)
                        .inflate(R.layout.list_item_album, parent, false);
                viewHolder = new AlbumViewHolder();
                viewHolder.albumImage = (ImageView) convertView
                        .findViewById(R.id.albumImageView);
                viewHolder.albumName = (TextView) convertView
                        .findViewById(R.id.albumName);
                viewHolder.albumCount = (TextView) convertView
                        .findViewById(R.id.albumSize);
                viewHolder.newMark = (ImageView) convertView.findViewById(R.id.albumHasNewIv);
                viewHolder.headLine = convertView.findViewById(R.id.head_line);
                // The holder is stored under a tag key, not the plain tag, so the tag_imgPath key
                // on the image view can sit alongside it.
                convertView.setTag(R.id.tag_view_holder, viewHolder);
            } else {
                viewHolder = (AlbumViewHolder) convertView.getTag(R.id.tag_view_holder);
            }

            String title = albumTitles.get(position);
            List<String> photos = albumPhotos.get(title);

            viewHolder.albumName.setText(title);

            // Special rows show the counts from the Intent; folder rows show their list size; a
            // title with neither shows an empty string.
            String count = "";
            if (studioTitle.equals(title)) {
                count = "" + studioPhotoCount;
            } else if (postTitle.equals(title)) {
                count = "" + postPhotoCount;
            } else if (photos != null) {
                count = "" + photos.size();
            }
            viewHolder.albumCount.setText(count);

            boolean hasNew = newAlbumNames.contains(title);
            viewHolder.newMark.setVisibility(hasNew ? View.VISIBLE : View.GONE);

            if (photos != null && photos.size() > 0) {
                String photoPath = albumPhotos.get(title).get(0);
                // A recycled row that already shows this path is not reloaded. Otherwise the
                // placeholder is set first so the old image doesn't show while the async load
                // runs.
                if (!photoPath.equals(viewHolder.albumImage.getTag(R.id.tag_imgPath))) {
                    viewHolder.albumImage.setTag(R.id.tag_imgPath, photoPath);
                    viewHolder.albumImage.setImageResource(R.drawable.placeholder_100_100);
                    ImageLoader.loadImageAsync(viewHolder.albumImage, photoPath, null);
                }
            } else {
                // Setting the tag to "icon" makes sure a later real path won't match it, so that
                // path still starts a load.
                viewHolder.albumImage.setTag(R.id.tag_imgPath, "icon");
                ImageLoader.showResource(
                        viewHolder.albumImage, albumIcons.get(title));
            }

            // The divider above a row is shown only for the first row.
            viewHolder.headLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            return convertView;
        }

        /**
         * Caches the row's child views so getView looks them up only once per inflated row.
         */
        class AlbumViewHolder {
            ImageView albumImage;
            TextView albumName;
            TextView albumCount;
            ImageView newMark;
            View headLine;
        }
    }
}
