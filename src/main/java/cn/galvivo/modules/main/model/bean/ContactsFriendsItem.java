/*
 * Wraps either a contact or a group header as one row of a multi-type list. The contact
 * constructor picks the row type from whether the contact has a linked app user. The string
 * constructor makes a header row. getItemType returns the stored type so the adapter can choose a
 * layout per row.
 */
package cn.galvivo.modules.main.model.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class ContactsFriendsItem implements MultiItemEntity {
    //分组头
    public final static int TYPE_HEAD = 0x01;
    //已注册
    public final static int TYPE_FRIEND_REGISTERED = 0x02;
    //未注册
    public final static int TYPE_FRIEND_UNREGISTERED = 0x03;

    private ContactsFriendsResponse.ContactUser contactUser;
    /**
     * Fixed at construction, because no setter changes it; calling setContactUser later does not
     * re-derive registered versus unregistered.
     */
    private int type;
    private String info;

    /**
     * contactUser must not be null, since getUser is called on it. For example, a contact whose
     * getUser() returns null becomes TYPE_FRIEND_UNREGISTERED, and any other contact becomes
     * TYPE_FRIEND_REGISTERED.
     */
    public ContactsFriendsItem(ContactsFriendsResponse.ContactUser contactUser) {
        this.contactUser = contactUser;

        if (contactUser.getUser() == null) {
            type = TYPE_FRIEND_UNREGISTERED;
        } else {
            type = TYPE_FRIEND_REGISTERED;
        }
    }

    /**
     * Header rows keep contactUser null, so callers should read getInfo, not getContactUser, when
     * getItemType is TYPE_HEAD.
     */
    public ContactsFriendsItem(String info) {
        this.info = info;
        type = TYPE_HEAD;
    }

    public ContactsFriendsResponse.ContactUser getContactUser() {
        return contactUser;
    }

    public void setContactUser(ContactsFriendsResponse.ContactUser contactUser) {
        this.contactUser = contactUser;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public int getItemType() {
        return type;
    }
}
