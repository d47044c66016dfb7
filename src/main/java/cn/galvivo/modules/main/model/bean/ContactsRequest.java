package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Body of a contacts upload: the phone's contacts, matched by the server against its users.
 */
public class ContactsRequest implements BaseBean {
    public List<ContactRequestItem> contacts;

    public ContactsRequest(List<ContactRequestItem> contacts) {
        this.contacts = contacts;
    }
}
