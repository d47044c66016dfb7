/*
 * Parses the "obs" array into QuanData entries through ApiClient.parseQuanData, limited to the
 * listed target types.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.QuanData;
import cn.galvivo.consts.TargetType;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.ParseInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className: UserDynamics
 */
public class UserDynamics implements ParseInterface<UserDynamics> {
    public List<QuanData> videos;

    @Override
    public UserDynamics parse(JSONObject json) {
        // A result object is always returned; when "obs" is absent its videos list stays null
        // rather than empty.
        UserDynamics result = new UserDynamics();
        QuanData dynamic;
        try {
            if (json.has("obs")) {
                result.videos = new ArrayList<>();
                JSONArray array = json.getJSONArray("obs");
                for (int i = 0; i < array.length(); i++) {
                    // Entries for which parseQuanData returns null are dropped; a new TargetType
                    // array is built for each entry and passed with a null second argument.
                    dynamic = ApiClient.parseQuanData(array.getJSONObject(i), null, new TargetType[]{TargetType.video, TargetType.album, TargetType.new_album, TargetType.shoot, TargetType.content});
                    if (dynamic != null) {
                        result.videos.add(dynamic);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the loop but keeps the entries already added.
            e.printStackTrace();
        }
        return result;
    }
}
