package cn.galvivo.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the server end of the app's long-lived socket (SocketService connects to the
 * socket address + "/v2"), on Java-WebSocket's WebSocketServer. It keeps what clients send
 * (their "app_status" reports and the acknowledgements of pushed messages) and pushes the
 * requests it is given ("config", "top_dialog") to every connected client, in the app's packet
 * form {"version": 2, "type": "request", "id", "body": {"action", "data"}}.
 */
public final class SocketStub extends WebSocketServer {

    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final List<String> handshakes = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SocketStub(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    void startAndWait() {
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Forgets what was received and lets go of the clients of earlier runs (their services are gone). */
    void reset() {
        received.clear();
        for (WebSocket client : getConnections()) client.close();
        long end = System.currentTimeMillis() + 5000;
        while (openConnections() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Sends a request packet with this action and data to every open client; returns how many got
     * it.
     */
    public int push(String action, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        body.add("data", data);
        JsonObject packet = new JsonObject();
        packet.addProperty("version", 2);
        packet.addProperty("type", "request");
        packet.addProperty("id", UUID.randomUUID().toString());
        packet.add("body", body);
        int count = 0;
        for (WebSocket client : getConnections()) {
            if (client.isOpen()) {
                client.send(packet.toString());
                count++;
            }
        }
        return count;
    }

    /**
     * The packets clients sent, oldest first.
     */
    public List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    /**
     * The resource path and utk header of each client that connected.
     */
    public List<String> handshakes() {
        return new ArrayList<>(handshakes);
    }

    public int openConnections() {
        int count = 0;
        for (WebSocket client : getConnections()) {
            if (client.isOpen()) count++;
        }
        return count;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        handshakes.add(handshake.getResourceDescriptor() + " " + handshake.getFieldValue("utk"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonElement packet = JsonParser.parseString(message);
            if (packet.isJsonObject()) received.add(packet.getAsJsonObject());
        } catch (RuntimeException e) {
            JsonObject unparsed = new JsonObject();
            unparsed.addProperty("text", message);
            received.add(unparsed);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
