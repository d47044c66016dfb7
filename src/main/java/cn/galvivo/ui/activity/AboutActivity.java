/*
 * Shows the about screen and routes every tap through one onClick that compares the clicked view
 * against the fields bound in onCreate. Taps lead to an update check, the agreement web page, an
 * app-store chooser, a log upload or, after repeated taps on the change view, a server switch. The
 * update check runs the network query on an AsyncTask and returns to the UI thread to show
 * UpdateManager's dialog. The log upload shares the progressDialog field with its callbacks, which
 * dismiss it on either outcome. changeServer reads a value from a small text file, clears cached
 * data and writes the opposite value back.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.hanlder.CacheCleaner;
import cn.galvivo.ui.handler.UpdateManager;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView appVersionView;
    private View checkUpdateView;
    private View agreementView;
    private TextView changeServerView;
    /**
     * Created in onCreate and replaced in checkUpdate's onPostExecute just before its dialog is
     * shown.
     */
    private UpdateManager shareHandler;
    private View scoreAppView;
    private View aboutLogoView;
    private RelativeLayout uploadLogView;

    /**
     * Counts taps on changeServerView for the life of this activity. The switch is tried only when
     * the count equals 5, so the fifth tap qualifies and later taps, such as the tenth, do not.
     */
    private int changeServerClicks = 0;
    private int debugCount = 0;
    /**
     * Held as a field so the upload callbacks, which run after onClick has returned, can dismiss
     * the same dialog.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        appVersionView = (TextView) findViewById(R.id.app_version);
        appVersionView.setText(AppInfoUtil.getVersionName());

        checkUpdateView = findViewById(R.id.check_update);
        checkUpdateView.setOnClickListener(this);
        agreementView = findViewById(R.id.agreement);
        agreementView.setOnClickListener(this);
        changeServerView = (TextView) findViewById(R.id.change);
        changeServerView.setOnClickListener(this);

        shareHandler = new UpdateManager(this);

        scoreAppView = findViewById(R.id.score_app);
        scoreAppView.setOnClickListener(this);
        aboutLogoView = findViewById(R.id.about_logo);
        uploadLogView = (RelativeLayout) findViewById(R.id.rl_upload_log);
        uploadLogView.setOnClickListener(this);
        aboutLogoView.setOnClickListener(this);
    }

    /**
     * Opens this screen. When newTask is set the intent goes to PushHelper.openInNewTask;
     * otherwise the caller's context starts it directly.
     */
    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(context, AboutActivity.class);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == checkUpdateView) {
            checkUpdate();
        } else if (v == agreementView) {
            H5Activity.start(this, WebUrls.h5AgreementUrl, true);
        } else if (v == scoreAppView) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Lets the store open in its own task rather than on top of this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, getString(R.string.choose_app_store)));
        } else if (v == changeServerView) {
            changeServerClicks ++;
            // server switching is only enabled in the Dev server build
            if ("Online".equals("Dev") && changeServerClicks == 5) {
                changeServer();
            }
        } else if (v == uploadLogView) {
            // The dialog stays up until one of the two callbacks below dismisses it.
            progressDialog = AppUtil.showProgressDialog(this,
                    MyApplication.getAppString(R.string.submit));
            // The log name joins the platform, the current user id and the upload time in
            // milliseconds. For example, user 42 at time 123456 gives Android_42_123456, so
            // repeated uploads by one user get distinct names.
            ILiveSDK.getInstance().uploadLog(
                    "Android_" + ServerApi.getCurrentUserId() + "_" + System.currentTimeMillis(),
                    0, new ILiveCallBack<String>() {
                        @Override
                        public void onSuccess(String data) {
                            AppUtil.safeDismiss(progressDialog);
                            ToastUtil.showToast(AboutActivity.this,
                                    MyApplication.getAppString(R.string.submit_success));
                            LogController.logVerbose(
                                    LogModule.LIVE,
                                    "上传腾讯日志成功" + data);
                        }

                        @Override
                        public void onError(String s, int code, String log) {
                            AppUtil.safeDismiss(progressDialog);
                            ToastUtil.showToast(AboutActivity.this,
                                    MyApplication.getAppString(R.string.submit_fail));
                            LogController.logError(
                                    LogModule.LIVE,
                                    "上传腾讯日志失败" + s + "|" + code + "|" + log);
                        }
                    });
        }
    }

    private void changeServer() {
        // Stays "1" when the file is missing or empty. Otherwise it ends up holding the file's
        // last line, since each line read overwrites it.
        String domain = "1";
        File domainFile = new File("/data/data/cn.galvivo/shared_prefs/tapi_config.txt");

        try {
            if (domainFile.isFile() && domainFile.exists()) {
                // The file is read as GBK-encoded text.
                InputStreamReader instreamreader = new InputStreamReader(new FileInputStream(domainFile), "GBK");
                BufferedReader br = new BufferedReader(instreamreader);
                while (true) {
                    String theString = br.readLine();
                    if (theString == null) {
                        break;
                    }
                    domain = theString;
                }
                instreamreader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cached data is cleared before the toggled value is written.
        CacheCleaner.clearAll(this, new String[0]);

        try {
            //创建配置文件，文件用作切换服务器
            if (!domainFile.exists() && domainFile.createNewFile()) {
                FileWriter fw = new FileWriter("/data/data/cn.galvivo/shared_prefs/tapi_config.txt");
                BufferedWriter bfw = new BufferedWriter(fw);
                bfw.write("1".equals(domain) ? "0" : "1");
                bfw.close();
            } else {
                FileWriter fw = new FileWriter("/data/data/cn.galvivo/shared_prefs/tapi_config.txt");
                BufferedWriter bfw = new BufferedWriter(fw);
                bfw.write("1".equals(domain) ? "0" : "1");
                bfw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ToastUtil.showToast(this, "server change success");
    }

    private void checkUpdate() {
        // Without a network the check is skipped and only a toast is shown.
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(AboutActivity.this, MyApplication.getAppString(R.string.no_net));
            return;
        }
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // Runs off the UI thread. The boolean is mapped to 1 or -1 so that onPostExecute
                // can compare the result.
                return ServerApi.hasNewVersion() ? 1 : -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // onPostExecute runs on the UI thread, so building the dialog here is allowed. A
                // result of -1 leaves the screen unchanged.
                if (result == 1) {
                    // A new UpdateManager reads the update the check just saved.
                    shareHandler = new UpdateManager(AboutActivity.this);
                    shareHandler.showUpdateDialog();
                }
            }
        }.execute();
    }
}
