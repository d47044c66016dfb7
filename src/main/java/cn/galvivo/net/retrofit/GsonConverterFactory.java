/*
 * Retrofit converter factory that shares one Gson. Response bodies of any declared type go to
 * GsonResponseBodyConverter, which also receives the method annotations. Request bodies are
 * written by the Gson TypeAdapter for the parameter's type.
 */
package cn.galvivo.net.retrofit;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 自定义的 {@link Converter.Factory }，用来解析服务端返回的 JSON 数据。
 */

public class GsonConverterFactory extends Converter.Factory {

    private Gson gson;

    /**
     * Uses a default Gson, so no custom adapters or naming policies apply.
     */
    public static GsonConverterFactory create() {
        return new GsonConverterFactory(new Gson());
    }

    private GsonConverterFactory(Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new GsonResponseBodyConverter<>(type, gson, annotations);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The adapter is looked up once, when Retrofit asks for this converter, and is then reused
        // for every value it converts.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
