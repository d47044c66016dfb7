/*
 * Stand-in for the Tencent live SDK (com.tencent.livesdk): a command message of the live room (a
 * number and a text parameter) to the room's group. It travels as an IM
 * custom element holding {"userAction": cmd, "actionParam": param}, the form the app reads.
 */
package com.tencent.livesdk;

public class ILVCustomCmd {
    private int cmd;
    private String param = "";
    private ILVText.ILVTextType type = ILVText.ILVTextType.eGroupMsg;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public ILVText.ILVTextType getType() {
        return type;
    }

    public void setType(ILVText.ILVTextType type) {
        this.type = type;
    }
}
