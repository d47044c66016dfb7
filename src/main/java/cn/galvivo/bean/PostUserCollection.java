package cn.galvivo.bean;

import cn.galvivo.ormlite.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a group: its creators, admins and members.
 */
public class PostUserCollection {
    private final List<User> creatorList = new ArrayList<>();
    private final List<User> adminList = new ArrayList<>();
    private final List<User> userList = new ArrayList<>();

    public List<User> getCreatorList() {
        return creatorList;
    }

    public List<User> getAdminList() {
        return adminList;
    }

    public List<User> getUserList() {
        return userList;
    }
}
