/*
 * Static Gson helpers that convert between JSON text, org.json objects and Java types; each call
 * creates a fresh default Gson.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.bean.BaseResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Goes through Gson text. For a null map Gson writes "null", which JSONObject rejects, so the
     * result is null.
     */
    public static JSONObject toJsonObject(Map map){
        Gson gson = new Gson();
        String json = gson.toJson(map);
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T fromJsonObject(JSONObject obj, Class<T> classOfT) {
        return fromJson(obj.toString(), classOfT);
    }


    public static <T> T fromJson(String json, Class<T> classOfT) {
        Gson gson = new Gson();
        return gson.fromJson(json, classOfT);
    }


    /**
     * The given type's arguments are kept, but its raw type becomes BaseResponse. So List<Foo> is
     * read as BaseResponse<Foo>, and BaseResponse<Foo> stays as it is.
     */
    public static <T> BaseResponse<T> fromJsonResponse(String json, ParameterizedType type) {
        Gson gson = new Gson();
        return gson.fromJson(json, wrapBaseResponseType(type));
    }


    /**
     * The elements are built as classOfT, e.g. a JSON number in a list of String comes back as its
     * text.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> classOfT) {
        Gson gson = new Gson();
        // Building ArrayList<classOfT> tells Gson the element type; a plain List type would give
        // maps instead of classOfT objects.
        java.lang.reflect.Type listType = TypeToken.getParameterized(ArrayList.class, classOfT).getType();
        return gson.fromJson(json, listType);
    }


    public static String toJsonList(List list) {
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    /**
     * A null object gives the text "null".
     */
    public static String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    // 以 BaseResponse 作为原始类型，保留传入类型的泛型参数
    private static ParameterizedType wrapBaseResponseType(final ParameterizedType type) {
        return new ParameterizedType() {
            @Override
            public java.lang.reflect.Type[] getActualTypeArguments() {
                return type.getActualTypeArguments();
            }

            @Override
            public java.lang.reflect.Type getRawType() {
                return BaseResponse.class;
            }

            @Override
            public java.lang.reflect.Type getOwnerType() {
                // No owner type, as for a top-level class.
                return null;
            }
        };
    }

}
