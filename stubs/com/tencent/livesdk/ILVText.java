/*
 * Stand-in for the Tencent live SDK (com.tencent.livesdk): a text message of the live room, to the
 * room's group or to one user (destId).
 */
package com.tencent.livesdk;

public class ILVText {

    public enum ILVTextType {
        eGroupMsg, eC2CMsg
    }

    private final ILVTextType type;
    private final String destId;
    private final String text;

    public ILVText(ILVTextType type, String destId, String text) {
        this.type = type;
        this.destId = destId;
        this.text = text;
    }

    public ILVTextType getType() {
        return type;
    }

    public String getDestId() {
        return destId;
    }

    public String getText() {
        return text;
    }
}
