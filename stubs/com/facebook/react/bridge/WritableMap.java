/*
 * Stand-in for React Native (com.facebook.react): a map native code hands to JS.
 */
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);
}
