/*
 * Stand-in for the GeTui push SDK: the result of a command; the action code tells which.
 */
package com.igexin.sdk.message;

public class GTCmdMessage extends GTPushMessage {
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
