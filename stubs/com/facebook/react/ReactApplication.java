/*
 * Stand-in for React Native (com.facebook.react), which has no JS bundle and no native engine
 * here: the application that owns the one ReactNativeHost of the process.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
