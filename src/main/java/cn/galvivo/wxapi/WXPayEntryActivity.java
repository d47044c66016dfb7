package cn.galvivo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.galvivo.cache.ProgressCache;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands the result of a payment started by PayPresenter.payWithWechat to this screen. The
 * result is left in ProgressCache.lastSelected (1 paid, 0 failed, -1 cancelled), which the paying
 * screen reads in onResume through PayPresenter.handlePendingPayResult.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // WeChat's codes: 0 paid, -2 cancelled by the user, anything else failed.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ProgressCache.lastSelected = 1;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                ProgressCache.lastSelected = -1;
            } else {
                ProgressCache.lastSelected = 0;
            }
        }
        finish();
    }
}
