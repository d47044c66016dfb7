/*
 * Lets a user who signed in through a third party bind a phone number. Typed digits are regrouped
 * 3-4-4 and unlock Next at 13 characters; Next fetches vendor settings from the server, passes
 * them to the Alicom SDK for a carrier token, and sends that token back for checking. A "PASS"
 * reply binds at once via PhoneAccountApi.bindAccount; any failure falls back to an SMS code
 * request of type "binding_v3", leading to VerifyCodeActivity or, on reply "401001", to an offer
 * to log in. A 200 bind result, or any BindSuccessEvent on the EventBus, closes the screen.
 */
package cn.galvivo.modules.login_register.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.login_register.format.PhoneFormatter;
import cn.galvivo.modules.login_register.model.AliyunInitPostEntity;
import cn.galvivo.modules.login_register.model.AliyunVerifyResultEntity;
import cn.galvivo.modules.login_register.model.BindSuccessEvent;
import cn.galvivo.modules.login_register.model.VendorConfigEntity;
import cn.galvivo.modules.login_register.phone.PhoneAccountApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.BaseResponseTransformer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.StatSender;
import cn.galvivo.util.service.socket.MessagePacket;
import cn.galvivo.util.service.socket.SocketService;

import com.alicom.phonenumberauthsdk.gatewayauth.AlicomAuthHelper;
import com.alicom.phonenumberauthsdk.gatewayauth.TokenResultListener;
import com.alicom.phonenumberauthsdk.gatewayauth.model.InitResult;
import com.alicom.phonenumberauthsdk.gatewayauth.model.VaildRequest;
import com.alicom.phonenumberauthsdk.gatewayauth.model.VendorConfig;
import com.blankj.utilcode.util.PermissionUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * Description:第三方登录绑定手机号
 * 
 * */
public class ThirdBindPhoneActivity extends BaseActivity implements View.OnClickListener, PhoneAccountApi.BindCallback ,PhoneAccountApi.SmsCallback{
    /**
     * Intent extra keys shared by start and onCreate.
     */
    public static String userIconExtra = "usericon";
    public static String usernameExtra = "username";
    public static String phoneNumExtra = "phonenum";
    public String userIcon;
    public String userName;
    public String phoneNum;
    private ImageView backButton;
    private EditTextWithDel phoneInput;
    private TextView nextButton;
    /**
     * True only while the field holds 13 characters (11 digits plus two spaces); onClick ignores
     * Next otherwise.
     */
    public boolean canSubmit;
    private GradientDrawable nextBackground;
    private PhoneAccountApi phoneAccountApi;
    private LoadingDialog loadingDialog;
    private MessageDialog tipDialog;
    /**
     * Gradient end colors for Next; the disabled pair repeats one color so the button looks flat.
     */
    private int[] enabledColors = {Color.parseColor("#ff6600"), Color.parseColor("#f55a45")};
    private int[] disabledColors = {Color.parseColor("#ffc7c0"), Color.parseColor("#ffc7c0")};
    /**
     * Separate from loadingDialog so the token check can close its spinner while the bind request
     * shows its own; onBindResult dismisses it.
     */
    private LoadingDialog bindDialog;
    /**
     * Obtained fresh in initAuth and released in onDestroy.
     */
    private AlicomAuthHelper authHelper;
    private TokenResultListener tokenListener;
    /**
     * Filled by the permission callback; read once, at the end of initAuth, to prefill the SIM
     * number.
     */
    private InitResult initResult;
    private TextView phoneErrorTip;

    /**
     * With newTask the intent goes through PushHelper.openInNewTask; otherwise the context starts
     * it directly.
     */
    public static void start(Context context,String icon ,String name ,String phone,boolean newTask){
        Intent intent = new Intent(context,ThirdBindPhoneActivity.class);
        intent.putExtra(userIconExtra,icon);
        intent.putExtra(usernameExtra,name);
        intent.putExtra(phoneNumExtra,phone);
        if (newTask){
            PushHelper.openInNewTask(context,intent);
        }else{
            context.startActivity(intent);

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_bind_phone);
        userIcon = getIntent().getStringExtra(userIconExtra);
        userName = getIntent().getStringExtra(usernameExtra);
        phoneNum = getIntent().getStringExtra(phoneNumExtra);
        // Listeners are attached before any view can trigger a request, and the EventBus
        // registration here pairs with the unregister in onDestroy.
        phoneAccountApi = new PhoneAccountApi();
        phoneAccountApi.setSmsCallback(this);
        phoneAccountApi.setBindCallback(this);
        phoneAccountApi.setSmsCallback(this);
        EventBus.getDefault().register(this);
        // initViews must run before initAuth, which writes the SIM number into phoneInput and
        // recolors nextBackground.
        initViews();
        //云闪验，一键快速登录 调用init
        initAuth();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the SDK instance obtained in initAuth.
        if (authHelper != null) {
            authHelper.onDestroy();
        }
    }

