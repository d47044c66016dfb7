package cn.galvivo.modules.im.presenter;

import com.tencent.TIMFriendResult;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMValueCallBack;

import java.util.List;

/**
 * 黑名单管理
 */
public class BlacklistManager {

    /**
     * 往黑名单中添加用户
     *
     * @param users 用户id列表
     * @param cb    添加成功回调
     */
    public static void addToBlacklist(List<String> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        // users holds user ids; the callback gets one result for each id.
        TIMFriendshipManager.getInstance().addBlackList(users, cb);
    }

    /**
     * 从黑名单中移除用户
     *
     * @param users 用户id列表
     * @param cb    移除成功回调
     */
    public static void removeFromBlacklist(List<String> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        TIMFriendshipManager.getInstance().delBlackList(users, cb);
    }

    /**
     * 获取黑名单列表
     *
     * @param cb 获取成功回调
     */
    public static void getBlacklist(TIMValueCallBack<List<String>> cb) {
        // The callback gets the blacklisted user ids.
        TIMFriendshipManager.getInstance().getBlackList(cb);
    }
}
