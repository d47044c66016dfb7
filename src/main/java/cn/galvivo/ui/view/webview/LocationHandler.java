package cn.galvivo.ui.view.webview;

import cn.galvivo.application.MyApplication;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于Webview入参方法getLocation的处理: takes one location fix and answers its coordinates and
 * region names; a fix that is neither GPS nor network answers an error.
 */
public class LocationHandler extends BaseJsHandler {

    @Override
    public void handler(String data, final com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        final LocationClient client = new LocationClient(MyApplication.getContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            private boolean answered;

            @Override
            public void onReceiveLocation(BDLocation location) {
                if (answered) {
                    return;
                }
                answered = true;
                client.stop();
                if (location.getLocType() != BDLocation.TypeGpsLocation
                        && location.getLocType() != BDLocation.TypeNetWorkLocation) {
                    respondError(null, location.getLocType(), callback);
                    return;
                }
                JSONObject resp = new JSONObject();
                try {
                    resp.put("lat", location.getLatitude());
                    resp.put("lng", location.getLongitude());
                    resp.put("country", location.getCountry());
                    resp.put("province", location.getProvince());
                    resp.put("city", location.getCity());
                    resp.put("district", location.getDistrict());
                } catch (JSONException e) {
                    respondError(e.getLocalizedMessage(), callback);
                    return;
                }
                callback.onCallBack(resp.toString());
            }
        });
        client.start();
    }
}
