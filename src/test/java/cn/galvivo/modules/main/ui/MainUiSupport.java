package cn.galvivo.modules.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.WalletAndTaskRoutes;
import cn.galvivo.stub.server.StubServer;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.Utils;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What these tests share: a phone login through the app's own requests, waiting for the app's
 * requests and callbacks (network threads, then the main looper) to settle, and following the
 * screens and dialogs the app opens.
 */
public final class MainUiSupport {
    private MainUiSupport() {
    }

    /**
     * The billing services' answer from now on: paid, or (the default) left unpaid. Alipay's
     * client answer and what the server is told go together.
     */
    public static void payForTests(boolean paid) {
        PayTask.payForTests = paid;
        WalletAndTaskRoutes.billingPaysForTests = paid;
    }

    /**
     * Logs a user in with the SMS code the server sent, in an app that has started; returns the
     * server's user object.
     */
    public static JsonObject login(String phone) {
        // the app has been through StartActivity, so its screens don't send it back there
        ActManager.setFromStart(true);
        forgetEarlierTests();
        ServerApi.requestPhoneCode(phone, "login");
        String code = StubServer.get().store().smsCodes.get(phone);
        assertEquals(Integer.valueOf(200), ServerApi.bindAccountWithAct(phone, code, null, "phone", null, false, false));
        return StubServer.get().store().userByPhone(phone);
    }

    /**
     * Process-wide helpers outlive a test in the same JVM: the top-activity tracker follows the
     * first application (StubServerRunner starts each test with a new event bus).
     */
    private static void forgetEarlierTests() {
        Utils.init(RuntimeEnvironment.getApplication());
    }

    public static void until(BooleanSupplier condition) {
        until(condition, () -> "");
    }

    /**
     * Waits (10 s at most) for the condition; what says what was seen when it never came.
     */
    public static void until(BooleanSupplier condition, Supplier<String> what) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // the app's clock moves with the waiting, so delayed posts and animations run too
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out " + what.get());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits (500 rounds of 10 ms of the app's clock) for done; fails with what when it never came.
     */
    public static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * The shown texts under the view, one a line.
     */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * The text of the last toast, once the posts that show toasts have run.
     */
    public static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Lays the screen out at phone size, so lists create their rows.
     */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Waits for a shown dialog of this type and gives it.
     */
    public static <T extends Dialog> T dialog(Class<T> type) {
        until(() -> shown(type) != null, () -> "for a " + type.getSimpleName() + ", the last dialog is "
                + ShadowDialog.getLatestDialog() + "; requests: " + StubServer.get().allCalls());
        return shown(type);
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Starts the screen the activity opened last, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The confirm button of the app's MessageDialog.
     */
    public static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.btn_right).performClick();
    }
}
