/*
 * Stand-in for React Native (com.facebook.react): the host holding the process's
 * ReactInstanceManager, created on first use from the packages the application lists. There is no
 * JS bundle, so no JavaScript runs; the native modules are created and callable.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager instanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactInstanceManager getReactInstanceManager() {
        if (instanceManager == null) {
            instanceManager = new ReactInstanceManager(application, getPackages());
        }
        return instanceManager;
    }

    public boolean hasInstance() {
        return instanceManager != null;
    }
}
