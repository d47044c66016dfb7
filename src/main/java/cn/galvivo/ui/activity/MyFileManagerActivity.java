/*
 * Lets the user browse external storage and returns a chosen path to the caller as the "file"
 * result extra. The "type" extra picks the mode. In dir mode the current directory is returned. In
 * any other mode a tapped file is returned, and each listing is limited to folders plus files of
 * that media type. "withType" adds one file type to the dir-mode listing, and "path" picks the
 * start directory. refreshList rebuilds fileList through listFilesFiltered, which skips hidden
 * entries, filters and sorts, then notifies FileAdapter, which marks selectedFile. Row taps enter
 * folders or select files, and the back button climbs to the parent but stops at rootPath.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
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
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.MediaFileUtil;
import cn.galvivo.util.VideoThumbUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MyFileManagerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Absolute external storage path. It is shown as "root" in the path text, and the back button
     * stops climbing there.
     */
    private String rootPath;
    private Button chooseButton;
    private Button cancelButton;
    private Button lastButton;
    private TextView titleView;
    private TextView pathView;
    private ListView listView;
    /**
     * Directory being listed; in dir mode it is also the value returned.
     */
    private File currentDir;
    /**
     * The tapped file in non-dir modes; it is cleared every time the listed directory changes.
     */
    private File selectedFile;

    private BaseAdapter adapter;
    private List<File> fileList = null;
    /**
     * Browsing mode read from the "type" extra, defaulting to dir.
     */
    private FileType fileType = FileType.dir;
    /**
     * Extra file type listed next to folders in dir mode; none means only folders are shown.
     */
    private FileType withFileType = FileType.none;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_manager);

        AppUtil.INS.adjustTopContainer(this, findViewById(R.id.top_container));

        // When storage is not mounted, onCreate returns here, so no views are bound and no list is
        // loaded.
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return;
        }

        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        chooseButton = (Button) findViewById(R.id.file_choose_btn);
        cancelButton = (Button) findViewById(R.id.file_cancel_btn);
        lastButton = (Button) findViewById(R.id.file_last_btn);
        titleView = (TextView) findViewById(R.id.file_titleTv);
        pathView = (TextView) findViewById(R.id.file_path_tv);
        listView = (ListView) findViewById(R.id.file_listView);
        chooseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);

        fileList = new ArrayList<File>();

        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        currentDir = new File(rootPath);

        try {
            // valueOf throws on a missing or unknown name, and the catch turns both cases into dir
            // mode. For example, "video" gives video mode, and no extra gives dir.
            fileType = FileType.valueOf(getIntent().getStringExtra("type"));
        } catch (Exception e) {
            fileType = FileType.dir;
        }

        //判断是否需要选择同级目录的另一种类型
        if (fileType == FileType.dir) {
            try {
                withFileType = FileType.valueOf(getIntent().getStringExtra("withType"));
            } catch (Exception e) {
                withFileType = FileType.none;
            }
            // dir as withType is mapped to none, so acceptFile then shows folders only.
            if (withFileType == FileType.dir) {
                withFileType = FileType.none;
            }
        }

        if (fileType == FileType.dir) {
            chooseButton.setText(MyApplication.getResString(R.string.select_file));
        } else {
            chooseButton.setText(MyApplication.getResString(R.string.ok));
        }

        String initPath = getIntent().getStringExtra("path");
        if (initPath != null) {
            File initDir = new File(initPath);
            // Only an existing directory replaces the start location; any other path keeps
            // rootPath.
            if (initDir.isDirectory()) {
                currentDir = new File(initPath);
            }
        }
        refreshList();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void refreshList() {
        File file = currentDir;
        titleView.setText(file.getName());
        // Replaces the storage prefix for display. With a rootPath of /storage/emulated/0, the
        // path /storage/emulated/0/DCIM shows as root/DCIM.
        pathView.setText(file.getAbsolutePath().replace(rootPath, "root"));
        fileList.clear();
        List<File> tList = listFilesFiltered(file);
        fileList.addAll(tList);
        adapter.notifyDataSetChanged();
    }

    private List<File> listFilesFiltered(File file) {
        List<File> filterList = new ArrayList<File>();
        // A null or non-directory input, or listFiles returning null for an unreadable directory,
        // gives an empty list and therefore an empty screen.
        if (file == null || !file.isDirectory()) {
            return filterList;
        }
        File[] currentList = file.listFiles();
        if (currentList == null) {
            return filterList;
        }
        for (int i = 0; i < currentList.length; i++) {
            File child = currentList[i];
            if (child != null){
                // Names starting with a dot are skipped in every mode.
                if (child.getName().startsWith(".")) {
                    continue;
                }
                boolean accepted = false;
                if (fileType == FileType.dir) {
                    accepted = acceptFile(child);
                }else if (fileType == FileType.image) {
                    accepted = isImageFile(child);
                } else if (fileType == FileType.video) {
                    accepted = isVideoFile(child);
                } else if (fileType == FileType.audio) {
                    accepted = isAudioFile(child);
                } else {
                    // The all and none modes accept every visible entry.
                    accepted = true;
                }
                if (accepted) {
                    filterList.add(child);
                }
            }
        }
        sortFiles(filterList);
        return filterList;
    }

    private void sortFiles(List<File> filterList) {
        if (filterList != null && filterList.size() > 0) {
            // Puts directories before files and orders each group by name lowercased with
            // Locale.CHINA. For example, files "b" and "A" with a folder "Z" sort as Z, A, b.
            Collections.sort( filterList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareFiles( (File)lhs, (File)rhs );
                }
                public int compareFiles( File left, File right ) {
                    if ((left.isDirectory() && right.isDirectory())
                            || (!left.isDirectory() && !right.isDirectory())
                            ) {
                        return left.getName().toLowerCase(Locale.CHINA).compareTo(right.getName().toLowerCase(Locale.CHINA));
                    } else if(left.isDirectory() && !right.isDirectory()) {
                        return -1;
                    } else if (!left.isDirectory() && right.isDirectory()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * In dir mode folders are always listed. Files are listed only when they match withFileType,
     * every file is listed for all, and none lists no files.
     */
    private boolean acceptFile(File file) {
        boolean ret = false;
        if (file.isDirectory()) {
            ret = true;
        } else if (withFileType == FileType.image) {
            ret = isImageFile(file);
        } else if (withFileType == FileType.video) {
            ret = isVideoFile(file);
        } else if (withFileType == FileType.audio) {
            ret = isAudioFile(file);
        } else if (withFileType == FileType.all) {
            ret = true;
        }
        return ret;
    }

    /**
     * Each media check accepts directories, so folders stay visible and can be entered in image,
     * video and audio modes.
     */
    private boolean isAudioFile(File file) {
        if (file.isDirectory()) {
            return true;
        }
        return MediaFileUtil.isAudioFile(file.getAbsolutePath());
    }

    private boolean isImageFile(File file) {
        if (file.isDirectory()) {
            return true;
        }
        return MediaFileUtil.isImageFile(file.getAbsolutePath());
    }

    private boolean isVideoFile(File file) {
        if (file.isDirectory()) {
            return true;
        }
        return MediaFileUtil.isVideoFile(file.getAbsolutePath());
    }

    @Override
    public void onClick(View view) {
        // In dir mode this returns currentDir even when nothing is tapped. The other modes need a
        // selectedFile first and only show a toast without one.
        if (view == chooseButton) {
            if (fileType == FileType.dir) {
                Intent intent = new Intent();
                intent.putExtra("file", currentDir.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                if (selectedFile == null) {
                    ToastUtil.showToast(this, MyApplication.getResString(R.string.not_select_file));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("file", selectedFile.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } else if (view == cancelButton) {
            finish();
        } else if (view == lastButton) {
            // Climbing stops when the absolute path equals rootPath, or at a directory with no
            // parent.
            if (currentDir.getAbsolutePath().equals(rootPath)
                    || currentDir.getParentFile() == null) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.root_path));
            } else {
                currentDir = currentDir.getParentFile();
                selectedFile = null;
                refreshList();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes fileList directly, because FileAdapter serves rows from that same list.
        File file = fileList.get(position);
        if (file.isDirectory()) {
            currentDir = file;
            selectedFile = null;
            refreshList();
        } else {
            selectedFile = file;
            // Selecting a file only redraws the rows to move the check mark; the directory is not
            // listed again.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Constant names double as the accepted strings for the "type" and "withType" extras.
     */
    public static enum FileType {dir, image, audio, video, all, none};


    class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_file_row, parent, false);
                holder = new ViewHolder();
                holder.titleText = (TextView) view.findViewById(R.id.text);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.selectedView = (ImageView) view.findViewById(R.id.selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            File file = fileList.get(position);
            holder.titleText.setText(file.getName());
            holder.iconView.setImageResource(file.isDirectory() ? R.drawable.folder2 : R.drawable.doc2);
            // Compares references: selectedFile is the File object taken from fileList, and
            // refreshList clears the selection whenever fileList is rebuilt.
            holder.selectedView.setVisibility(selectedFile == file ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        private class ViewHolder {
            TextView titleText;
            ImageView iconView;
            ImageView selectedView;
        }
    }

}
