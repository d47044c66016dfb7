/*
 * Plain bean with seven fields (continue_days, desc, kind, luck, num, sign_msg, title), each read
 * and written through its own getter and setter with no checks or other logic.
 */
package cn.galvivo.modules.task.model.bean;

import cn.galvivo.bean.BaseBean;

public class SignResponse implements BaseBean {

    public String getContinue_days() {
        return continue_days;
    }

    public void setContinue_days(String continue_days) {
        this.continue_days = continue_days;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * luck defaults to false and num to 0 until they are set; the String fields default to null.
     */
    public boolean isLuck() {
        return luck;
    }

    public void setLuck(boolean luck) {
        this.luck = luck;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getSign_msg() {
        return sign_msg;
    }

    public void setSign_msg(String sign_msg) {
        this.sign_msg = sign_msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * continue_days is held as a String, not a number, so any arithmetic on it needs parsing
     * first.
     */
    private String continue_days;

    private String desc;
    private String kind;
    private boolean luck;
    private int num;
    private String sign_msg;
    private String title;
}
