/*
 * Uploads a slide's cover image, its video and an optional photo zip on a background thread while
 * a progress screen is shown. startUpload builds the file list. uploadFiles then gzips flagged
 * files, requests upload signatures, weights each file by size and writes the files one by one
 * through CloudAdapter, each with its own UploadTracker. The worker thread reaches the UI only by
 * posting UploadMessage objects through sendUiMessage, and UploadHandler dispatches them on the
 * main thread by code. A stall watchdog on progressHandler and a slow-speed check send upload
 * stats, adding the ip, isp and region found by a background lookup.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.SongUploadFile;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Statuse;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.view.CircleProgressView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.IoUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.receiver.NetworkBroadcast;
import cn.galvivo.util.service.BackgroundService;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends DialogActivity implements NetworkBroadcast.NetworkListener {

    private Slide slide;
    private UploadHandler uiHandler;
    private CircleProgressView progressView;
    private TextView loadingText;
    private Thread uploadThread;
    private UploadTracker uploadTracker;
    private String ip;
    private String isp;
    private String region;
    private ServiceConnection serviceConn;

    // 每10秒检查一次，超过2分钟没有进度时上报上传状态
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10024) {
                if(uploadTracker != null && System.currentTimeMillis()-uploadTracker.lastTickTime > 120000) {
                    uploadTracker.onDone();
                    uploadTracker.lastTickTime = System.currentTimeMillis();
                }
                progressHandler.sendEmptyMessageDelayed(10024, 10000);
            }
        }
    };
    /**
     * Counts progress ticks below 10 KB/s for the file being uploaded; uploadFiles resets it to 0
     * before each file.
     */
    private int slowSpeedCount = 0;

    /**
     * Maps the codes posted by sendUiMessage to activity calls: 3 sets the status text, 2 moves
     * the progress ring, 1 finishes with success and -1 shows the failure dialog. Any other code
     * is ignored.
     */
    static class UploadHandler extends Handler {
        private WeakReference<UploadActivity> activityRef;
        private UploadActivity activity;

        UploadHandler(UploadActivity activity) {
            activityRef = new WeakReference<>(activity);
            this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            UploadMessage message = (UploadMessage) msg.obj;
            // A null text becomes an empty string, so the status text, toast and error log never
            // show "null".
            if (message.message == null) {
                message.message = "";
            }
            switch (msg.what) {
                case 3:
                    activity.setLoadingText(message.message);
                    break;
                case 2:
                    activity.updateProgress(message.progress);
                    break;
                case 1:
                    activity.finishWithSuccess();
                    break;
                case -1:
                    activity.showUploadError(message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drama_download);
        AppUtil.keepScreenOn(this);

        slide = (Slide) getIntent().getSerializableExtra("slide");
        uiHandler = new UploadHandler(this);
        progressView = (CircleProgressView) findViewById(R.id.loading);
        loadingText = (TextView) findViewById(R.id.loading_text);
        uploadThread = new Thread() {
            @Override
            public void run() {
                startUpload();
            }
        };
        uploadThread.start();
        fetchIpInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressHandler.removeMessages(10024);
        if (serviceConn != null)
            unbindService(serviceConn);
        AppUtil.cancelKeepScreenOn(this);
    }

    @Override
    public void onNetworkChanged(String networkType) {
        fetchIpInfo();
    }

    /**
     * Queries a public IP lookup service on a throwaway thread. When the JSON reply has a "data"
     * object, its ip, isp and region are stored, and optString gives "" for a missing key. A null
     * reply or malformed JSON leaves the earlier values as they were.
     */
    private void fetchIpInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpHelper.getInstance().get("http://ip.taobao.com/service/getIpInfo.php?ip=myip", (Map) null,
                        (Map) null);
                if (result != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            ip = data.optString("ip");
                            isp = data.optString("isp");
                            region = data.optString("region");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Wraps the code and payload in an UploadMessage and posts it to uiHandler, which is how the
     * worker thread hands work to the main thread.
     */
    private void sendUiMessage(int what, String message, String detail, Integer progress) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = new UploadMessage(what, message, detail, progress);
        uiHandler.sendMessage(msg);
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }
    /**
     * Logs a success event keyed by slide type with the slide code, then returns RESULT_OK to the
     * caller.
     */
    public void finishWithSuccess() {
        if (slide instanceof Video) {
            StatService.onEvent(this, "film_upload_success", slide.getSlideCode());
        } else if (slide instanceof Album) {
            StatService.onEvent(this, "album_upload_success", slide.getSlideCode());
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Shows a toast with the failure text and logs a type-specific failure event. It also writes
     * an error entry with the slide code, the message and the detail, which holds the tracker log
     * when a file write failed. A dialog then lets the user open the local works screen or cancel.
     */
    public void showUploadError(UploadMessage message) {
        ToastUtil.showToast(UploadActivity.this, MyApplication.getAppString(R.string.upload_failed) + message.message);
        String movieType = "";
        if (slide instanceof Video) {
            movieType = "video";
            StatService.onEvent(this, "upload_video_fail", null);
        } else if (slide instanceof Album) {
            movieType = "album";
            StatService.onEvent(this, "upload_album_fail", null);
        }
        // movieType stays empty for a slide that is neither a Video nor an Album.
        ErrorLogger.logMessage("upload_fail", movieType + ":" + slide.getSlideCode() + "\n" + message.message + "\n"
                + message.detail);

        MessageDialog.showConfirm(UploadActivity.this,
                "上传失败，视频已保存到本地，可以前往「本地作品」中查看并重新上传",
                new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        LocalAndDraftActivity.start(UploadActivity.this, false);
                        UploadActivity.this.finish();
                    }

                    @Override
                    public void onNegative() {
                        UploadActivity.this.setResult(Activity.RESULT_CANCELED);
                        UploadActivity.this.finish();
                    }
                });
    }

    /**
     * Negative percentages are clamped to 0 before drawing; other values go to the view unchanged.
     */
    public void updateProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        progressView.setProgress(progress);
    }

    /**
     * Base listener for one file's upload. It collects error messages for getLog and times the
     * write from onStart to onFinish. It also holds lastTickTime and lastProgress, which the
     * watchdog and the speed calculation read and update. onProgress and onDone do nothing here,
     * and uploadFiles overrides them for each file.
     */
    public static class UploadTracker implements CloudAdapter.UploadListener {

        private List<String> logs = new ArrayList<>();
        private long startTime = 0L;
        private long elapsedTime = 0L;
        /**
         * Set when the tracker is created, so the watchdog's two-minute window and the first speed
         * sample both count from creation until the first progress tick.
         */
        public long lastTickTime = System.currentTimeMillis();
        public int lastProgress = 0;

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(String message) {
            logs.add(message);
        }

        @Override
        public void onStart() {
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onFinish(boolean isTimeout) {
            elapsedTime = System.currentTimeMillis() - startTime;
        }

        /**
         * Joins the collected error messages, each followed by a newline; returns an empty string
         * when no error was reported.
         */
        public String getLog() {
            StringBuffer buf = new StringBuffer();
            for (String log : logs) {
                buf.append(log + "\n");
            }
            return buf.toString();
        }

        public long getElapsedTime() {
            return elapsedTime;
        }

        public void onDone() {}
    }

    /**
     * startUpload tags the cover with fmtp, the video with sp and the photo zip with pz.
     */
    public enum FILE_TYPE {
        fmtp, sp, spm, drama, scbg, scconfig, sclogo, zp, zplogo, song, song15, sb, pz
    }

    /**
     * Runs on the worker thread and posts at most one terminal message: -1 with a reason at the
     * first failing step, or 1 after every required file is written. Cancelling posts neither. The
     * steps run in this order: compression, signing, size total and progress weights, sequential
     * writes, success events, then removal of the gz copies.
     */
    private void uploadFiles(List<UploadFile> files, List<Material> listPm, List<Statuse> listZp,
                             List<SongUploadFile> listSg) {
        bindUploadService();
        // 压缩需要gzip的文件
        for (UploadFile uploadFile : files) {
            if (EmptyCheckUtil.hasText(uploadFile.path) && uploadFile.gzip) {
                // The gz copy sits next to the source under AppConfig.rootDir. path switches to it
                // so that signing and upload use the compressed file; for example x.json becomes
                // x.json.gz.
                String gzPath = uploadFile.path + ".gz";
                if (compressFile(AppConfig.rootDir + uploadFile.path, AppConfig.rootDir + gzPath)) {
                    uploadFile.path = gzPath;
                } else {
                    sendUiMessage(-1, MyApplication.getAppString(R.string.zip) + uploadFile.showMsg+ MyApplication.getAppString(R.string.fail), null, null);
                    return;
                }
            }
        }

        // 请求签名
        if (!ServerApi.requestUploadSigns(files)) {
            // Signatures are requested for the whole list at once, and a failure stops everything
            // before any file is sent.
            sendUiMessage(-1, MyApplication.getAppString(R.string.file_signature_failed), null, null);
            return;
        }

        // 计算总大小
        long totalSize = 0L;
        for (UploadFile cur : files) {
            totalSize += cur.length;
        }

        JSONObject ev = new JSONObject();
        try {
            ev.put("size", totalSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (slide instanceof Video) {
            ColorvEvent.report(100100, ColorvEvent.EVENT_VIDEO_MAKE.values().length,
            ColorvEvent.EVENT_VIDEO_MAKE.upload_video.ordinal(), ev);
            Analytics.reportTimedEventStepDefault(110600, 110600, ev);
        } else if (slide instanceof Album){
            ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length,
                    ColorvEvent.EVENT_ALBUM_MAKE.upload_album.ordinal(), ev);
            Analytics.reportTimedEventStepDefault(120132, 120133, ev);
        }

        // 计算进度比例
        float base = 0;
        for (UploadFile file : files) {
            file.base = base;
            file.weight = file.length * 1F / totalSize;
            base += file.weight;
        }

        long timeCost = 0L;
        for (final UploadFile uploadFile : files) {
            String outPath = uploadFile.path;
            boolean uploaded = false;
            if (EmptyCheckUtil.hasText(outPath)) {
                sendUiMessage(3, MyApplication.getAppString(R.string.uploading_progress_dlg_msg) + uploadFile.showMsg + "...", null, null);
                slowSpeedCount = 0;
                // A fresh tracker per file restarts lastTickTime, lastProgress, the error log and
                // the byte count for that file.
                uploadTracker = new UploadTracker() {
                    File localFile = new File(uploadFile.localPath());
                    long uploadedBytes = 0L;

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Removing before sending keeps a single watchdog chain running when a
                        // later file starts while the earlier chain is still posting.
                        progressHandler.removeMessages(10024);
                        progressHandler.sendEmptyMessage(10024);
                    }

                    @Override
                    public void onDone() {
                        super.onDone();
                        reportUploadStats(uploadFile.terminal.name(), uploadFile.path, uploadFile.md5, 
                                String.valueOf(localFile.length()/1024), 
                                String.valueOf(uploadedBytes/1024), "0");
                    }
                    
                    @Override
                    public void onProgress(int progress) {
                        int percent = Float.valueOf(100*uploadFile.base + uploadFile.weight * progress).intValue();
                        // An estimate from the percent: 40% of a 2048000-byte file gives 819200
                        // bytes, reported as 800 KB.
                        uploadedBytes = (long)((progress*1.0F/100) * localFile.length());
                        int timeElapsed = (int) (System.currentTimeMillis() - lastTickTime);
                        // 速度单位为KB/s
                        float speed = ((progress - lastProgress)*localFile.length()*1F/timeElapsed*1000)/1024/100;
                        lastProgress = progress;
                        lastTickTime = System.currentTimeMillis();
                        
                        // A percent that goes backwards yields a negative speed, which is clamped
                        // to 0 and so counts as slow.
                        speed = speed<0 ? 0 : speed;
                        if (speed < 10) {
                            slowSpeedCount ++;
                        }
                        // The report fires on the tenth slow tick of a file only. The counter
                        // keeps rising past 10 and is reset only when the next file starts.
                        if (slowSpeedCount == 10) {
                            reportUploadStats(uploadFile.terminal.name(), uploadFile.path, uploadFile.md5, 
                                    String.valueOf(localFile.length()/1024),
                                    String.valueOf(uploadedBytes/1024), String.valueOf(speed));
                        }
                        
                        sendUiMessage(2, null, null, percent);
                    };
                };
                // The boolean from writeFile decides success, and the loop moves on only after
                // this call returns.
                uploaded = CloudAdapter.INSTANCE.writeFile(uploadFile, uploadTracker);
                // Once the user confirms cancel in onBackPressed, the worker stops after the
                // current write returns and posts no error or success message.
                if (cancelled) {
                    return;
                }
                if (!uploaded) {
                    sendUiMessage(-1, MyApplication.getAppString(R.string.upload) + uploadFile.showMsg + MyApplication.getAppString(R.string.fail), uploadTracker.getLog(), null);
                    return;
                }
                // Per-file write times in ms are summed here, and the total is reported below in
                // whole seconds, so 2500 ms becomes 2.
                timeCost += uploadTracker.getElapsedTime();
            } else {
                // A file with an empty path is skipped only when canBeNull is set, as for the
                // photo zip. Otherwise the upload fails and names that file.
                if (uploadFile.canBeNull) {
                    continue;
                } else {
                    sendUiMessage(-1,MyApplication.getAppString(R.string.upload) + uploadFile.showMsg + MyApplication.getAppString(R.string.fail_file_not), null, null);
                    return;
                }
            }
        }

        ev = new JSONObject();
        try {
            ev.put("time_cost", timeCost / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (slide instanceof Video) {
            ColorvEvent.report(100100, ColorvEvent.EVENT_VIDEO_MAKE.values().length,
            ColorvEvent.EVENT_VIDEO_MAKE.upload_video_success.ordinal(), ev);
            Analytics.reportTimedEventStepDefault(110600, 110601, ev);
        } else if (slide instanceof Album){
            ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length,
                    ColorvEvent.EVENT_ALBUM_MAKE.upload_album_success.ordinal(), ev);
            Analytics.reportTimedEventStepDefault(120132, 120134, ev);
        }

        // 删除无用文件
        for (UploadFile uploadFile : files) {
            // path now points at the generated .gz copy, so only that copy is deleted and the
            // source file stays.
            if (EmptyCheckUtil.hasText(uploadFile.path) && uploadFile.gzip) {
                File file = new File(AppConfig.rootDir + uploadFile.path);
                file.delete();
            }
        }
        sendUiMessage(1, null, null, null);
    }

    /**
     * Sends one status-194 analytics record for a stalled or slow file. It carries the terminal
     * name as position, the path, the md5 as etag, total and uploaded KB, the speed, and the
     * network info from fetchIpInfo.
     */
    private void reportUploadStats(String position, String path, String etag, String totalSize, String uploadSize, String speed) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("position", position);
            obj.put("path", path);
            obj.put("etag", etag);
            obj.put("total_size", totalSize);
            obj.put("upload_size", uploadSize);
            obj.put("speed", speed);
            obj.put("ip", ip);
            obj.put("isp", isp);
            obj.put("region", region);
            Analytics.reportStatus(194, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the connection once and reuses it on later calls. On connect it starts
     * BackgroundService's size calculation through SizeBinder. BIND_AUTO_CREATE starts the service
     * if it is not running, and onDestroy releases the binding.
     */
    private void bindUploadService() {
        if (serviceConn == null) {
            serviceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ((BackgroundService.SizeBinder) service).startCalculation();
                }
            };
        }
        bindService(new Intent(this, BackgroundService.class), serviceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds the three-entry list: the cover and video are required, and the photo zip may have no
     * path.
     */
    private void startUpload() {
        sendUiMessage(3, MyApplication.getAppString(R.string.upload_file), null, null);
        // 上传参数
        List<UploadFile> files = new ArrayList<>();
        List<Material> listPm = new ArrayList<>();
        List<Statuse> listZp = new ArrayList<>();
        List<SongUploadFile> listSg = new ArrayList<>();
        files.add(new UploadFile(MyApplication.getAppString(R.string.cover_photo),slide.getLogoPath(), FILE_TYPE.fmtp));
        files.add(new UploadFile(MyApplication.getAppString(R.string.video),slide.getMp4Path(), FILE_TYPE.sp));
        UploadFile zip = new UploadFile(MyApplication.getAppString(R.string.photo),slide.getPhotoZip(), FILE_TYPE.pz);
        zip.canBeNull = true;
        files.add(zip);
        uploadFiles(files, listPm, listZp, listSg);
    }

    /**
     * Streams the source into a gzip file in 1024-byte chunks. It returns true only after finish()
     * has written the gzip trailer. A missing source or any IO error returns false and may leave a
     * partial file at dstPath. The streams are closed on every path.
     */
    public boolean compressFile(String srcPath, String dstPath) {
        InputStream is = null;
        OutputStream os = null;
        GZIPOutputStream gzos = null;
        try {
            is = new FileInputStream(srcPath);
            os = new FileOutputStream(dstPath);
            gzos = new GZIPOutputStream(os);
            int count = 0;
            byte[] buf = new byte[1024];
            while ((count = is.read(buf, 0, 1024)) != -1) {
                gzos.write(buf, 0, count);
            }
            gzos.flush();
            gzos.finish();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(is);
            IoUtil.closeQuietly(os);
            IoUtil.closeQuietly(gzos);
        }
        return false;
    }

    /**
     * Set on the main thread by the confirm button and read by the worker thread after each file
     * write.
     */
    private boolean cancelled = false;
    
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(MyApplication.getAppString(R.string.cancel));
        TextView content = (TextView) dialog.findViewById(R.id.content);
        content.setText(MyApplication.getAppString(R.string.cancel_upload)+"？");
        TextView leftButton = (TextView) dialog.findViewById(R.id.btn_left);
        TextView rightButton = (TextView) dialog.findViewById(R.id.btn_right);
        rightButton.setText(MyApplication.getAppString(R.string.ok));
        leftButton.setText(MyApplication.getAppString(R.string.cancel));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelled = true;
                finish();
            }
        });
        AppUtil.safeShow(dialog);
    }

    /**
     * Payload carried from the worker thread to uiHandler: progress is used for code 2, message
     * for codes 3 and -1, and detail only for -1.
     */
    public class UploadMessage {
        public int what;
        public String message;
        public String detail;
        public Integer progress;

        public UploadMessage(int what, String message, String detail, Integer progress) {
            this.what = what;
            this.message = message;
            this.detail = detail;
            this.progress = progress;
        }
    }
}
