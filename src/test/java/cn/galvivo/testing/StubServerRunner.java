package cn.galvivo.testing;

import cn.galvivo.stub.server.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner for tests that talk to the API server stand-in or use the database. It starts
 * one StubServer for the JVM and sets the properties ApiConfig reads before any app class loads,
 * keeps the server's package out of the sandbox so the test sees the same server the app talks to,
 * and before each test clears the server and drops the app's cached database helper, daos and
 * current user (they would hold the previous test's closed database), server settings, saved
 * preferences and drafts, the app's process-wide fields (ApplicationCache), the event bus's
 * subscribers and the app's list of open screens. After each test it closes the test's screens
 * and waits for the app's requests and posts to settle (TestEnd), so that none of them reaches the
 * main looper of the next test.
 */
public class StubServerRunner extends RobolectricTestRunner {

    private static final String[] DAOS = {
            "cn.galvivo.ormlite.dao.AdvertisementVideoDao", "cn.galvivo.ormlite.dao.AlbumDao",
            "cn.galvivo.ormlite.dao.DataCacheDao", "cn.galvivo.ormlite.dao.DraftDao",
            "cn.galvivo.ormlite.dao.KeyValueDao", "cn.galvivo.ormlite.dao.MaterialDao",
            "cn.galvivo.ormlite.dao.MusicLocalDao", "cn.galvivo.ormlite.dao.PhotoDao",
            "cn.galvivo.ormlite.dao.PostBarDao", "cn.galvivo.ormlite.dao.UploadDao",
            "cn.galvivo.ormlite.dao.UserDao", "cn.galvivo.ormlite.dao.VideoDao",
            "cn.galvivo.modules.av.model.dao.LiveMusicDao"};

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
                // The server's data is Gson's: tests read it with the same classes the server made.
                .doNotAcquirePackage("com.google.gson")
                // android-all carries old org.apache.http classes; the app's HTTP client needs the
                // library's own (httpclient 4.5).
                .doNotAcquirePackage("org.apache.http")
                // Sandboxes are shared by configurations that compare equal, and the comparison
                // leaves packages out: naming a class keeps these tests off plain runners' sandboxes.
                .doNotAcquireClass(StubServer.class.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        StubServer.get().reset();
        ClassLoader app = bootstrappedMethod.getDeclaringClass().getClassLoader();
        try {
            invoke(app, "com.j256.ormlite.android.apptools.OpenHelperManager", "setHelper",
                    app.loadClass("com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper"), null);
        } catch (ClassNotFoundException | LinkageError e) {
            // no database in the build
        }
        for (String dao : DAOS) {
            try {
                Field instance = app.loadClass(dao).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ClassNotFoundException | LinkageError e) {
                // not in the build
            }
        }
        try {
            invoke(app, "cn.galvivo.net.ApiClient", "clearCurrentUser", null, null);
        } catch (ClassNotFoundException | LinkageError e) {
            // not in the build
        }
        try {
            // The screens of earlier tests stay in the app's list of open screens.
            Class<?> manager = app.loadClass("cn.galvivo.application.ActManager");
            ((java.util.Collection<?>) manager.getMethod("getActs").invoke(manager.getField("INS").get(null))).clear();
        } catch (ClassNotFoundException | LinkageError e) {
            // not in the build
        }
        try {
            // The screens of earlier tests stay subscribed to the default event bus.
            Field bus = app.loadClass("org.greenrobot.eventbus.EventBus").getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ClassNotFoundException | LinkageError e) {
            // not in the build
        }
        try {
            // A new install: no server settings, no preferences and no drafts that an earlier test
            // saved (the singletons keep them for the whole sandbox, and AppConfig its root directory).
            Field settings = app.loadClass("cn.galvivo.consts.Settings").getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
            if (app.loadClass("cn.galvivo.application.MyApplication").getMethod("getContext").invoke(null) != null) {
                Class<?> preference = app.loadClass("cn.galvivo.util.MyPreference");
                Object prefs = preference.getMethod("getSharedPreference").invoke(preference.getField("INSTANCE").get(null));
                Object editor = app.loadClass("android.content.SharedPreferences").getMethod("edit").invoke(prefs);
                Class<?> editorType = app.loadClass("android.content.SharedPreferences$Editor");
                editorType.getMethod("commit").invoke(editorType.getMethod("clear").invoke(editor));
                File[] drafts = new File(app.loadClass("cn.galvivo.consts.AppConfig").getField("rootDir").get(null)
                        + "draft").listFiles();
                for (File draft : drafts != null ? drafts : new File[0]) {
                    draft.delete();
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not in the build
        }
        try {
            // The app's process-wide fields (a push route waiting for the start screen, the start
            // time, flags) as a new process has them.
            initStatics(app, "cn.galvivo.cache.ApplicationCache");
        } catch (ClassNotFoundException | LinkageError e) {
            // not in the build
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // In the sandbox, while the test's app still exists.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("cn.galvivo.testing.TestEnd")
                    .getMethod("run").invoke(null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /**
     * Sets the static fields of the class and its nested classes to the values their static
     * initializers give: it runs them again on copies of the classes in a class loader of their own.
     */
    private static void initStatics(ClassLoader app, String className) throws Exception {
        ClassLoader fresh = new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(className) && !name.startsWith(className + "$")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> copy = findLoadedClass(name);
                    if (copy == null) {
                        try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] code = in.readAllBytes();
                            copy = defineClass(name, code, 0, code.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return copy;
                }
            }
        };
        List<Class<?>> types = new ArrayList<>(List.of(app.loadClass(className)));
        for (int i = 0; i < types.size(); i++) {
            Class<?> type = types.get(i);
            types.addAll(List.of(type.getDeclaredClasses()));
            Class<?> copy = Class.forName(type.getName(), true, fresh);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    Field initial = copy.getDeclaredField(field.getName());
                    field.setAccessible(true);
                    initial.setAccessible(true);
                    field.set(null, initial.get(null));
                }
            }
        }
    }

    private static void invoke(ClassLoader loader, String className, String name, Class<?> argType, Object arg)
            throws Exception {
        Class<?> type = loader.loadClass(className);
        if (argType == null) {
            type.getMethod(name).invoke(null);
        } else {
            type.getMethod(name, argType).invoke(null, arg);
        }
    }
}
