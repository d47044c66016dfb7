package cn.galvivo.modules.qiniu.livertc.util;

import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;

/**
 * Builds a room user from what the IM profile gives: gender 1 is "male", 2 "female", anything else
 * none; the age is kept as its decimal text.
 */
public class UserFactory {

    public static User createUser(String id, String name, String icon, int gender, int age) {
        User user = new User();
        user.setIdInServer(ChatOpener.stringToInteger(id));
        user.setName(name);
        user.setIcon(icon);
        user.setGender(gender == 1 ? "male" : gender == 2 ? "female" : "");
        user.setAge("" + age);
        return user;
    }
}
