/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): one element of a message (text, face, image, sound, custom data or a group tip).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMElem {
    protected TIMElemType type = TIMElemType.Invalid;

    public TIMElemType getType() {
        return type;
    }
}
