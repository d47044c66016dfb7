/*
 * Native module that JavaScript reaches under the name RNBridgeModule. JavaScript calls it to
 * fetch a JSON description of the signed-in user, the device and the servers, and to open native
 * pages from a JSON description. Java code calls sendEvent to push string events back to
 * JavaScript. The React context given to the constructor is kept in a static field, so sendEvent
 * works only after an instance has been built and uses the context of the latest one.
 */
package cn.galvivo.react_native;

import android.app.Activity;
import android.os.Build;

import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppInfoUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RNBridgeModule extends ReactContextBaseJavaModule {

    private static final String SEND_EVENT_NAME = "functionInJs";

    /**
     * Shared by the static sendEvent and by openNativePage; each new instance overwrites it.
     */
    private static ReactApplicationContext mContext;

    public RNBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }



    @ReactMethod
    public boolean showMoreBtn(boolean show, int projectId) {
        return false;
    }

    @ReactMethod
    public static void getInfo(Callback callback) {
        // Answers through the callback with null as the first argument and the JSON text as the
        // second. The id and atk keys are added only when ApiClient reports a current user. A
        // JSONException while filling the object still sends the keys already put.
        JSONObject user_info = new JSONObject();
        User user = ApiClient.getCurrentUser();
        try {
            if (user!=null) {
                user_info.put("id", user.getIdInServer().toString());
                user_info.put("atk", user.getAtk());
            }
            user_info.put("udid", AppConfig.userImageDir);
            user_info.put("device_type", Build.MANUFACTURER);
            user_info.put("os_type", "Android");
            user_info.put("os_version", Build.VERSION.RELEASE);
            user_info.put("app_version", AppInfoUtil.getVersionName());
            user_info.put("channel", "");
            user_info.put("colorv_server", ApiConfig.colorvServer);
            user_info.put("colorv_stats_server", Settings.getInstance().getStatsDomain());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.invoke(null, user_info.toString());
    }

    @ReactMethod
    public boolean openNativePage(String pageJson, Callback callback) throws JSONException {
        // Returns false without acting when CollectionUtil.isNotEmpty rejects pageJson; text that
        // is not a JSON object makes the JSONObject constructor throw JSONException out of the
        // method.
        if (CollectionUtil.isNotEmpty(pageJson)) {
            JSONObject jsonObject = new JSONObject(pageJson);
            // With no current activity, the jump uses the application context instead.
            Activity activity = mContext.getCurrentActivity();
            if (activity!=null) {
                UnifyJumpHandler.INS.jump(activity, jsonObject, false);
            } else {
                UnifyJumpHandler.INS.jump(this.mContext.getApplicationContext(), jsonObject, false);
            }
            return true;
        } else {
            return false;
        }
    }

    public static void sendEvent(String data){
        // Emits through RCTDeviceEventEmitter under the event name functionInJs, which JavaScript
        // listeners subscribe to. The payload is the raw string, which RNEventSender fills with
        // JSON.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(SEND_EVENT_NAME, data);
    }


    @ReactMethod
    public void functionInJs(final int index, final int count, final Promise promise) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("test","ssss");

        promise.resolve(writableMap);
    }

    @Override
    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module in NativeModules.
        return "RNBridgeModule";
    }

}
