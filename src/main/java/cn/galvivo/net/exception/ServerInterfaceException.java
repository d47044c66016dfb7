package cn.galvivo.net.exception;

/**
 * Thrown by the request methods when the server answers with a non-blank data.error_msg.
 */
public class ServerInterfaceException extends Exception {

    private final String msg;

    public ServerInterfaceException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
