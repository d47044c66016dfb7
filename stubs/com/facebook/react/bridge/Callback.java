/*
 * Stand-in for React Native (com.facebook.react): a JS function a native method calls back.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
