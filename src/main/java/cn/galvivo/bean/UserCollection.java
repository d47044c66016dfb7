package cn.galvivo.bean;

import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.User;

import java.util.List;

/**
 * A page of users and how many there are in all, with the latest comments where the list has them.
 */
public class UserCollection {
    private List<User> userList;
    private Integer userNumber;
    private List<Comment> lastList;

    public List<User> getUserList() {
        return userList;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    public Integer getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(Integer userNumber) {
        this.userNumber = userNumber;
    }

    public List<Comment> getLastList() {
        return lastList;
    }

    public void setLastList(List<Comment> lastList) {
        this.lastList = lastList;
    }
}
