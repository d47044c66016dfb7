/*
 * Stand-in for the Sina Weibo SDK: a request handed to the Weibo client.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
