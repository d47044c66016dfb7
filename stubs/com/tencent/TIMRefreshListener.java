/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): told when the conversations were synced again (after a login).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}
