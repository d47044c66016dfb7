/*
 * Carries four int counts of base and personal items, complete and total, through plain getters
 * and setters with no checks between them.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

public class UserTagsEditInfo implements BaseBean {
    /**
     * These private int fields share their snake_case names with the string count fields in
     * UserInfo.
     */
    private int base_complete_count;
    private int base_total_count;
    private int person_complete_count;
    private int person_total_count;

    public int getBase_complete_count() {
        return base_complete_count;
    }

    public void setBase_complete_count(int base_complete_count) {
        this.base_complete_count = base_complete_count;
    }

    public int getBase_total_count() {
        return base_total_count;
    }

    public void setBase_total_count(int base_total_count) {
        this.base_total_count = base_total_count;
    }

    public int getPerson_complete_count() {
        return person_complete_count;
    }

    public void setPerson_complete_count(int person_complete_count) {
        this.person_complete_count = person_complete_count;
    }

    public int getPerson_total_count() {
        return person_total_count;
    }

    public void setPerson_total_count(int person_total_count) {
        this.person_total_count = person_total_count;
    }
}
