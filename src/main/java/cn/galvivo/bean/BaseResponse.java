package cn.galvivo.bean;

/**
 * The envelope of the server's answers: a state (200 on success), a message and the data.
 */
public class BaseResponse<T> implements BaseBean {
    public int state;
    public String msg;
    public T data;

    public boolean getSuccess() {
        return state == 200;
    }
}
