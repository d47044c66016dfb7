/*
 * Turns each Baidu location fix into a string map for the imported ResultCallback. The map always
 * has an "error code" entry holding the location type, and GPS or network fixes also get an "addr"
 * entry of country, city and district joined by single spaces.
 */
package cn.galvivo.util.animation;

import cn.galvivo.util.Callbacks.ResultCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.HashMap;
import java.util.Map;

public class BaiduLocationListener implements BDLocationListener {

    private ResultCallback callback;

    public BaiduLocationListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

        Map<String, String> map = new HashMap<>();
        map.put("error code", String.valueOf(bdLocation.getLocType()));
        // Any other location type leaves "addr" out, so the callback may receive a map holding
        // only the code.
        if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
            map.put("addr", bdLocation.getCountry() + " " + bdLocation.getCity() + " " + bdLocation.getDistrict());
        } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
            map.put("addr", bdLocation.getCountry() + " " + bdLocation.getCity() + " " + bdLocation.getDistrict());
        }
        // The whole map is passed as one vararg value, so the receiver finds it at results[0].
        callback.onResult(map);
    }
}
