package cn.galvivo.start;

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
        Result result = JUnitCore.runClasses(StartHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println(result.wasSuccessful() ? "start OK" : "start FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads
    }
}
