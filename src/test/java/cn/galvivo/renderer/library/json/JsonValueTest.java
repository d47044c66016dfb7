package cn.galvivo.renderer.library.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JSON values the short-film, album and story editors hand the renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonValueTest {

    @Test
    public void readsAProjectAndItsMissingParts() {
        JsonValue project = JsonValue.parse(
                "{\"mvPath\":\"mv/a.json\",\"audios\":[{\"lyrics_path\":\"\"}],"
                        + "\"scenarios\":[{\"type\":\"photo\",\"templateConf\":null,\"duration\":\"3.5\"}]}");
        assertEquals("mv/a.json", project.get("mvPath").asString());
        assertEquals("", project.get("audios").get(0).get("lyrics_path").asString());
        JsonValue scenario = project.get("scenarios").get(0);
        assertTrue(scenario.get("templateConf").isNull());
        assertTrue(scenario.get("templateTransition").isNull());
        assertTrue(project.get("scenarios").get(4).isNull());
        assertEquals(3.5, scenario.get("duration").asDouble(0), 1e-9);
        assertNull(scenario.asString());

        // a part taken out is the project's own: setting on it changes the project
        scenario.set("json_conf", JsonValue.parse("{\"duration\":2}"));
        assertEquals("2", project.get("scenarios").get(0).get("json_conf").get("duration").asString());
    }

    @Test
    public void buildsObjectsAndArrays() {
        JsonValue json = new JsonValue();
        assertTrue(json.isNull());
        json.init();
        JsonValue segments = new JsonValue().init();
        JsonValue item = new JsonValue().init();
        item.set("type", "photo");
        item.set("duration", 3.0);
        segments.set(1, item);
        json.set("segments", segments);
        json.set("mute", true);

        assertEquals("{\"segments\":[null,{\"type\":\"photo\",\"duration\":3.0}],\"mute\":true}",
                JsonValue.toJsonString(json));
        assertEquals(2, json.get("segments").size());
        assertEquals("null", JsonValue.toJsonString(null));
    }

    @Test
    public void copiesAndDestroyedValuesStandApart() {
        JsonValue original = JsonValue.parse("{\"scenarios\":[{\"type\":\"text\"}]}");
        JsonValue copy = original.copy();
        original.get("scenarios").get(0).set("type", "video");
        assertEquals("text", copy.get("scenarios").get(0).get("type").asString());

        original.__destroy__();
        assertTrue(original.isNull());
        assertFalse(copy.isNull());
    }
}
