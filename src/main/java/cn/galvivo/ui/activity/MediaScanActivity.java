/*
 * Scans a storage folder for media files on a background thread, shows each visited path, then
 * returns what it found and closes. With a "types" list extra it returns a map from type to paths
 * under "datas"; with only a "type" extra it returns one list under "data", where audio is turned
 * into LocalAudioInfo and kept only if at least 30 seconds long. Results are posted to the UI
 * thread through handler, and the cancelled flag stops a late result from being delivered after
 * the user cancels.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.LocalAudioInfo;
import cn.galvivo.ui.handler.MediaScanHelper;
import cn.galvivo.ui.view.ProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaScanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by cancelScan and read by returnList and returnMap, all on the UI thread.
     */
    private boolean cancelled = false;
    private Button cancelButton;
    /**
     * True when the caller passed a "types" list; it decides whether the result is a map or a
     * single list.
     */
    private boolean mapResult = true;

    private TextView scanMessage;
    /**
     * Created while the activity is built on the main thread, so posted runnables run there and
     * may touch views.
     */
    private Handler handler = new Handler();
    /**
     * MediaScanHelper calls this from the scanning thread for each file, so the text update is
     * posted instead of done directly.
     */
    private MediaScanHelper.FileVisitor scanCallback = new MediaScanHelper.FileVisitor() {
        @Override
        public void visit(final File file) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    scanMessage.setText(file.getAbsolutePath());
                }

            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_scan);

        // Enter animation, paired with the exit animation in finish.
        overridePendingTransition(R.anim.zoom_in, R.anim.slide_stay);

        // 判断存储卡是否可以用
        String sdStatus = Environment.getExternalStorageState();
        // Without mounted storage, onCreate stops here: no scan runs and the screen stays open
        // without a result.
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        scanMessage = (TextView) findViewById(R.id.scan_message);

        cancelButton = (Button) findViewById(R.id.scan_cancel);
        cancelButton.setOnClickListener(this);

        findViewById(R.id.bg_view).setOnClickListener(this);

        ProgressView addProgressView = (ProgressView) findViewById(R.id.loading);
        addProgressView.setProgressStyle(2);

        String path = getIntent().getStringExtra("path");
        // A missing path, or one that is not a directory, falls back to the root of external
        // storage.
        if (path == null || !(new File(path).isDirectory())) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // Lists set on VideoPicDataPath before launch are read here and passed to the scan with
        // the types.
        HashMap<String, List<String>> alreadyHave = VideoPicDataPath.INSTANCE.getAlreadyHaves();

        List<String> types = getIntent().getStringArrayListExtra("types");
        // Single-type mode wraps the one type in a list and files the flat alreadyHave list under
        // it. Example: type "audio" gives types ["audio"] and the map {"audio": paths}.
        if (types == null) {
            mapResult = false;
            List<String> paths = VideoPicDataPath.INSTANCE.getAlreadyHave();
            String type = getIntent().getStringExtra("type");
            if (type != null) {
                types = new ArrayList<>();
                types.add(type);
                alreadyHave = new HashMap<>();
                alreadyHave.put(type, paths);
            }
        }
        // With neither extra there is nothing to scan, so the screen closes without a result.
        if (types == null) {
            finish();
            return;
        } else {
            scanFiles(path, types, alreadyHave);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation applies to every finish, whether from cancel, result or missing
        // input.
        overridePendingTransition(R.anim.slide_stay, R.anim.zoom_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bg_view) {

        } else if (v.getId() == R.id.scan_cancel) {
            cancelScan();
        }
    }

    private void scanFiles(final String path, final List<String> types, final HashMap<String, List<String>> alreadyHave) {
        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {

                File root = null;
                // root stays null only for a null path, which onCreate's fallback rules out.
                if (path != null) root = new File(path);

                final HashMap<String, ArrayList<String>> medias = MediaScanHelper.scanMedia(root, types, alreadyHave, scanCallback);
                if (mapResult) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            returnMap(medias);
                        }
                    });
                } else {
                    // In single-type mode types holds exactly one entry.
                    String type = types.get(0);
                    ArrayList<String> s = medias.get(type);
                    final ArrayList<?> result;
                    if ("audio".equals(type)) {
                        //长度大于等于30秒的音频文件
                        result = filterLongAudios(s);
                    } else {
                        result = s;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            returnList(result);
                        }
                    });
                }
            }
        });
        scanThread.start();
    }

    /**
     * Sets the flag before finishing so that a scan result posted later is dropped; the scan
     * thread itself keeps running.
     */
    private void cancelScan() {
        cancelled = true;
        finish();
    }

    private void returnList(ArrayList<?> medias) {
        if (cancelled) return;
        Intent result = new Intent();
        result.putExtra("data", medias);
        setResult(RESULT_OK, result);
        finish();
    }

    private void returnMap(HashMap<String, ArrayList<String>> medias) {
        if (cancelled) return;
        Intent result = new Intent();
        result.putExtra("datas", medias);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Enum singleton holding the lists that callers set before launching the scan; clear drops
     * both references.
     */
    public enum VideoPicDataPath {
        INSTANCE;
        private List<String> alreadyHave;

        private HashMap<String, List<String>> alreadyHaves;

        public HashMap<String, List<String>> getAlreadyHaves() {
            return alreadyHaves;
        }

        public void setAlreadyHaves(HashMap<String, List<String>> alreadyHaves) {
            this.alreadyHaves = alreadyHaves;
        }

        public List<String> getAlreadyHave() {
            return alreadyHave;
        }

        public void setAlreadyHave(List<String> alreadyHave) {
            this.alreadyHave = alreadyHave;
        }

        public void clear() {
            setAlreadyHave(null);
            setAlreadyHaves(null);
        }
    }

    /**
     * Opens each path with a MediaPlayer to read its duration; the milliseconds are cut to whole
     * seconds, so 29,999 ms gives 29 and is dropped while 30,000 ms is kept. Files that fail to
     * open are logged and skipped, and the player is released in finally either way.
     */
    private ArrayList<LocalAudioInfo> filterLongAudios(List<String> audioPaths) {
        ArrayList<LocalAudioInfo> result = new ArrayList<LocalAudioInfo>();
        for (String path : audioPaths) {
            File file = new File(path);
            LocalAudioInfo audio = new LocalAudioInfo();
            audio.setPath(file.getAbsolutePath());
            audio.setName(file.getName());
            File parentFile = file.getParentFile();
            // A bare file name has no parent, so its bucket stays unset.
            if (parentFile != null)
                audio.setBucket(parentFile.getName());
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setDataSource(path);
                mp.prepare();
                audio.setLength(mp.getDuration() / 1000);
                if (audio.getLength() >= 30) {
                    result.add(audio);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mp != null) {
                    mp.release();
                }
            }
        }
        return result;
    }
}
