package cn.galvivo.bean;

/**
 * The outcome of a legacy API call: success, the server's message and the parsed object.
 */
public class ServerResponse {
    private boolean success;
    private String msg;
    private Object object;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
