package cn.galvivo.modules.task.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Result of a make-up sign: status 200 when the day was signed, and the message to show either way.
 */
public class SignFixResponse implements BaseBean {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
