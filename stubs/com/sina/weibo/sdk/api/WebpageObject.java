/*
 * Stand-in for the Sina Weibo SDK: a web page shared to Weibo.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
