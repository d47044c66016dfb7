/*
 * Offers, downloads and installs app updates from an UpdateDetail saved in preferences. The
 * constructor loads that detail. showUpdateDialog and ensureLatest apply the same test before
 * showing a dialog or starting a download: the version must differ from the running one, the
 * upgrade URL and MD5 must be set, and the level must not be "nothing". installApk installs the
 * APK at apk_path when its MD5 matches, and otherwise calls downloadApk. downloadApk downloads on
 * a worker thread and polls the task state every 200 ms; when a progress dialog is shown, it
 * installs on the main thread after an MD5 check.
 */
package cn.galvivo.ui.handler;

import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.model.bean.UpdateDetail;
import cn.galvivo.modules.main.ui.dialog.UpdateDialog;
import cn.galvivo.net.download.DownloadTask;
import cn.galvivo.net.download.DownloadManager2;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;

import java.io.File;

public class UpdateManager {

    /**
     * These are values of UpdateDetail.upgrade; when the test passes with any other value,
     * showUpdateDialog shows nothing at all.
     */
    public static String UPGRADE_NONE = "nothing";
    public static String UPGRADE_RECOMMENDED = "recommended";
    public static String UPGRADE_FORCED = "forced";

    private Context context;
    private UpdateDetail updateDetail;

    /**
     * Static, so it is shared by all instances; it is set on entry to downloadApk and cleared when
     * the worker thread ends by error or completion.
     */
    public static boolean downloading = false;
    /**
     * Set only by downloadApk when a progress dialog is requested; whether it is non-null also
     * decides if the worker installs after the download.
     */
    private LoadingDialog progressDialog;

    public UpdateManager(Context context) {
        this.context = context;
        // 载入保存升级信息
        String jsonStr = MyPreference.INSTANCE.getUpdateDetail();
        // When the saved version is set but apk_path is blank, the path is derived: version 2.3.0
        // gives AppConfig.apkDir + "2.3.0.apk".
        if (EmptyCheckUtil.hasText(jsonStr)) {
            updateDetail = JsonUtils.fromJson(jsonStr, UpdateDetail.class);
            if (updateDetail != null) {
                if (EmptyCheckUtil.hasText(updateDetail.version) && EmptyCheckUtil.isBlankText(updateDetail.apk_path)) {
                    updateDetail.apk_path = AppConfig.apkDir + updateDetail.version + ".apk";
                }
            }
        }
    }

