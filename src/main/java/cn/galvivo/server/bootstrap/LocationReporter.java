/*
 * Gets one location fix from the Baidu location SDK and reports it to the server. report creates
 * the client, applies the options, registers this listener and starts it. The first callback stops
 * the client and clears the field, so later callbacks are ignored. Only results with the two
 * accepted type codes are sent, as JSON on a new thread.
 */
package cn.galvivo.server.bootstrap;

import cn.galvivo.application.MyApplication;
import cn.galvivo.net.ServerApi;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONObject;

public class LocationReporter implements BDLocationListener {
    private LocationClient locationClient;

    public void report() {
        // Each call replaces the field with a new client.
        locationClient = new LocationClient(MyApplication.getContext());
        configure();
        locationClient.registerLocationListener(this);
        locationClient.start();
    }

    private void configure() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
        // Fixes are requested every 1000 ms, but only the first one delivered is used.
        option.setScanSpan(1 * 1000);// 设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setOpenGps(true);// 打开GPS
        option.setLocationNotify(true); //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
        option.setIsNeedLocationPoiList(true); //可选，设置是否需要设置周边POI信息
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);//可选，设置是否收集Crash信息
        option.setEnableSimulateGps(false);//可选，设置是否需要过滤GPS仿真结果
        locationClient.setLocOption(option);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // A null client means a fix was already handled, which makes this callback one-shot.
        if (null != locationClient) {
            locationClient.stop();
            locationClient = null;
            final JSONObject json = new JSONObject();
            try {
                // Any other type code is dropped without a report.
                if (bdLocation.getLocType() == 61 ||
                        bdLocation.getLocType() == 161) {
                    json.put("lat", bdLocation.getLatitude());
                    json.put("lng", bdLocation.getLongitude());
                    json.put("country", bdLocation.getCountry());
                    json.put("province", bdLocation.getProvince());
                    json.put("city", bdLocation.getCity());
                    json.put("district", bdLocation.getDistrict());
                    // Posted on its own thread so the network call stays off the SDK's callback
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ServerApi.reportLocation(json);
                        }
                    }).start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
