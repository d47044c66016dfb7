/*
 * Turns a JSON response body into the declared result type of a Retrofit call. The whole body is
 * read as a string and parsed as a JSON object, and ApiClient.processUserCounters sees each parsed
 * response first. A declared BaseResponse<X> is deserialized whole by Gson. Other types take the
 * "data" field and become null, one object, or a list of objects, each built by its own
 * parse(JSONObject) method or by Gson. A state of 401 while logged in logs the user out, and JSON
 * or reflection failures are printed and give null.
 */
package cn.galvivo.net.retrofit;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.DebugLog;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Type type;
    private final Gson gson;
    private final Annotation[] annotations;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    GsonResponseBodyConverter(Type type, Gson gson, Annotation[] annotations) {
        this.type = type;
        this.gson = gson;
        this.annotations = annotations;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        return parseResponse(value);
    }

    public T parseResponse(ResponseBody responseBody) throws IOException {

        try {

            // string() reads and consumes the whole body, so the body cannot be read again after
            // this.
            String json = responseBody.string();
            if (AppConfig.isDebugMode) {
                DebugLog.debug(json);

            }
            // A top-level array or non-JSON text throws JSONException here, which ends in the
            // final return null.
            JSONObject response = new JSONObject(json);

            ApiClient.processUserCounters(response);


            // This early return skips the 401 check below, so a 401 in a BaseResponse reply does
            // not trigger the logout.
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                // 检查一下，是不是返回一个BaseResponse对象， 如果是, 调用 fromJsonResponse 直接返回json 反序列化结果.
                if (pt.getRawType().equals(BaseResponse.class))
                    return (T) JsonUtils.fromJsonResponse(json, pt);
            }

            // optInt gives 0 when state is missing or not numeric; a numeric string such as "401"
            // still counts as 401.
            int state = response.optInt("state");
            // A JSON null in data comes back as JSONObject.NULL, not null. Like a string or a
            // number, it matches no branch below and reaches the final return null.
            Object data = response.opt("data");


            // Parsing continues after the logout, toast and LoginEvent, so the caller still gets
            // the data part.
            if (state == 401 && ServerApi.isLoggedIn()) {
                ServerApi.logout();

                ToastUtils.showShort("登录失效，请重新登录!");
                EventBus.getDefault().post(new LoginEvent("logout"));
            }

            if (data == null) {
                return null;
            } else if (data instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) data;

                if (type instanceof Class<?>) {
                    Class<?> clz = (Class<?>) type;

                    // getInterfaces lists only the interfaces the class declares itself. parse is
                    // used only when the class directly implements an interface with
                    // ParseInterface's simple name; one inherited from a superclass leads to Gson
                    // instead.
                    final Class<?>[] interfaces = clz.getInterfaces();

                    for (Class<?> clazz : interfaces) {

                        if (clazz.getSimpleName().equals(ParseInterface.class.getSimpleName())) {
                            //如果 是 ParseInterface 对象类型
                            Method method = clz.getMethod("parse", JSONObject.class);
                            // The class needs a public no-argument constructor and a public
                            // parse(JSONObject); without them a reflection exception is caught and
                            // the result is null.
                            return (T) method.invoke(clz.newInstance(), jsonObject);
                        }
                    }
                    return JsonUtils.fromJsonObject(jsonObject, (Class<T>) type);

                } else {
                    // Reached when data is an object but the declared type is generic, for example
                    // List<Foo> against {"id":1}.
                    throw new ParseException("Call<T> 里面传入的泛型不是Class!");
                }
            } else if (data instanceof JSONArray) {
                if (type instanceof ParameterizedType) {
                    JSONArray arr = (JSONArray) data;
                    ParameterizedType paramType = (ParameterizedType) type;
                    Type[] parameterizedTypes = paramType.getActualTypeArguments();

                    // Example: type List<Foo> with data [{"id":1},{"id":2}] gives an ArrayList of
                    // two Foo objects.
                    if (paramType.getRawType().equals(List.class)) {
                        if (parameterizedTypes != null) {

                            Type elementType = parameterizedTypes[0];
                            if (elementType instanceof Class<?>) {
                                List<Object> result = new ArrayList<>();


                                for (int i = 0; i < arr.length(); i++) {
                                    // Every element must be an object; a number or string here
                                    // throws JSONException, and the whole result becomes null.
                                    JSONObject itemJson = arr.getJSONObject(i);
                                    //检查对象是不是 实现 了 ParseInterface
                                    boolean parsed = false;
                                    Class<?> clz = (Class<?>) elementType;
                                    Class<?>[] interfaces = clz.getInterfaces();
                                    if (interfaces != null) {
                                        for (Class<?> clazz : interfaces) {

                                            if (clazz.getSimpleName().equals(ParseInterface.class.getSimpleName())) {
                                                parsed = true;
                                                Method method = clz.getMethod("parse", JSONObject.class);
                                                Object item = method.invoke(clz.newInstance(), itemJson);
                                                result.add(item);
                                                break;
                                            }
                                        }
                                    }
                                    if (!parsed) {
                                        Object item = JsonUtils.fromJsonObject(itemJson, (Class<?>) elementType);
                                        result.add(item);
                                    }
                                }

                                return (T) result;

                            } else {
                                throw new ParseException("List内部传入的泛型不是Class !");
                            }
                        } else {
                            throw new ParseException("List内部必须嵌套实体类 !");
                        }
                    } else {
                        throw new ParseException("Call<T> 里面传入的类型不是List!");
                    }
                } else {
                    throw new ParseException("Call<T> 里面传入的类型不是List!");
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }
}
