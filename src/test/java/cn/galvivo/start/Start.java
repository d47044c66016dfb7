package cn.galvivo.start;

import cn.galvivo.stub.server.StubServer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (README): the host's part and no more. Starts the stand-in servers, then {@link StartHost} under
 * Robolectric, which creates MyApplication from the manifest, starts the launcher activity and follows the
 * activities it starts. Run with: mvn -q test-compile exec:exec@start [-Dstart.args="..."]
 */
public final class Start {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        StubServer server = StubServer.get();
        server.useProperties(); // the app's host setting (consts.ApiConfig) points at the stand-in servers
        System.out.println("API server stand-in: " + System.getProperty("galvivo.api.url")
                + ", socket: " + System.getProperty("galvivo.socket.url"));
        Result result = JUnitCore.runClasses(StartHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println(result.wasSuccessful() ? "start OK" : "start FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads
    }
}
