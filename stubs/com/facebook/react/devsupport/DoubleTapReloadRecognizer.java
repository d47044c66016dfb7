/*
 * Stand-in for React Native (com.facebook.react): the developer shortcut that reloads the JS on a
 * double "R". There is no JS bundle to reload, so it never asks for a reload.
 */
package com.facebook.react.devsupport;

public class DoubleTapReloadRecognizer {
}
