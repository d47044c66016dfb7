package cn.galvivo.bean;

/**
 * The data of answers that carry nothing but, on a refusal, the server's reason.
 */
public class EmptyResponse implements BaseBean {
    public String error_msg;
}
