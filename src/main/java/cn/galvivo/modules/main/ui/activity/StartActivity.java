package cn.galvivo.modules.main.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.main.model.bean.ClipBoard;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.download.DownloadManager2;
import cn.galvivo.net.download.DownloadTask;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.server.bootstrap.AppInitTask;
import cn.galvivo.server.bootstrap.LocationReporter;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.StatSender;

import com.blankj.utilcode.util.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartActivity extends BaseActivity {

    long splashDelayMillis = 2*1000l;

    boolean running = true;
    private Dialog permissionDialog;
    private String customContent = null;

    public static String pushUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customContent = getIntent().getStringExtra("custom_content");

        int lastCode = MyPreference.INSTANCE.getLastVersionCode();
        //首次安装该应用
        if (lastCode == 0) {
            if (MyPreference.INSTANCE.getSharedPreference().contains("register_version"))
                //老用户
                ApplicationCache.pushEnabled = false;
            else {
                //新用户
                MyPreference.INSTANCE.setShowMakeFilm(true);
                MyPreference.INSTANCE.setShowHomeMakePop(true);
                MyPreference.INSTANCE.setShowMakeAlbum(true);
                ApplicationCache.pushEnabled = true;
            }
            MyPreference.INSTANCE.setLastVersionCode();
        } else if (lastCode < 293) {
            ApplicationCache.updateNeeded = true;
            MyPreference.INSTANCE.setLastVersionCode();
        } else {
            ApplicationCache.pushEnabled = false;
            ApplicationCache.updateNeeded = false;
        }

        if (ApplicationCache.pushEnabled || ApplicationCache.updateNeeded) {
            saveInstalledPackages();
        }

        // 处理剪切板的内容
        handleClipboard();

        // 处理来自深度链接的跳转
        handleDeepLink();

        if (!isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.activity_start);
            ImageView startLogo = (ImageView) findViewById(R.id.start_logo);

            if (EmptyCheckUtil.hasText(Settings.getInstance().getStartPagePath())) {
                File f = new File(AppConfig.rootDir + Settings.getInstance().getStartPagePath());
                boolean downloaded = false;
                if (f.exists()) {
                    if (Md5Util.fileMd5(f.getPath()).equals(Settings.getInstance().getStartPageEtag())) {
                        downloaded = true;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), options);
                        if (bitmap != null) {
                            startLogo.setImageBitmap(bitmap);
                        }
                    }
                }
                if (!downloaded) {
                    String startPage = AppConfig.getUserRootDir() + Settings.getInstance().getStartPagePath();
                    String startPagePath = AppConfig.rootDir + Settings.getInstance().getStartPagePath();

                    DownloadTask task = new DownloadTask(startPage, startPagePath);
                    DownloadManager2.getInstance().startTask(task);

                }
            }


            ApplicationCache.startTime = System.currentTimeMillis();
            ActManager.setFromStart(true);
            if (EmptyCheckUtil.hasText(getIntent().getStringExtra("atk"))) {
                String atk = getIntent().getStringExtra("atk");
                ServerApi.syncToken(atk);
            }

            new Thread(new AppInitTask()).start();
            new LocationReporter().report();

            if (ServerApi.isLoggedIn()) {
                new LoginPresenter(this).login();
            }

            requestPermissions();
        }

        ActManager.INS.containLive = false;
    }

    private void saveInstalledPackages() {
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo info : packageInfos) {
            packageNames.add(info.packageName);
        }
        StatSender.reportParams(
                Pair.create("event_id", "20000"),
                Pair.create("package_names", JsonUtils.toJsonList(packageNames))
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * 应用通过深度链接进入应用
     */
    private void handleDeepLink() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String query = uri.getQuery();

            if (!TextUtils.isEmpty(query) && query.startsWith("data=")) {
                byte[] data = Base64.decode(query.substring(5), Base64.DEFAULT);
                String json = new String(data);

                try {
                    ActManager.setFromStart(true);
                    String h5Url = uri.toString();
                    Log.e("h5Url", "  " + h5Url);

                    if (EmptyCheckUtil.hasText(h5Url)) {
                        Analytics.reportH5(h5Url);
                    }
                    JSONObject info = new JSONObject(json);
                    UnifyJumpHandler.INS.jump(this, info, false);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }
        }
    }

    private void handleClipboard() {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) return;
        ClipData.Item item = clip.getItemAt(0);
        if (item != null && item.getText() != null) {
            try {
                JSONObject clipJson = new JSONObject(item.getText().toString());
                JSONArray users = clipJson.getJSONArray("users");
                if (users != null) {
                    String pushUserId = users.getJSONObject(0).getString("id");
                    StartActivity.pushUserId = pushUserId;
                    RetrofitManager.getInstance().getApi().reportClipBoard(JsonUtils.fromJsonObject(clipJson, ClipBoard.class)).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void scheduleNextStep() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!running) return;

                if (ApplicationCache.pushHelper != null) {
                    DebugLog.print("--push----------------------------------handle push helper in StartActivity");
                    ApplicationCache.pushHelper.handlePush(StartActivity.this);
                    ApplicationCache.pushHelper = null;
                } else {
                    DebugLog.print("--push----------------------------------handle StartActivity normally");
                    if (ApplicationCache.pushEnabled || ApplicationCache.updateNeeded) {
                        proceed();
                    } else {
                        startMainActivity();
                    }
                }
            }
        }, splashDelayMillis);
    }

    private void proceed() {
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from_start", true);
        if (EmptyCheckUtil.hasText(customContent)) {
            Log.d("StartActivity -> ", customContent);
            intent.putExtra("custom_content", customContent);
        }
        startActivity(intent);
        finish();

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermPhone = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int checkPermWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermPhone == PackageManager.PERMISSION_GRANTED
                    && checkPermWrite == PackageManager.PERMISSION_GRANTED) {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                    scheduleNextStep();
                }
            }
        }
    }

    private void requestPermissions() {
        PermissionUtils.permission("android.permission-group.PHONE", "android.permission-group.STORAGE")
                .callback(new PermissionUtils.FullCallback() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onGranted(List<String> granted) {
                        scheduleNextStep();
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        permissionDialog = PermissionDialogUtil.showPermissionRequest(activity,
                                "请在设置中开启电话、存储权限，否则将无法打开应用", new MessageDialog.ButtonCallback() {
                                    @SuppressLint("MissingPermission")
                                    @Override
                                    public void onPositive() {
                                        scheduleNextStep();
                                    }

                                    @Override
                                    public void onNegative() {
                                    }
                                }
                                , "android.permission-group.PHONE", "android.permission-group.STORAGE");
                    }
                })
                .request();
    }

}
