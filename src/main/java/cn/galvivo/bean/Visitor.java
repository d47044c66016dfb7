/*
 * Summarises visitors: daily and total counts, the visiting users, an upgradable id and a buyVip
 * flag. Every field is a boxed type that defaults to null, so unboxing a getter result into int or
 * boolean before it is set throws NullPointerException.
 */
package cn.galvivo.bean;

import cn.galvivo.ormlite.model.User;

import java.util.List;

public class Visitor {
    private Integer daily;
    private Integer total;
    private List<User> users;
    private Integer upgradableId; // 可升级的id
    private Boolean buyVip;


    public Integer getDaily() {
        return daily;
    }

    public void setDaily(Integer daily) {
        this.daily = daily;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Boolean getBuyVip() {
        return buyVip;
    }

    public void setBuyVip(Boolean buyVip) {
        this.buyVip = buyVip;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public Integer getUpgradableId() {
        return upgradableId;
    }

    public void setUpgradableId(Integer upgradableId) {
        this.upgradableId = upgradableId;
    }
}
