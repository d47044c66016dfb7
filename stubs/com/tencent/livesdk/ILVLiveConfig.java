/*
 * Stand-in for the Tencent live SDK (com.tencent.livesdk): its configuration, the listener of the
 * messages that arrive (ILVLiveManager.init hands it to the IM stand-in).
 */
package com.tencent.livesdk;

import com.tencent.TIMMessageListener;

public class ILVLiveConfig {
    private TIMMessageListener messageListener;

    public ILVLiveConfig messageListener(TIMMessageListener listener) {
        messageListener = listener;
        return this;
    }

    public TIMMessageListener getMessageListener() {
        return messageListener;
    }
}
