package cn.galvivo.stub.server;

import com.google.gson.JsonObject;

/**
 * Endpoints of the API server stand-in : the push statistics the GeTui
 * receivers send, and the crash uploads of the crash reporter (Bugly, pointed at this server).
 */
public class PushAndCrashRoutes implements Routes {

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        // GtStatUtils: what became of a push (1 arrived, 2 opened).
        server.route("GET", "push/getui/stat", call -> {
            JsonObject stat = new JsonObject();
            stat.addProperty("channel", call.param("channel"));
            stat.addProperty("push_id", call.param("push_id"));
            stat.addProperty("action", call.intParam("action", 0));
            store.<JsonObject>list("getui_stats").add(stat);
            return null;
        });
        // Bugly's uploads: kept as they came, by size and kind.
        server.route("POST", "crash/bugly", call -> {
            JsonObject report = new JsonObject();
            report.addProperty("bytes", call.body == null ? 0 : call.body.length);
            report.addProperty("content_type", call.headers.get("content-type"));
            store.<JsonObject>list("bugly_reports").add(report);
            return null;
        });
    }
}
