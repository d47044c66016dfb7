/*
 * Settings screen whose rows open other settings screens and whose content depends on login state,
 * refreshed on each onResume through updateVisibility and updateLoginButtons. Logging out calls
 * the server first. Only on a 200 state does it clear the local session, notify the socket
 * service, post a LoginEvent, stop push work and set RESULT_OK. A separate row zips the short film
 * draft folder and hands the archive to a share chooser. onActivityResult switches to the
 * logged-in layout after a 1002 result, and closes the screen when account management (request 0)
 * returns OK.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.ui.activity.TestActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.AccountManageActivity;
import cn.galvivo.modules.main.ui.activity.AccountSecurityActivity;
import cn.galvivo.modules.main.ui.activity.BlackListActivity;
import cn.galvivo.modules.main.ui.activity.CommenSetActivity;
import cn.galvivo.modules.main.ui.activity.LoginDeviceManageActivity;
import cn.galvivo.modules.main.ui.activity.WealthListHiddenSettingActivity;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.service.socket.MessagePacket;
import cn.galvivo.util.service.socket.SocketService;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private View aboutBox;
    private View blackListBox;
    private View pushBox;
    private TextView loginButton;
    private TextView logoutButton;
    private View clearSpaceBox;
    private View commonBox;
    private View wealthListHideBox;
    private RelativeLayout deviceManageBox; // 设备管理
    private View divider;
    private RelativeLayout accountManageBox;
    private RelativeLayout accountSecurityBox;
    private RelativeLayout uploadDraftBox;

    /**
     * Opens the screen in the caller's own task.
     */
    public static void start(Context context) {
        start(context, false);
    }

    /**
     * With openNewTask the intent is handed to PushHelper.openInNewTask instead of being started
     * directly.
     */
    public static void start(Context context, boolean openNewTask) {
        Intent intent = new Intent(context, SettingActivity.class);
        if (openNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        aboutBox = findViewById(R.id.about_box);
        // The test row is a local view, so onClick matches it by id; it is shown only in the dev
        // environment.
        View testBox = findViewById(R.id.test_box);
        testBox.setOnClickListener(this);
        if (AppConfig.isDevEnv) {
            testBox.setVisibility(View.VISIBLE);
        } else {
            testBox.setVisibility(View.GONE);
        }
        divider = findViewById(R.id.view_divier);
        clearSpaceBox = findViewById(R.id.clear_space);
        loginButton = (TextView) findViewById(R.id.login);
        logoutButton = (TextView) findViewById(R.id.logout);
        blackListBox = findViewById(R.id.black_list_box);
        deviceManageBox = (RelativeLayout) findViewById(R.id.rl_device_manage);
        deviceManageBox.setOnClickListener(this);
        commonBox = findViewById(R.id.common_box);
        wealthListHideBox = findViewById(R.id.wealth_list_hide); // 不显示在暴富榜
        blackListBox.setOnClickListener(this);
        commonBox.setOnClickListener(this);
        wealthListHideBox.setOnClickListener(this);
        aboutBox.setOnClickListener(this);
        clearSpaceBox.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        pushBox = findViewById(R.id.push_box);

        pushBox.setOnClickListener(this);

        // 账号管理
        accountManageBox = (RelativeLayout) findViewById(R.id.ll_account_manger);
        accountSecurityBox = (RelativeLayout) findViewById(R.id.ll_account_security);
        accountManageBox.setOnClickListener(this);
        accountSecurityBox.setOnClickListener(this);

        uploadDraftBox = (RelativeLayout) findViewById(R.id.rl_upload_draft);
        uploadDraftBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Briefly disables the row so quick repeated taps do not start a second zip.
                ClickDebouncer.disableViewBriefly(v);
                File rootFile = new File(AppConfig.rootDir + "short_film_draft");
                // An archive is built only when the draft folder exists and has at least one
                // entry; otherwise a no-drafts toast is shown.
                if (rootFile.exists() && rootFile.listFiles().length != 0) {
                    File file = new File(AppConfig.rootDir + "short_film_draft.zip");
                    // Any earlier archive is deleted first, so the zip is written into a fresh
                    // empty file.
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                        ZipUtils.zipFile(rootFile, file);
                        ToastUtils.showShort("压缩完成");
                        Intent it = new Intent(Intent.ACTION_SEND);
                        Uri fileUri;
                        // On API 23 and above the file is shared as a FileProvider content URI.
                        // The authority "cn.galvivo.fileprovider" must match the provider declared
                        // for the app. Older versions use a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            fileUri = FileProvider.getUriForFile(SettingActivity.this,
                                    "cn.galvivo.fileprovider", file);
                        } else {
                            fileUri = Uri.fromFile(file);
                        }

                        it.putExtra(Intent.EXTRA_STREAM,
                                fileUri);
                        it.setType("*/*");
                        SettingActivity.this.startActivity(Intent.createChooser(it, "发送问题草稿"));
                    } catch (IOException e) {
                        // On an IOException the stack trace is printed and nothing is shared.
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showShort("没有草稿");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both are refreshed on every resume, so changes made in the login or account screens show
        // when the user comes back.
        updateVisibility();
        updateLoginButtons(ServerApi.isLoggedIn());
    }

    /**
     * When logged out, every login-only row is hidden. When logged in, they are shown except
     * account management, which stays hidden in both states.
     */
    private void updateVisibility() {
        if (!ServerApi.isLoggedIn()) {
            accountSecurityBox.setVisibility(View.GONE);
            accountManageBox.setVisibility(View.GONE);
            pushBox.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            blackListBox.setVisibility(View.GONE);
            commonBox.setVisibility(View.GONE);
            wealthListHideBox.setVisibility(View.GONE);
            deviceManageBox.setVisibility(View.GONE);
        } else {
            blackListBox.setVisibility(View.VISIBLE);
            commonBox.setVisibility(View.VISIBLE);
            wealthListHideBox.setVisibility(View.VISIBLE);
            pushBox.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            accountManageBox.setVisibility(View.GONE);
            accountSecurityBox.setVisibility(View.VISIBLE);
            deviceManageBox.setVisibility(View.VISIBLE);
        }
    }

    private void updateLoginButtons(boolean isLoggedIn) {
        if (isLoggedIn) {
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by reference, except the test and device rows, which are matched by id.
        if (v == aboutBox) {
            AboutActivity.start(this, false);
        } else if (v == blackListBox) {
            BlackListActivity.start(this, false);
        } else if (v == loginButton) {
            RegisterAndLoginActivity.start10(this, true, false);
        } else if (v == logoutButton) {
            // The progress dialog is dismissed first in both callbacks, before any other handling.
            final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
            RetrofitManager.getInstance().getApi().logout().enqueue(new retrofit2.Callback<BaseResponse<String>>() {
                @Override
                public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                    AppUtil.safeDismiss(progressDialog);
                    BaseResponse<String> base = response.body();
                    // A missing body or a state other than 200 counts as failure and keeps the
                    // local session.
                    if (base != null && base.state == 200) {
                        // The local session is cleared before updateVisibility runs, because that
                        // method reads ServerApi.isLoggedIn to choose which rows to hide.
                        ServerApi.logout();
                        updateLoginButtons(false);
                        Intent intent = new Intent(SettingActivity.this,
                                SocketService.class);
                        // Asks the socket service to send a logout request packet.
                        intent.putExtra("msg", MessagePacket.buildRequest("logout", null));
                        startService(intent);
                        EventBus.getDefault().post(new LoginEvent("logout"));
                        // RESULT_OK tells the opener that the login state changed.
                        setResult(Activity.RESULT_OK);
                        AppUtil.stopPushWork(SettingActivity.this);
                        updateVisibility();
                        MobclickAgent.onProfileSignOff();
                    } else {
                        ToastUtil.showToast(SettingActivity.this,
                                MyApplication.getResString(R.string.submit_fail));
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
                    AppUtil.safeDismiss(progressDialog);
                    ToastUtil.showToast(SettingActivity.this,
                            MyApplication.getResString(R.string.submit_fail));
                }
            });

        } else if (v == clearSpaceBox) {
            Intent intent = new Intent(this, ClearEntryActivity.class);
            startActivity(intent);
        } else if (v == pushBox) {
            // These rows are already hidden when logged out, but the click still checks login and
            // shows a toast instead of opening the screen.
            if (ServerApi.isLoggedIn()) {
                PushSettingActivity.start(SettingActivity.this, false);
            } else {
                ToastUtil.showToast(this, getString(R.string.login_success_can_set));
            }
        } else if (v == commonBox) {
            if (ServerApi.isLoggedIn()) {
                CommenSetActivity.start(SettingActivity.this, false);
            } else {
                ToastUtil.showToast(this, getString(R.string.login_success_can_set));
            }
        } else if (v == wealthListHideBox) {
            Intent wealthListHiddenSettingIt = new Intent(this, WealthListHiddenSettingActivity.class);
            startActivity(wealthListHiddenSettingIt);
        } else if (v == accountManageBox) {
            // 账号管理
            AccountManageActivity.startForResult(SettingActivity.this, 0);
        } else if (v == accountSecurityBox) {
            // 帐号安全
            AccountSecurityActivity.start(SettingActivity.this, false);
        } else if (v.getId() == R.id.test_box) {
            startActivity(new Intent(this, TestActivity.class));
        } else if (v.getId() == R.id.rl_device_manage) {
            // 设备管理
            Intent intent = new Intent(this, LoginDeviceManageActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful 1002 result is treated as a login: the buttons and rows switch to the
        // logged-in layout, and RESULT_OK is passed on.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            updateLoginButtons(true);
            setResult(Activity.RESULT_OK);
            updateVisibility();
        } else if (resultCode == Activity.RESULT_OK) {
            // Any other OK result is ignored unless it comes from request 0.
            if (requestCode == 0) {
                finish();
            }
        }
    }
}
