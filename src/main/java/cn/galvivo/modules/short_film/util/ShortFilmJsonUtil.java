/*
 * Provides the JSON helpers for short-film data: reading a file into one string, parsing it as a
 * Gson JsonObject or a renderer JsonValue, turning beans into JSON, and building Gson instances.
 * createGson, toJsonString and fromJsonCache register JsonValueAdapter so JsonValue fields can be
 * converted. createGsonExcludingConf and createGsonExcludingScenarios drop fields by name instead.
 * readFileToString is the base of both file readers, and its null result means the file could not
 * be opened or read.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.modules.short_film.adapter.JsonValueAdapter;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.renderer.library.json.JsonValue;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 微视频JSON和存档读写工具
 */
public class ShortFilmJsonUtil {

    /**
     * 将文件内容读取为字符串
     */
    public static String readFileToString(String filePath) {
        // A missing file is printed and becomes null, the same outcome as a read error later on.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inputStream == null) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Lines are appended without their line breaks, so the text comes back as a single
                // line.
                builder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Nulling the builder makes a partial read return null rather than truncated text.
            builder = null;
        } finally {
            // Closing the reader also closes the wrapped stream. The separate stream close only
            // matters when the reader close threw.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder == null ? null : builder.toString();
    }

    /**
     * 从文件读取JsonObject
     */
    public static JsonObject readJsonObjectFromFile(String filePath) {
        JsonParser parser = new JsonParser();
        String jsonStr = readFileToString(filePath);
        // Only a missing or unreadable file gives null. Malformed text makes parse throw, and a
        // top level that is not an object makes getAsJsonObject throw.
        return jsonStr != null ? parser.parse(jsonStr).getAsJsonObject() : null;
    }

    /**
     * 从文件读取JsonValue
     */
    public static JsonValue readJsonValueFromFile(String filePath) {
        String jsonStr = readFileToString(filePath);
        return jsonStr != null ? JsonValue.parse(jsonStr) : null;
    }

    /**
     * 解析可能为null的JSON字符串
     */
    public static JsonValue parseNullableJsonValue(String jsonStr) {
        // Works like parseJsonValue but passes null through instead of parsing it.
        return jsonStr != null ? JsonValue.parse(jsonStr) : null;
    }

    /**
     * 解析JSON字符串为JsonValue
     */
    public static JsonValue parseJsonValue(String jsonStr) {
        return JsonValue.parse(jsonStr);
    }

    /**
     * 将Object转为JSON字符串
     */
    public static String toJson(Object obj) {
        // A plain Gson without JsonValueAdapter, which toJsonValue uses for scene data.
        return new Gson().toJson(obj);
    }

    /**
     * 将ScenariosJSONBean转为JsonValue根节点
     */
    public static JsonValue toJsonValue(ScenariosJSONBean scenarioJson) {
        // init is called on the new node before any set. The data bean goes from bean to Gson text
        // to JsonValue, while type and json_conf are set as they are.
        JsonValue root = new JsonValue();
        root.init();
        root.set("data", parseJsonValue(toJson(scenarioJson.data)));
        root.set("type", scenarioJson.type);
        root.set("json_conf", scenarioJson.json_conf);
        return root;
    }

    /**
     * 将场景编辑JSON数据转换为JSON字符串
     */
    public static String toJsonString(ShortFilmJSONBean json) {
        // JsonValueAdapter lets Gson handle JsonValue fields such as json_conf, which
        // createGsonExcludingConf would leave out instead.
        Gson gson = new GsonBuilder().registerTypeAdapter(JsonValue.class, new JsonValueAdapter()).create();
        return gson.toJson(json);
    }

    /**
     * 反序列化JSON场景编辑数据
     *
     * @param json 缓存JSON字符串
     * @return 草稿缓存
     */
    public static ShortFilmCache fromJsonCache(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(JsonValue.class, new JsonValueAdapter()).create();
        // Draft text written by the excluding Gson has no json_conf or json_transition, so those
        // fields are not filled from the JSON.
        return gson.fromJson(json, ShortFilmCache.class);
    }

    /**
     * 创建标准Gson实例（含JsonValueAdapter）
     */
    public static Gson createGson() {
        return new GsonBuilder().registerTypeAdapter(JsonValue.class, new JsonValueAdapter()).create();
    }

    /**
     * 创建排除json_conf/json_transition字段的Gson实例
     */
    public static Gson createGsonExcludingConf() {
        // The prefix test also skips any field whose name merely starts with json_conf or
        // json_transition, in every class Gson visits.
        ExclusionStrategy strategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getName().startsWith("json_conf")
                        || f.getName().startsWith("json_transition");
            }

            @Override
            public boolean shouldSkipClass(Class<?> cls) {
                return false;
            }
        };
        return new GsonBuilder().setExclusionStrategies(strategy).create();
    }

    /**
     * 创建排除scenarios字段的Gson实例
     */
    public static Gson createGsonExcludingScenarios() {
        ExclusionStrategy strategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // An exact name match, so only fields called scenarios are dropped, in every
                // nested class.
                return f.getName().equals("scenarios");
            }

            @Override
            public boolean shouldSkipClass(Class<?> cls) {
                return false;
            }
        };
        return new GsonBuilder().setExclusionStrategies(strategy).create();
    }
}
