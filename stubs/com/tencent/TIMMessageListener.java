/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): receives the messages that arrive for the logged-in user.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.List;

public interface TIMMessageListener {
    /** Returns true when the listener consumed the messages, so later listeners do not get them. */
    boolean onNewMessages(List<TIMMessage> msgs);
}
