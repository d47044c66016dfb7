package cn.galvivo.util.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import cn.galvivo.server.bootstrap.LocationReporter;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.crash.CrashHandler;
import cn.galvivo.util.crash.CrashReportSenderfactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Crash, analytics and location reporting. A crash is reported to the server through the
 * crash reporter the application sets up; the app's launch and the pages seen are counted and sent
 * in batches; the start reports where the device is.
 */
@RunWith(StubServerRunner.class)
public class ReportingTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    private Call await(String path, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            for (Call call : server.calls(path)) {
                if (text == null || String.valueOf(call.query).contains(text) || String.valueOf(call.form).contains(text)
                        || String.valueOf(call.json).contains(text)) {
                    return call;
                }
            }
            assertTrue("nothing sent to " + path, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void aCrashGoesToTheCrashReporterWhichSendsItToTheServer() throws Exception {
        // Set up by the application: crashes go to CrashHandler, which has the crash reporter
        // (ACRA) report them with the app's own sender.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(Arrays.asList(ACRA.getConfig().reportSenderFactoryClasses()).contains(CrashReportSenderfactory.class));

        // What the crash reporter hands the sender for a crash.
        StringWriter trace = new StringWriter();
        new IllegalStateException("crash-70").printStackTrace(new PrintWriter(trace));
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, trace.toString());
        report.put(ReportField.APP_VERSION_NAME, "1.0");
        new CrashReportSenderfactory().create(app, ACRA.getConfig()).send(app, report);

        assertTrue(await("crash/report", "crash-70").param("log").contains("IllegalStateException"));
    }

    @Test
    public void theAppsLaunchIsCountedAndSent() throws Exception {
        // The application reports its launch as it starts; the batch is sent at once.
        Call batch = await("stats/a.gif", null);

        // The batch is the whole query: gzip, then Base64 (its "+" read back as a space, its padding
        // as the value).
        String query = batch.query.keySet().iterator().next().replace(' ', '+');
        JSONObject sent = new JSONObject(gunzip(java.util.Base64.getDecoder().decode(query)));
        JSONArray events = sent.getJSONArray("a");
        JSONObject launch = null;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getInt("t") == 1) launch = events.getJSONObject(i);
        }
        assertNotNull(events.toString(), launch);
        assertEquals("galvivo", launch.getJSONObject("d").getString("c"));
        assertEquals("Android", launch.getJSONObject("d").getString("os"));
    }

    @Test
    public void theStartReportsTheDevicesLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        new LocationReporter().report();

        Call report = await("user/location", "31.2304");
        assertEquals(121.4737, report.json.getAsJsonObject().get("lng").getAsDouble(), 1e-6);
    }

    private static String gunzip(byte[] data) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
