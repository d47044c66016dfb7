package cn.galvivo.testing;

import cn.galvivo.stub.server.StubServer;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner for tests that talk to the API server stand-in. It starts one StubServer for
 * the JVM and sets the properties ApiConfig reads before any app class loads, keeps the server's
 * package out of the sandbox so the test sees the same server the app talks to, and clears the
 * server's data before each test.
 */
public class StubServerRunner extends RobolectricTestRunner {

    static {
        StubServer.get().useProperties();
    }

    public StubServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("cn.galvivo.stub.server")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        StubServer.get().reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
