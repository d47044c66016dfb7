/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a picture element: the path of the picture file and the compression level
 * (0 keeps the original).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMImageElem extends TIMElem {
    private String path;
    private int level = 1;

    public TIMImageElem() {
        type = TIMElemType.Image;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
