package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MyPreference;

import com.ast.sdk.Billing;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The main screen starts the silent billing SDK only when the noui_sdk preference is
 * set, and the SDK charges nothing.
 */
@RunWith(StubServerRunner.class)
public class SilentBillingTest {

    @Test
    public void theBillingSdkStartsOnlyWithTheNouiSdkPreferenceAndChargesNothing() throws Exception {
        login("13800007101");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(keeps(null, "instance"));

        MyPreference.INSTANCE.setAttributeBoolean(MyPreference.NOUISDK, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Billing billing = Billing.getInstance();
        assertTrue((Boolean) keeps(billing, "started"));
        assertEquals(main.getApplicationContext(), keeps(billing, "context"));
        for (Call call : StubServer.get().allCalls()) {
            assertFalse(call.path, call.path.contains("pay/"));
        }
    }

    /** What the stand-in keeps (it has no getters). */
    private static Object keeps(Billing billing, String name) throws ReflectiveOperationException {
        Field field = Billing.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(billing);
    }
}
