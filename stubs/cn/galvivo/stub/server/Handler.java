package cn.galvivo.stub.server;

/**
 * Answers one request of the API server stand-in. The result is a Reply, or any other value (a
 * Gson JsonElement, a Map, a bean, or null), which is sent as the data of a state-200 envelope.
 */
public interface Handler {
    Object handle(Call call) throws Exception;
}
