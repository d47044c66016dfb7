/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a text element.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMTextElem extends TIMElem {
    private String text = "";

    public TIMTextElem() {
        type = TIMElemType.Text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
