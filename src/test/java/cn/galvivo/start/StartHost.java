package cn.galvivo.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.galvivo.testing.StubServerRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a unit test (started by {@link Start}): resolves the LAUNCHER activity from the manifest, starts it as the
 * host does, lets its looper run (splash delays included), and follows each activity it starts, printing each
 * screen's view tree and writing a PNG of it to ${start.out}. The user allows the permissions asked
 * for. Then each route of ${start.args} (a page name or a route's JSON) is opened from the last
 * screen through UnifyJumpHandler, as a push or link opens it.
 */
@RunWith(StubServerRunner.class) // the app talks to the stand-in servers as in the tests
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    private static final int MAX_SCREENS = Integer.getInteger("start.screens", 6);

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("application: " + ctx.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) throw new AssertionError("no LAUNCHER activity in the manifest");
        intent.setClassName(ctx, found.get(0).activityInfo.name);
        // The user allows the runtime permissions the start asks for.
        String[] permissions = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Android hands a bound local service's binder to the binding screen; Robolectric leaves
        // that to the host: the main screen binds BackgroundService.
        Class<? extends android.app.Service> local = Class.forName("cn.galvivo.util.service.BackgroundService")
                .asSubclass(android.app.Service.class);
        Intent bind = new Intent(ctx, local);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), Robolectric.setupService(local).onBind(bind));
        Activity activity = null;
        int n = 1;
        for (; intent != null && n <= MAX_SCREENS; n++) {
            activity = open(intent, n);
            intent = next(activity);
        }
        // Then each route of start.args ("page" or a route's JSON), opened the way UnifyJumpHandler opens it.
        for (String route : System.getProperty("start.args", "").trim().split("\\s+")) {
            if (route.isEmpty() || activity == null) continue;
            JSONObject json = route.startsWith("{") ? new JSONObject(route)
                    : new JSONObject().put("page", route).put("data", new JSONObject());
            System.out.println("\n== route " + json);
            Class<?> router = Class.forName("cn.galvivo.ui.handler.UnifyJumpHandler");
            Object ins = router.getField("INS").get(null);
            router.getMethod("jump", Context.class, JSONObject.class, boolean.class).invoke(ins, activity, json, false);
            Intent started = next(activity);
            if (started != null) open(started, n++);
        }
    }

    private static Activity open(Intent intent, int n) throws Exception {
        String name = intent.getComponent().getClassName();
        System.out.println("\n== screen " + n + ": " + name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        // a second of the screen's time, for the server's answers and the images loading in the background
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        png(root, n + "-" + cls.getSimpleName());
        return activity;
    }

    /** The activity the screen starts next, letting its looper run for up to 5 s of its own time. */
    private static Intent next(Activity activity) {
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        System.out.println("(no further activity started)");
        return null;
    }

    private static void png(View root, String name) throws Exception {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File file = new File(System.getProperty("start.out", "target/start"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                Resources r = v.getResources();
                sb.append(" id=").append(r.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" id=0x").append(Integer.toHexString(v.getId()));
            }
        }
        sb.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
        if (v instanceof TextView) sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup && v.getVisibility() != View.GONE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
