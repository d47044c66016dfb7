package cn.galvivo.modules.album_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.application.ActManager;
import cn.galvivo.net.ServerApi;
import cn.galvivo.server.handler.ConfigHandler;
import cn.galvivo.stub.server.StubServer;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the album, story and drama tests share: a phone login through the app's own requests,
 * photos in the phone's camera folder, waiting for the app's threads and main looper, and
 * following the screens the app opens.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * The launcher has run (as StartActivity marks it, with the config it fetches: CDN and upload
     * hosts) and the user logs in.
     */
    public static JsonObject login(String phone) {
        ActManager.setFromStart(true);
        ConfigHandler.INSTANCE.configAny(true);
        ServerApi.requestPhoneCode(phone, "login");
        String code = StubServer.get().store().smsCodes.get(phone);
        assertEquals(Integer.valueOf(200), ServerApi.bindAccountWithAct(phone, code, null, "phone", null, false, false));
        return StubServer.get().store().userByPhone(phone);
    }

    /** A camera photo (a real JPEG of noise, large enough for the gallery scan to take it). */
    public static File cameraPhoto(String name, long seed) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) image.setRGB(x, y, random.nextInt(0xffffff));
        }
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Until the condition holds on the screen, laid out afresh before each look. */
    public static void until(Activity screen, BooleanSupplier condition) {
        until(() -> {
            layout(screen);
            return condition.getAsBoolean();
        });
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** A plain screen to open routes and screens from. */
    public static Activity home() {
        ActManager.setFromStart(true);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Starts the screen the app opened next (from this activity, or from the application as
     * PushHelper does), as the system would.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        until(() -> shadowOf(from).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // PushHelper starts a screen both ways at once; the second start is the same screen
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        layout(screen);
        return screen;
    }

    /** Waits for a shown dialog of this type and gives it. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The first view of this type under the root, depth first. */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
