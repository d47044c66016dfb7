package cn.galvivo.bean;

/**
 * The answer to a withdrawal: a message on success, the reason on a refusal.
 */
public class WithDrawResponse implements BaseBean {
    public String message;
    public String error_msg;
}
