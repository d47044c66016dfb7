/*
 * Lets Gson read and write the renderer's JsonValue by passing JSON text both ways. serialize
 * reparses JsonValue.toJsonString output and returns it as a JsonObject, or an empty object when
 * the text isn't an object. deserialize hands the element's object text to JsonValue.parse.
 */
package cn.galvivo.modules.short_film.adapter

import cn.galvivo.renderer.library.json.JsonValue
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class JsonValueAdapter : JsonDeserializer<JsonValue>, JsonSerializer<JsonValue> {
    override fun serialize(src: JsonValue?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val parse = JsonParser().parse(JsonValue.toJsonString(src))
        try {
            return parse.asJsonObject
        } catch (exception: Exception) {
            return JsonObject()
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): JsonValue {
        return JsonValue.parse(json?.asJsonObject.toString())
    }
}
