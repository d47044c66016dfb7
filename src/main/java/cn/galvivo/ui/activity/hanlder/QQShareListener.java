/*
 * Share callback that only logs under the qq_share tag: the completed response as JSON text, the
 * error's detail, message and code, or a cancel.
 */
package cn.galvivo.ui.activity.hanlder;

import cn.galvivo.util.DebugLog;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQShareListener implements IUiListener {
    @Override
    public void onComplete(Object o) {
        try{
            // A result that is not a JSONObject throws here and is swallowed, so nothing is
            // logged.
            JSONObject jo = (JSONObject)o;
            DebugLog.debugTagged("qq_share",jo.toString());
        }catch (Exception e){
        }
    }

    @Override
    public void onError(UiError uiError) {
        DebugLog.debugTagged("qq_share", "error " + uiError.errorDetail + "__" + uiError.errorMessage + "__" + uiError.errorCode);
    }

    @Override
    public void onCancel() {
        DebugLog.debugTagged("qq_share", "cancel");
    }
}