    /**
     * super is not called, so Back never closes the screen directly; only "give_up" in the dialog
     * finishes it.
     */
    @Override
    public void onBackPressed() {
        showGiveUpDialog();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        phoneInput = (EditTextWithDel) findViewById(R.id.first_edit);

        nextButton = (TextView) findViewById(R.id.tv_next);
        // Starts as a flat disabled color; the text watcher and the SIM prefill swap in the color
        // arrays via setColors.
        nextBackground = new GradientDrawable();
        nextBackground.setCornerRadius(AppUtil.dp2px(22f));
        nextBackground.setColor(Color.parseColor("#ffc7c0"));
        nextBackground.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        nextButton.setBackground(nextBackground);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        phoneErrorTip = (TextView) findViewById(R.id.tv_phone_error_tip);


        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Calling setText here fires this watcher again; the nested pass sees 3-4-4 text,
            // skips setText and stops. Typing "1381" fails isFormatted (index 3 is '1') and
            // becomes "138 1".
            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                phoneInput.setDrawable(phoneInput.length());
                if (!PhoneFormatter.isFormatted(phone)) {
                    phone = PhoneFormatter.formatPhone(phone);
                    phoneInput.setText(phone);
                }
                // Keeps the cursor at the end after a reformat; a failure here is only logged.
                try {
                    phoneInput.setSelection(phone.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 13 is the full 3-4-4 form, e.g. "138 1234 5678"; every other length disables
                // Next.
                if (s.length() == 13) {
                    canSubmit = true;
                    nextBackground.setColors(enabledColors);
                    nextButton.setBackground(nextBackground);
                } else {
                    canSubmit = false;
                    nextBackground.setColors(disabledColors);
                    nextButton.setBackground(nextBackground);
                }

            }
        });
    }

    /**
     * Builds the SDK token listener, replaces any leftover SDK instance with a fresh one,
     * initializes it after a phone permission request, and prefills the field from the SIM number
     * when the init result has one.
     */
    private void initAuth() {
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String token) {
                // All work, including dialog changes and the server request, is posted to the UI
                // thread.
                ThirdBindPhoneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK token is parsed as JSON into a VaildRequest, whose mobile is
                        // then overwritten with the spaceless typed number before the server
                        // check.
                        VaildRequest vaildRequest = com.alibaba.fastjson.JSON.parseObject(token, VaildRequest.class);
                        vaildRequest.setMobile(getPhone());
                        DisposableObserver<AliyunVerifyResultEntity> observer = RetrofitManager.getInstance().getPlainApi()
                                .verifyAliyunToken(vaildRequest)
                                .compose(new BaseResponseTransformer<AliyunVerifyResultEntity>())
                                .subscribeWith(new DisposableObserver<AliyunVerifyResultEntity>() {
                                    @Override
                                    public void onNext(AliyunVerifyResultEntity aliyunVerifyResultEntity) {
                                        handleVerifyResult(aliyunVerifyResultEntity);
                                    }

                                    public void handleVerifyResult(AliyunVerifyResultEntity verifyResult) {
                                        AppUtil.safeDismiss(loadingDialog);
                                        // Binding requires result "PASS" and a non-null token; any
                                        // other reply, like a network error, takes the SMS code
                                        // fallback.
                                        if (verifyResult != null && verifyResult.result != null && verifyResult.result.equals("PASS")
                                                && verifyResult.token != null){

                                            // bindDialog stays up until onBindResult; the verified
                                            // token is passed as bindAccount's head argument, with
                                            // the typed number as username.
                                            bindDialog = AppUtil.showProgressDialog(ThirdBindPhoneActivity.this, "正在绑定中");
                                            //账号绑定
                                            phoneAccountApi.bindAccount(getPhone(),"phone",null,verifyResult.token,"verifycode",false,false);
                                        }else {
                                            //走后台逻辑，提示是否需要输入验证码后绑定
                                            AppUtil.safeDismiss(loadingDialog);
                                            // Fallback: an SMS code request whose reply reaches
                                            // onCodeSent or, for a number of the wrong length,
                                            // onPhoneInvalid.
                                            phoneAccountApi.sendVerifyCode(getPhone(),"binding_v3");

                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        //走后台逻辑，提示是否需要输入验证码后绑定
                                        AppUtil.safeDismiss(loadingDialog);
                                        phoneAccountApi.sendVerifyCode(getPhone(),"binding_v3");
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                        // Tracked in the inherited disposables collection, as is the config
                        // request from onClick.
                        disposables.add(observer);
                    }
                });
            }

            // Any SDK failure takes the same SMS fallback as a failed server check.
            @Override
            public void onTokenFailed(String errorMsg) {
                ThirdBindPhoneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //走后台逻辑，提示是否需要输入验证码后绑定
                        AppUtil.safeDismiss(loadingDialog);
                        phoneAccountApi.sendVerifyCode(getPhone(),"binding_v3");
                    }
                });
            }
        };
        //优先销毁可能残留的实例。
        AlicomAuthHelper.getInstance(this,tokenListener).onDestroy();

        // Fresh helper bound to tokenListener; the outcome of its getAuthToken arrives there.
        authHelper = AlicomAuthHelper.getInstance(this,tokenListener);

        // init runs in both callbacks, so a denial does not skip SDK setup.
        PermissionUtils.permission(new String[]{"android.permission-group.PHONE"}).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                initResult = authHelper.init();
            }

            @Override
            public void onDenied() {
                initResult = authHelper.init();
            }
        }).request();

        // initResult is non-null here only if a permission callback has already run. The SIM
        // number is split 3-4-rest, e.g. "13812345678" gives "138 1234 5678", which needs at least
        // 7 characters; setText also fires the text watcher, and the checks below repeat its work.
        if (initResult != null && TextUtils.isEmpty(initResult.getSimPhoneNumber()) == false){
            String simPhoneNum = initResult.getSimPhoneNumber();
            String sPhone = simPhoneNum.substring(0,3) + " " + simPhoneNum.substring(3,7) + " "+ simPhoneNum.substring(7,simPhoneNum.length());
            phoneInput.setText(sPhone);
            if (!PhoneFormatter.isFormatted(sPhone)) {
                sPhone = PhoneFormatter.formatPhone(sPhone);
                phoneInput.setText(sPhone);
            }
            phoneInput.setSelection(sPhone.length());
            // Same Next gating as the watcher: 13 characters enables submission.
            if (sPhone.length() == 13) {
                canSubmit = true;
                nextBackground.setColors(enabledColors);
                nextButton.setBackground(nextBackground);
            } else {
                canSubmit = false;
                nextBackground.setColors(disabledColors);
                nextButton.setBackground(nextBackground);
            }
        }
    }

    /**
     * Closes on any BindSuccessEvent delivered on the main thread, including the one this screen
     * posts from onBindResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindPhoneSuccessEvent(final BindSuccessEvent event) {
        finish();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back icon records a stat and then goes through onBackPressed, so it also shows the
        // give-up dialog.
        if (id == R.id.iv_back) {
            StatSender.reportEventId(10044);
            onBackPressed();
        } else if (id == R.id.tv_next) {
            // Next does nothing until canSubmit; the loadingDialog opened here stays up through
            // the SDK token step and is closed by whichever branch ends the attempt.
            if (canSubmit) {
                StatSender.reportEventId(10045);

                loadingDialog = AppUtil.showProgressDialog(this,"请求中");
                //闪验一键登录,获取authToken
                AliyunInitPostEntity params = new AliyunInitPostEntity();
                // The spaceless number, the OS name and the SDK version form the init request.
                params.mobile = getPhone();
                params.osType = "android";
                params.sdkVersion = authHelper.getVersion();

                Disposable disposable = RetrofitManager.getInstance()
                        .getPlainApi().initAliyunAuth(params)
                        .compose(new BaseResponseTransformer<VendorConfigEntity>())
                        .subscribeWith(new DisposableObserver<VendorConfigEntity>() {
                            @Override
                            public void onNext(VendorConfigEntity configEntity) {
                                handleVendorConfig(configEntity);
                            }

                            // A null config goes straight to the SMS fallback; otherwise each DTO
                            // is copied field by field into an SDK VendorConfig, and the outcome
                            // of getAuthToken arrives later in tokenListener.
                            public void handleVendorConfig(VendorConfigEntity configEntity){
                                if (configEntity == null){
                                    AppUtil.safeDismiss(loadingDialog);
                                    //走后台逻辑，提示是否需要输入验证码后绑定
                                    phoneAccountApi.sendVerifyCode(getPhone(),"binding_v3");
                                    return;
                                }
                                List<VendorConfig> vendorConfigs = new ArrayList<VendorConfig>();
                                for (int i = 0; i < configEntity.VendorConfigDTOs.VendorConfigDTO.size(); i++) {
                                    VendorConfigEntity.VendorConfigDTOsBean.VendorConfigDTOBean configDTO = configEntity.VendorConfigDTOs.VendorConfigDTO.get(i);
                                    VendorConfig vendorConfig = new VendorConfig();
                                    vendorConfig.setKeyParam(configDTO.KeyParam);
                                    vendorConfig.setVendorAccessId(configDTO.VendorAccessId);
                                    vendorConfig.setVendorAccessSecret(configDTO.VendorAccessSecret);
                                    vendorConfig.setVendorKey(configDTO.VendorKey);
                                    vendorConfigs.add(vendorConfig);
                                }

                                authHelper.getAuthToken(vendorConfigs);
                            }

                            // A failed config request skips the SDK entirely and takes the SMS
                            // fallback.
                            @Override
                            public void onError(Throwable e) {
                                AppUtil.safeDismiss(loadingDialog);
                                //走后台逻辑，提示是否需要输入验证码后绑定
                                phoneAccountApi.sendVerifyCode(getPhone(),"binding_v3");
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                disposables.add(disposable);

            }
        }
    }


    /**
     * Three rows: a tip with no action, "give_up" which records a stat and finishes, and "contine"
     * which only records a stat.
     */
    private void showGiveUpDialog() {
        List<PopStringItem> listString = new ArrayList<>();
        listString.add(new PopStringItem("tip", "放弃手机验证，将无法完成示例App注册", Color.parseColor("#FF8C31")));
        listString.add(new PopStringItem("give_up", "放弃验证", Color.parseColor("#333333")));
        listString.add(new PopStringItem("contine", "继续验证", Color.parseColor("#333333"),
                Typeface.BOLD));

        BottomPopDialog stringDialog = new BottomPopDialog(this);
        stringDialog.setItems(listString);
        stringDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "give_up":
                        StatSender.reportEventId(10046);
                        finish();
                        break;
                    case "contine":
                        StatSender.reportEventId(10047);
                        break;
                }
            }
        });
        stringDialog.show();

    }

    /**
     * Strips the 3-4-4 spaces so "138 1234 5678" yields the 11 characters isPhoneValid requires.
     */
    private String getPhone() {
        return phoneInput.getEditableText().toString().replace(" ", "");
    }

    /**
     * Reached when sendVerifyCode rejects the number; shows the inline error instead of a dialog.
     */
    @Override
    public void onPhoneInvalid() {
        AppUtil.safeDismiss(loadingDialog);
        phoneErrorTip.setVisibility(View.VISIBLE);
    }

    /**
     * A reply of "401001" leads to the already-registered dialog; any other non-empty reply opens
     * VerifyCodeActivity for binding, and an empty or null reply shows a retry toast.
     */
    @Override
    public void onCodeSent(String response) {
        AppUtil.safeDismiss(loadingDialog);
        if (EmptyCheckUtil.hasText(response)) {
            if (response.equals("401001")) {
                showAlreadyRegistered();
            } else {
                VerifyCodeActivity.start(this, getPhone(),
                        false,true, false, null, false);
            }
        } else {
            ToastUtil.showToast(this, "获取验证码失败，请检查重试！");
        }
    }

    /**
     * Any earlier tip dialog is closed first. Confirming logs out locally, asks SocketService to
     * send a logout packet, broadcasts LoginEvent("logout"), then opens VerifyCodeActivity with a
     * different flag set and finishes; cancelling only closes the dialog.
     */
    public void showAlreadyRegistered() {
        AppUtil.safeDismiss(tipDialog);
        tipDialog = new MessageDialog(this);
        tipDialog.setTitleText(MyApplication.getResString(R.string.tip));
        tipDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        tipDialog.setRightText("立即登录");
        tipDialog.setContentText("此手机号已被注册，是否立即登录？");
        tipDialog.setCancelable(false);
        tipDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                AppUtil.safeDismiss(tipDialog);
                ServerApi.logout();
                Intent serviceIntent = new Intent(ThirdBindPhoneActivity.this, SocketService.class);
                serviceIntent.putExtra("msg", MessagePacket.buildRequest("logout", null));
                startService(serviceIntent);

                EventBus.getDefault().post(new LoginEvent("logout"));
                VerifyCodeActivity.start(ThirdBindPhoneActivity.this, getPhone(),
                        true,false,  false, null, true);
                finish();
            }

            @Override
            public void onNegative() {
                AppUtil.safeDismiss(tipDialog);
            }
        });
        tipDialog.show();
    }


    /**
     * Only 200 counts as success: it broadcasts BindSuccessEvent and finishes. Any other code just
     * closes the spinner, leaving the user on this screen to retry.
     */
    @Override
    public void onBindResult(int result) {
        AppUtil.safeDismiss(bindDialog);
        if (result == 200) {
            EventBus.getDefault().post(new BindSuccessEvent(""));
            finish();
        }
    }

    /**
     * Empty because this screen never calls verifyPhone.
     */
    @Override
    public void onCodeVerified(String response) {

    }
}
