/*
 * Shows whether the current account has a phone number and a WeChat account bound, and lets the
 * user bind or change either. loadBindStatus disables the three rows and fetches a BindStatus off
 * the main thread. showBindStatus then re-enables the rows and sets the texts and flags. The load
 * runs in onCreate and in each onResume, so returning from a bind screen refreshes the page. Row
 * clicks branch on those flags; WeChat binding needs a bound phone, and only the three-argument
 * onResultDetail callback acts on its result.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.net.ServerApi;
import cn.galvivo.server.handler.film.WeChatLoginHelper;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener, ResultListener {


    private RelativeLayout phoneLayout,wechatLayout,changePasswordLayout;
    private TextView phoneNumText,phoneUnbindText,wechatBindText,wechatUnbindText;
    private boolean isPhoneBound = false;
    private boolean isWechatBound = false;
    /**
     * Chooses between the modify and reset password screens; it is set only from a non-null
     * BindStatus.
     */
    private boolean hasPassword;
    /**
     * Carried from bindWechat to onResultDetail, where it is passed to bindThirdParty and to
     * VerifyPhoneNumActivity.
     */
    private boolean isChangeWechat = false;
    private MessageDialog tipDialog;
    private LoadingDialog progressDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        initViews();
        loadBindStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();

        loadBindStatus();
    }

    private void initViews() {
        phoneLayout = (RelativeLayout)findViewById(R.id.rl_phone_status);
        wechatLayout = (RelativeLayout)findViewById(R.id.rl_wechat_status);
        changePasswordLayout = (RelativeLayout)findViewById(R.id.rl_change_password);
        phoneNumText = (TextView)findViewById(R.id.tv_phone_num);
        phoneUnbindText = (TextView)findViewById(R.id.tv_phone_unbind);
        wechatBindText = (TextView)findViewById(R.id.tv_wechat_bind);
        wechatUnbindText = (TextView)findViewById(R.id.tv_wechat_unbind);

        phoneLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);

    }

    private void loadBindStatus() {
        // Rows stay disabled while the load runs, so clicks cannot act on stale flags; only a
        // non-null status re-enables them.
        phoneLayout.setEnabled(false);
        wechatLayout.setEnabled(false);
        changePasswordLayout.setEnabled(false);

        AsyncTask<Void, Void, BindStatus> task = new AsyncTask<Void, Void, BindStatus>() {
            @Override
            protected BindStatus doInBackground(Void... params) {
                return ServerApi.getBindStatus();
            }

            @Override
            protected void onPostExecute(BindStatus bindStatus) {
                super.onPostExecute(bindStatus);

                showBindStatus(bindStatus);
            }
        };
        task.execute();
    }

    private void showBindStatus(BindStatus bindStatus) {
        // A null status, meaning no answer from the server, closes the screen.
        if (bindStatus == null){
            isPhoneBound = false;
            isWechatBound = false;
            finish();
            return;
        }
        hasPassword = bindStatus.hasPassword;
        phoneLayout.setEnabled(true);
        wechatLayout.setEnabled(true);
        changePasswordLayout.setEnabled(true);
        // The phone counts as bound when the number has text. Both branches hide the
        // change-password row once a status arrives.
        if (EmptyCheckUtil.hasText(bindStatus.phoneNumber)){
            isPhoneBound = true;
            phoneNumText.setVisibility(View.VISIBLE);
            phoneUnbindText.setVisibility(View.GONE);
            phoneNumText.setText(bindStatus.phoneNumber);
            changePasswordLayout.setVisibility(View.GONE);
        }else{
            isPhoneBound = false;
            phoneNumText.setVisibility(View.GONE);
            phoneUnbindText.setVisibility(View.VISIBLE);
            changePasswordLayout.setVisibility(View.GONE);
        }
        // WeChat counts as bound when the open id is non-empty.
        if(!TextUtils.isEmpty(bindStatus.wechatOpenId)){
            isWechatBound = true;
            wechatBindText.setVisibility(View.VISIBLE);
            wechatUnbindText.setVisibility(View.GONE);
        }else{
            isWechatBound = false;
            wechatBindText.setVisibility(View.GONE);
            wechatUnbindText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Unbound items start a binding; bound ones open the change menu.
        switch (v.getId()) {
            case R.id.rl_phone_status:
                if (!isPhoneBound){
                    bindPhone();
                }else{
                    showChangeMenu(true);
                }
                break;
            case R.id.rl_wechat_status:
                if(!isWechatBound){
                    bindWechat(false);
                }else{
                    showChangeMenu(false);
                }
                break;
            case R.id.rl_change_password:
                if (hasPassword){
                    modifyPassword();
                }else{
                    resetPassword();
                }
                break;
        }
    }

    private void modifyPassword() {
        ModifyPassWordActivity.start(this);
    }

    private void resetPassword() {
        VerifyPhoneNumActivity.start(this, null, null, "resetpassword", true, false);
    }

    private void bindPhone(){
        // Reports the click as an analytics event, passing the enum's size and this value's
        // ordinal.
        ColorvEvent.report(101900, ColorvEvent.EVENT_BIND_PHONE.values().length, ColorvEvent.EVENT_BIND_PHONE.click_bind_phone.ordinal());
        // The "account_security" source tag is the same string sent with bindThirdParty.
        BindPhoneActivity.start(this, "account_security", false);
    }

    private void bindWechat(final boolean isChange){
        // Without a bound phone, the user is asked to bind one first. Otherwise the WeChat login
        // starts, and its progress dialog is dismissed after 5000 ms regardless of the outcome.
        if(isPhoneBound){
            this.isChangeWechat = isChange;
            progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.jump_to_wx));
            ColorvEvent.report(102000, ColorvEvent.EVENT_BIND_WX.values().length, ColorvEvent.EVENT_BIND_WX.click_bind_wx.ordinal());
            WeChatLoginHelper.getInstance().login(AccountSecurityActivity.this, this);
            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(progressDialog);
                }
            },5000);
        }else{
            showBindPhoneDialog(MyApplication.getResString(R.string.bind_phone_tip));
        }
    }

    @Override
    public void onResult(String openId, String atk) {

    }

    @Override
    public void onResultFull(String openId, String atk, String unionid, String location) {

    }

    @Override
    public void onResultDetail(String openId, final String atk, final String unionid) {
        // Sends the WeChat token and unionid to the server off the main thread. 200 reloads the
        // status; 401001 opens phone verification with the same token and unionid. A null or other
        // state only dismisses the dialog.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return ServerApi.bindThirdParty(atk, "weixin", unionid, null, "account_security", isChangeWechat, false);
            }

            @Override
            protected void onPostExecute(Integer state) {
                super.onPostExecute(state);
                AppUtil.safeDismiss(progressDialog);

                // Null is checked first, so comparing the Integer to 200 cannot throw while
                // unboxing.
                if (state != null) {
                    if (state == 200) {
                        ColorvEvent.report(102000, ColorvEvent.EVENT_BIND_WX.values().length, ColorvEvent.EVENT_BIND_WX.bind_success.ordinal());
                        loadBindStatus();
                    }else if(state == 401001){
                        VerifyPhoneNumActivity.start(AccountSecurityActivity.this, atk, unionid, "", false, isChangeWechat);
                    }
                }



            }
        };
        task.execute();

    }

    /**
     * Any earlier tip dialog is dismissed
     * first, and this one cannot be cancelled by tapping outside it.
     */
    public void showBindPhoneDialog(String tip) {

        AppUtil.safeDismiss(tipDialog);
        tipDialog = new MessageDialog(this);

        tipDialog.setTitleText(MyApplication.getResString(R.string.hint));

        tipDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        tipDialog.setRightText(MyApplication.getResString(R.string.unbinded));
        tipDialog.setContentText(tip);
        tipDialog.setCancelable(false);
        // Confirming goes straight to bindPhone; cancelling only closes the dialog.
        tipDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                bindPhone();
            }

            @Override
            public void onNegative() {

            }
        });
        tipDialog.show();
    }

    private void showChangeMenu(boolean isPhone){
        // The menu holds one change item, for the phone or for WeChat, plus a cancel item; their
        // ids are matched in the listener below.
        List<PopStringItem> items = new ArrayList<>();
        BottomPopDialog dialog = new BottomPopDialog(this);
        if (isPhone){
            items.add(new PopStringItem("chang_phone_num", MyApplication.getResString(R.string.change_phone_num)));
        }else{
            items.add(new PopStringItem("chang_wechat_num", MyApplication.getResString(R.string.change_wechat_num)));
        }
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem selected) {
                // These cases must match the ids added above; "cancel" does nothing beyond closing
                // the menu.
                switch (selected.getId()){
                    case "chang_phone_num":
                        changePhone();
                        break;
                    case "chang_wechat_num":
                        changeWechat();
                        break;
                    case "cancel":
                        break;

                }
            }
        });
        dialog.show();
    }

    private void changePhone(){
        // Changing the phone goes through phone verification with purpose "phone", not through
        // BindPhoneActivity.
        VerifyPhoneNumActivity.start(this, null, null, "phone", true, false);
    }

    private void changeWechat(){
        // Reuses bindWechat with isChange true, so it still requires a bound phone.
        bindWechat(true);
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onFinish(String s) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public static void start(final Context context, boolean introduceOriginStack) {
        // A null context is ignored. With introduceOriginStack true, the intent is opened in a new
        // task through PushHelper.
        if(context == null) return;
        Intent intent = new Intent(context, AccountSecurityActivity.class);
        if (introduceOriginStack){
            PushHelper.openInNewTask(context, intent);
        }else{
            context.startActivity(intent);
        }
    }

    /**
     * Holder for ServerApi.getBindStatus. An empty phoneNumber or wechatOpenId means that item is
     * unbound.
     */
    public static class BindStatus{

        public boolean hasPassword;
        public String phoneNumber;
        public String wechatOpenId;

    }

}
