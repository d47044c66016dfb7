/*
 * Holds a contacts lookup result with an SMS text and a ContactsBean. The ContactsBean splits
 * address-book entries into two lists: those not followed and those not registered. Each
 * ContactUser pairs a contact name and phone with an app User. ContactsFriendsItem reads that User
 * to decide whether a row counts as registered. The classes only hold values through getters and
 * setters, with no logic of their own.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public class ContactsFriendsResponse implements BaseBean{

    private ContactsBean contacts;
    private String sms_content;

    public ContactsBean getContacts() {
        return contacts;
    }

    public void setContacts(ContactsBean contacts) {
        this.contacts = contacts;
    }

    public String getSms_content() {
        return sms_content;
    }

    public void setSms_content(String sms_content) {
        this.sms_content = sms_content;
    }

    /**
     * Neither list is initialized here, so both getters return null until a setter or parser fills
     * them.
     */
    public static class ContactsBean implements BaseBean {

        private List<ContactUser> un_follow_contact;
        private List<ContactUser> un_register_contact;

        public List<ContactUser> getUn_follow_contact() {
            return un_follow_contact;
        }

        public void setUn_follow_contact(List<ContactUser> un_follow_contact) {
            this.un_follow_contact = un_follow_contact;
        }

        public List<ContactUser> getUn_register_contact() {
            return un_register_contact;
        }

        public void setUn_register_contact(List<ContactUser> un_register_contact) {
            this.un_register_contact = un_register_contact;
        }
    }

    /**
     * One address-book entry. A null user is what ContactsFriendsItem treats as an unregistered
     * contact, and a non-null user marks it as registered.
     */
    public static class ContactUser implements BaseBean {

        private String contact_name;
        private String contact_phone;
        private User user;

        public String getContact_name() {
            return contact_name;
        }

        public void setContact_name(String contact_name) {
            this.contact_name = contact_name;
        }

        public String getContact_phone() {
            return contact_phone;
        }

        public void setContact_phone(String contact_phone) {
            this.contact_phone = contact_phone;
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }
}
