package cn.galvivo.renderer.library.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * A JSON value handed to the renderer. A new value is null until init() makes it an empty object;
 * setting a key makes a value that isn't an object into an empty one, and setting an index does
 * the same for arrays (so an init()ed value becomes an array). get() of a missing key or index
 * gives a value that isNull(), never Java null, and the value it returns is live: setting on it
 * changes this value.
 */
public class JsonValue extends NativeObject {

    private JsonElement element;

    private JsonValue parent;
    private String parentKey;
    private int parentIndex = -1;

    public JsonValue() {
        this(JsonNull.INSTANCE);
    }

    private JsonValue(JsonElement element) {
        super();
        this.element = element;
    }

    /**
     * Parses JSON text; text that isn't JSON throws JsonSyntaxException.
     */
    public static JsonValue parse(String json) {
        return new JsonValue(JsonParser.parseString(json));
    }

    /**
     * The JSON text of the value; "null" for a null value.
     */
    public static String toJsonString(JsonValue value) {
        return value == null ? "null" : value.element.toString();
    }

    public JsonValue init() {
        element = new JsonObject();
        return this;
    }

    public JsonValue get(String key) {
        if (element.isJsonObject()) {
            JsonElement child = element.getAsJsonObject().get(key);
            if (child != null) {
                return new JsonValue(child);
            }
        }
        JsonValue missing = new JsonValue();
        missing.parent = this;
        missing.parentKey = key;
        return missing;
    }

    public JsonValue get(int index) {
        if (element.isJsonArray() && index >= 0 && index < element.getAsJsonArray().size()) {
            return new JsonValue(element.getAsJsonArray().get(index));
        }
        JsonValue missing = new JsonValue();
        missing.parent = this;
        missing.parentIndex = index;
        return missing;
    }

    public void set(String key, JsonValue value) {
        object().add(key, value == null ? JsonNull.INSTANCE : value.element);
    }

    public void set(String key, String value) {
        object().add(key, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
    }

    public void set(String key, double value) {
        object().addProperty(key, value);
    }

    public void set(String key, boolean value) {
        object().addProperty(key, value);
    }

    /**
     * Sets the array slot at index; slots skipped over are null.
     */
    public void set(int index, JsonValue value) {
        JsonArray array = array();
        while (array.size() <= index) {
            array.add(JsonNull.INSTANCE);
        }
        array.set(index, value == null ? JsonNull.INSTANCE : value.element);
    }

    public boolean isNull() {
        return element.isJsonNull();
    }

    public boolean isObject() {
        return element.isJsonObject();
    }

    public boolean isArray() {
        return element.isJsonArray();
    }

    /**
     * The number of array items or object keys; 0 for anything else.
     */
    public int size() {
        if (element.isJsonArray()) {
            return element.getAsJsonArray().size();
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject().size();
        }
        return 0;
    }

    /**
     * The text of a string or number; null for anything else.
     */
    public String asString() {
        return element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * A number, or a string holding one; defaultValue for anything else.
     */
    public double asDouble(double defaultValue) {
        if (element.isJsonPrimitive()) {
            try {
                return element.getAsDouble();
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * A deep copy, unaffected by later changes to this value.
     */
    public JsonValue copy() {
        return new JsonValue(element.deepCopy());
    }

    @Override
    public synchronized void __destroy__() {
        super.__destroy__();
        element = JsonNull.INSTANCE;
    }

    private JsonObject object() {
        if (!element.isJsonObject()) {
            element = new JsonObject();
            attach();
        }
        return element.getAsJsonObject();
    }

    private JsonArray array() {
        if (!element.isJsonArray()) {
            element = new JsonArray();
            attach();
        }
        return element.getAsJsonArray();
    }

    private void attach() {
        if (parent == null) {
            return;
        }
        if (parentKey != null) {
            parent.set(parentKey, this);
        } else if (parentIndex >= 0) {
            parent.set(parentIndex, this);
        }
    }
}
