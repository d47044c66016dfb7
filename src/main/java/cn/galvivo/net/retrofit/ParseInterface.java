package cn.galvivo.net.retrofit;

import org.json.JSONObject;

/**
 * A response type that reads its own data object; GsonResponseBodyConverter calls parse on a new
 * instance instead of mapping the data with Gson.
 */
public interface ParseInterface<T> {
    T parse(JSONObject jsonObject);
}
