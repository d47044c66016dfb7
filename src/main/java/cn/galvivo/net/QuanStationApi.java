/*
 * Loads feed and hot-list pages, choosing the endpoint by ServerApi.isTestEnv() and sending paging
 * and filter parameters only when they are given. getQuan2Data and getStationHot first look for a
 * 30-minute DataCacheDao entry unless a forced load is requested. Otherwise they fall back to
 * requestQuick and save the fresh "data" object back into the cache. getQuanList and
 * getStationHotItems always go to the network. Every method returns a non-null result object even
 * when the request or parsing fails.
 */
package cn.galvivo.net;

import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.StationHot;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.main.model.bean.HotItem;
import cn.galvivo.modules.main.ui.fragment.Quan2Fragment;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.dao.DataCacheDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanStationApi extends ApiClient {
	public static Quan2Fragment.FeedResult getQuan2Data(
			final Integer length, final boolean isForceLoad, boolean hasFoodCoupon) {
		// The list is returned even on failure, so callers receive an empty feed rather than null.
		final List<QuanData> list = new ArrayList<QuanData>();
		Quan2Fragment.FeedResult result = new Quan2Fragment.FeedResult();
		
		String url;
		if(ServerApi.isTestEnv()) {
			url = ApiConfig.quanUrl;
		} else {
			url = ApiConfig.quanGuestUrl;
		}
		Map<String, String> paramsMap = new HashMap<>();
		if(length != null) {
			paramsMap.put("length", length.toString());
		}
		// The coupon filter is sent only as the flag value "1" and omitted when false.
		if(hasFoodCoupon) {
			paramsMap.put("food_coupon", "1");
		}
		JSONObject jsonObject = null;
		
		String res = null;
		if(!isForceLoad) {
			DataCacheDao dataCacheDao = DataCacheDao.getInstance();
			// 缓存30分钟内有效
			res = dataCacheDao.findByKey(url, 1800000L);
		}
		try {
			if(EmptyCheckUtil.hasText(res)){
				// On a cache hit only the feed list is parsed; sceneId, traceId, bannerUrl and
				// users keep the FeedResult defaults.
				jsonObject = new JSONObject(res);
			}else {
				JSONObject postObject = requestQuick(url, paramsMap);
				int state = postObject.getInt("state");
				if(state == 200){
					jsonObject = postObject.getJSONObject("data");
					String sceneId = JsonFieldUtils.getString(jsonObject, "dm_scene_id");
					String traceId = JsonFieldUtils.getString(jsonObject, "dm_trace_id");
					result.sceneId = sceneId;
					result.traceId = traceId;
					// Banner and user list are read only outside the test environment, matching
					// the guest URL chosen above.
					if(!ServerApi.isTestEnv()) {
						result.bannerUrl = JsonFieldUtils.getString(jsonObject, "banner_image_url");
						List<User> users = new ArrayList<>();
						ApiClient.parseUserListFromUsers(jsonObject, users);
						result.users = users;
					}
					// Only a state-200 reply is cached, so failed responses never overwrite a good
					// entry.
					DataCacheDao.getInstance().save(url, jsonObject.toString());
				}
			}
			parseFeedList(jsonObject, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		result.feeds = list;
		return result;
	}
	
	/**
	 * Fetches a further page after seq without consulting or writing the cache; on a non-200 state
	 * jsonObject stays null when handed to parseFeedList.
	 */
	public static List<QuanData> getQuanList(
			final String seq, final Integer length) {
		final List<QuanData> list = new ArrayList<QuanData>();
		
		String url;
		if(ServerApi.isTestEnv()) {
			url = ApiConfig.quanUrl;
		} else {
			url = ApiConfig.quanGuestUrl;
		}
		Map<String, String> paramsMap = new HashMap<>();
		if(seq != null) {
			paramsMap.put("seq", seq);
		}
		if(length != null) {
			paramsMap.put("length", length.toString());
		}
		JSONObject jsonObject = null;
		try {
			JSONObject postObject = requestQuick(url, paramsMap);
			int state = postObject.getInt("state");
			if(state == 200){
				jsonObject = postObject.getJSONObject("data");
			}
			parseFeedList(jsonObject, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * 获取热门Page
	 * @param length 请求条数
	 * @param isForceLoad 是否强制取数据
	 */
	public static StationHot getStationHot(
			final Integer length, final boolean isForceLoad, String categoryId, String type) {
		
		// Same cache-then-network flow as getQuan2Data, but the result is parsed into a StationHot
		// object.
		StationHot stationHot = new StationHot();
		
		String url = ApiConfig.stationHotUrl;
		Map<String, String> paramsMap = new HashMap<>();
		if(length != null) {
			paramsMap.put("length", length.toString());
		}
		if(categoryId != null) {
			paramsMap.put("category_id", categoryId);
		}
		if(EmptyCheckUtil.hasText(type)) {
			paramsMap.put("type", type);
		}
		JSONObject jsonObject = null;
		
		String res = null;
		if(!isForceLoad) {
			DataCacheDao dataCacheDao = DataCacheDao.getInstance();
			
			// categoryId and type are concatenated into the key, so a null becomes the text
			// "null"; for example url + null + "hot" gives url + "nullhot", which keeps each
			// category and type combination in its own entry.
			res = dataCacheDao.findByKey(url + categoryId + type, 1800000L);
		}
		try {
			if(EmptyCheckUtil.hasText(res)){
				jsonObject = new JSONObject(res);
			}else {
				JSONObject postObject = requestQuick(url, paramsMap);
				int state = postObject.getInt("state");
				if(state == 200){
					jsonObject = postObject.getJSONObject("data");
					String jsonText = jsonObject.toString();
					DataCacheDao.getInstance().save(url + categoryId + type, jsonText);
				}
			}
			stationHot.parse(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stationHot;
	}
	
	/**
	 * Fetches further hot items, optionally filtered by the search text q, and always queries the
	 * network. The StationHot is filled only on state 200, with hotItems from data.hot_items and
	 * q_text; otherwise it is returned unfilled.
	 */
	public static StationHot getStationHotItems(
			String seq, final Integer length, String categoryId, String q, String type) {
		
		StationHot stationHot = new StationHot();
		
		String url = ApiConfig.stationHotUrl;
		Map<String, String> paramsMap = new HashMap<>();
		if(seq != null) {
			paramsMap.put("seq", seq);
		}
		if(q != null) {
			paramsMap.put("q", q);
		}
		if(length != null) {
			paramsMap.put("length", length.toString());
		}
		if(categoryId != null) {
			paramsMap.put("category_id", categoryId);
		}
		if(EmptyCheckUtil.hasText(type)) {
			paramsMap.put("type", type);
		}
		try {
			JSONObject postObject = requestQuick(url, paramsMap);
			int state = postObject.getInt("state");
			if(state == 200){
				JSONObject jsonObject = postObject.getJSONObject("data");
				// A missing hot_items array throws JSONException, leaving both hotItems and q_text
				// unset.
				JSONArray hotItemsJson = jsonObject.getJSONArray("hot_items");
				List<HotItem> hotItems = new ArrayList<>();
				for(int i=0;i<hotItemsJson.length();i++) {
					JSONObject itemJson = hotItemsJson.getJSONObject(i);
					HotItem item = new HotItem();
					item.parse(itemJson);
					hotItems.add(item);
				}
				stationHot.hotItems = hotItems;
				stationHot.q_text = JsonFieldUtils.getString(jsonObject, "q_text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return stationHot;
	}
}
