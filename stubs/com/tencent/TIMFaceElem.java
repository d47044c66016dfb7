/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): an emoji element: the index of the emoji in the app's table.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMFaceElem extends TIMElem {
    private int index;

    public TIMFaceElem() {
        type = TIMElemType.Face;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
