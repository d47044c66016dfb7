package cn.galvivo.bean;

/**
 * The data of answers that carry nothing but the server's message: on success a note to show, on
 * a refusal the reason.
 */
public class EmptyResponse implements BaseBean {
    public String msg;
    public String error_msg;
}
