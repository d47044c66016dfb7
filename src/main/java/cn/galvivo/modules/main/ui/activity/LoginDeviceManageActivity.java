/*
 * Lets a signed-in user clear logins of the same account on other devices with one button. The
 * click sends kickOffOtherDevices through Retrofit. A 200 state with a non-empty atk stores that
 * atk on the current user through UserDao and hands it to ApiClient, and if no user is signed in
 * the login screen opens instead. ButterKnife binds the button and its click.
 */
package cn.galvivo.modules.main.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.AtkInfo;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.NetworkUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 同一账号登录设备管理
 */
public class LoginDeviceManageActivity extends BaseActivity {

    @BindView(R.id.tv_kick_off_others)
    TextView mKickOffTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_device_manage);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.tv_kick_off_others})
    public void onClick(View view) {
        ClickDebouncer.disableViewBriefly(view);
        RetrofitManager.getInstance().getApi().kickOffOtherDevices().enqueue(new Callback<BaseResponse<AtkInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<AtkInfo>> call, Response<BaseResponse<AtkInfo>> response) {
                // Only a body with state 200 counts as success, and a null body or any other state
                // shows the server error toast. A 200 whose atk is missing or empty does nothing
                // at all.
                if (response.body() != null && response.body().state == 200) {
                    AtkInfo data = response.body().data;
                    if (data != null && CollectionUtil.isNotEmpty(data.atk)) {
                        User user = ServerApi.getCurrentUser();
                        if (user != null) {
                            // The new atk is saved both in the database and in ApiClient, so
                            // stored user data and later requests use the same value.
                            user.setAtk(data.atk);
                            UserDao.getInstance().update(user);
                            //更新ApiClient
                            ApiClient.setCurrentLogin(data.atk);
                            ToastUtils.showShort("已清除其他设备登录信息");
                        } else {
                            //未登录时跳转至登录页
                            RegisterAndLoginActivity.start10(LoginDeviceManageActivity.this, false, false);
                            finish();
                        }
                    }
                } else {
                    ToastUtils.showShort("服务端异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<AtkInfo>> call, Throwable t) {
                // On failure, current connectivity decides which toast to show: a server error
                // when the network is up, or a prompt to connect when it is down.
                if (NetworkUtils.isNetworkAvailable()) {
                    ToastUtils.showShort("服务端异常");
                } else {
                    ToastUtils.showShort("请联网后重试");
                }
            }
        });
    }
}
