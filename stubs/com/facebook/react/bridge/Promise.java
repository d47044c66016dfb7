/*
 * Stand-in for React Native (com.facebook.react): the JS promise a native method settles.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
