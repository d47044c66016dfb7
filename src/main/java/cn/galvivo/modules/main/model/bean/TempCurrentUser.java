package cn.galvivo.modules.main.model.bean;

import cn.galvivo.ormlite.model.User;

/**
 * A social login that still has to bind a phone: the user is held here, not stored, until the phone
 * is bound; its requests are signed with this user's token.
 */
public enum TempCurrentUser {
    INS;

    private User tempUser;
    private String iconUrl;
    private String nickName;
    private String openId;
    private String platForm;

    public User getTempUser() {
        return tempUser;
    }

    public void setTempUser(User tempUser) {
        this.tempUser = tempUser;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPlatForm() {
        return platForm;
    }

    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }
}
