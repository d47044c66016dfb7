/*
 * Stand-in for React Native (com.facebook.react): a JS module native code calls into.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
