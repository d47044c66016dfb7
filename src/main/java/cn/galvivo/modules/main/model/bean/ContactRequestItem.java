package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * One phone contact sent to find friends: the name and all of its numbers.
 */
public class ContactRequestItem implements BaseBean {
    public String name;
    public List<String> phones;

    public ContactRequestItem(String name, List<String> phones) {
        this.name = name;
        this.phones = phones;
    }
}
