/*
 * Stand-in for React Native (com.facebook.react): a native module JS can call.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
