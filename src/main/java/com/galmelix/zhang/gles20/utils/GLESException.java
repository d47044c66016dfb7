/*
 * Checked exception whose getMessage returns the text given to its constructor.
 */
package com.galmelix.zhang.gles20.utils;

public class GLESException extends Exception {

    private static final long serialVersionUID = -8620670184807173732L;

    private String msg;

    public GLESException(String msg){
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return this.msg;
    }
}