    public void showUpdateDialog() {
        // The version test only checks that the saved version differs from the running version
        // name, so an older saved version also qualifies.
        if (updateDetail != null && !EmptyCheckUtil.isBlankText(updateDetail.version)
                && !AppInfoUtil.getVersionName().equals(updateDetail.version)
                && !EmptyCheckUtil.isBlankText(updateDetail.upgrade_url)
                && !EmptyCheckUtil.isBlankText(updateDetail.apk_md5)
                && !UPGRADE_NONE.equals(updateDetail.upgrade))  {

            if (UPGRADE_RECOMMENDED.equals(updateDetail.upgrade)) {
                MessageDialog msgDialog = new MessageDialog(context);
                msgDialog.setLeftText(MyApplication.getResString(R.string.after_update));
                msgDialog.setRightText(MyApplication.getResString(R.string.at_update));
                msgDialog.setTitleText(MyApplication.getResString(R.string.has_new_update));
                msgDialog.setContentText(EmptyCheckUtil.hasText(updateDetail.intro) ? updateDetail.intro : "");
                msgDialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        installApk();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                msgDialog.show();

            } else if (UPGRADE_FORCED.equals(updateDetail.upgrade)) {
                MessageDialog msgDialog = new MessageDialog(context);
                msgDialog.setTitleText(MyApplication.getResString(R.string.is_update));
                msgDialog.setCancelable(false);
                msgDialog.setContentText(EmptyCheckUtil.hasText(updateDetail.intro) ? updateDetail.intro : "");
                msgDialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        installApk();
                    }

                    @Override
                    public void onNegative() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                msgDialog.show();
            }
        } else {
            // Also reached when no detail was loaded, so in that case the user is told the app is
            // up to date.
            ToastUtil.showToast(context, MyApplication.getResString(R.string.app_newest));
        }
    }

    public void checkUpdate(Runnable onCompleteTask) {
        ensureLatest(onCompleteTask, true);
    }

    /**
     * 有新版本时进行app更新，否则执行onCompleteTask
     * @param updateMode true: 本地apk不存在或md5不符时在后台下载，否则弹出升级对话框；
     *                   false: 直接弹出升级对话框
     */
    public void ensureLatest(Runnable onCompleteTask, boolean updateMode) {
        // onCompleteTask runs only when no update applies; otherwise the method returns after
        // starting the download or showing the dialog, without running the task.
        if (updateDetail != null && !EmptyCheckUtil.isBlankText(updateDetail.version)
                && !AppInfoUtil.getVersionName().equals(updateDetail.version)
                && !EmptyCheckUtil.isBlankText(updateDetail.upgrade_url)
                && !EmptyCheckUtil.isBlankText(updateDetail.apk_md5)
                && !UPGRADE_NONE.equals(updateDetail.upgrade)) {
            // 检查本地apk是否存在, 检查md5
            File destFile = new File(updateDetail.apk_path);
            // With updateMode true, a missing APK or an MD5 mismatch starts a download with no
            // dialog. No progress dialog is created here, so the worker does not install
            // afterwards, and a later call can show the dialog once the file matches.
            if (updateMode && (!destFile.exists() || !Md5Util.fileMd5(updateDetail.apk_path).equals(updateDetail.apk_md5))) {
                downloadApk(false);  // 开始更新app
            }else {
                UpdateDialog dialog = new UpdateDialog(context);
                dialog.setListener(this);
                if(!updateMode)
                    updateDetail.info = "当前功能须升级至最新版本";
                dialog.setUpdateDetail(updateDetail);
                dialog.show();
            }
            return;
        }
        if (onCompleteTask != null) {
            onCompleteTask.run();
        }
    }

    // 安装apk
    public void installApk() {
        // Requires a loaded updateDetail; a missing or mismatched file triggers a download with a
        // progress dialog instead.
        File destFile = new File(updateDetail.apk_path);
        if (!destFile.exists() || !Md5Util.fileMd5(updateDetail.apk_path).equals(updateDetail.apk_md5)) {
            downloadApk(true);
        } else {  // apk已下载，安装
            AppUtil.installApk(context, updateDetail.apk_path);
        }
    }

    // 下载apk
    private void downloadApk(final boolean withProgress) {
        // A second call while a download runs returns at once, whichever instance makes it.
        if (downloading) {
            return;
        }
        downloading = true;

        // 删除已经下载的文件，重新下载
        File destFile = new File(updateDetail.apk_path);
        // Any earlier file at apk_path is deleted, so the download writes it from scratch.
        if (destFile.exists()) {
            destFile.delete();
        }

        if (withProgress) {
            progressDialog = AppUtil.showProgressDialog(context, "更新app下载中");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadTask task = new DownloadTask(updateDetail.upgrade_url, updateDetail.apk_path);
                task = DownloadManager2.getInstance().startTask(task);
                while (true) {
                    // States used here are -1 for error, 2 for downloading and 3 for done; any
                    // other state just waits for the next poll.
                    int state = task.getState();
                    if (state == -1) {  // 出错
                        if (progressDialog != null) {
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.safeDismiss(progressDialog);
                                }
                            });
                        }
                        downloading = false;
                        return;
                    }
                    if (state == 3) {  // 下载完成
                        break;
                    }
                    else if (state == 2) {  // 下载中
                        if (progressDialog != null) {
                            // 更新app下载进度
                            final int progress = (int)(task.getDownloadedSize() * 100 / task.getTotalSize());
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress(progress);
                                }
                            });
                        }
                        DebugLog.debugTagged("downloading_apk", "progress = " + (int)(task.getDownloadedSize() * 100 / task.getTotalSize()));
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Installation runs on the main thread, and only after the file's MD5 matches
                // apk_md5 again.
                if (progressDialog != null) {
                    // 安装app
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);
                            File destFile = new File(updateDetail.apk_path);
                            if (destFile.exists() && Md5Util.fileMd5(updateDetail.apk_path).equals(updateDetail.apk_md5)) {
                                AppUtil.installApk(context, updateDetail.apk_path);
                            }
                        }
                    });
                }
                downloading = false;
            }
        }).start();
    }

}
