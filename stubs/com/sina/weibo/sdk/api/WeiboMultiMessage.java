/*
 * Stand-in for the Sina Weibo SDK: one Weibo post made of a page (or other media) and an image.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public BaseMediaObject mediaObject;
    public ImageObject imageObject;
}
