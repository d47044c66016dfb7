/*
 * Wraps the Tencent IM SDK calls that create, join, quit and delete groups, and reports each
 * outcome to an optional ResultCallback. Each operation builds an SDK callback that re-issues the
 * same operation at once on error, until a per-operation counter field passes its bound, and only
 * then forwards the error. Success is forwarded directly: create passes the group id string, and
 * the others pass 0. The counters are instance state shared by every call of the same kind on this
 * object.
 */
package cn.galvivo.modules.qiniu.im;

import cn.galvivo.modules.qiniu.callback.ResultCallback;

import com.tencent.TIMCallBack;
import com.tencent.TIMGroupManager;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;

public class GroupManager {

    /**
     * Error counts, one per operation. Each is reset to 0 only when an error is finally forwarded,
     * not on success, so a count left by earlier retries carries into the next call of that kind.
     */
    private int createRetries = 0,
            joinRetries = 0,
            deleteRetries = 0,
            quitRetries = 0;

    /**
     * Creates a group with chatId as the requested group id, chatName as its name, chatType as its
     * type, and an empty initial member list.
     */
    public void createGroup(final String chatId,
                             final String chatName,
                             final String chatType,
                             final ResultCallback callback) {
        TIMValueCallBack timValueCallBack = new TIMValueCallBack() {

            @Override
            public void onSuccess(Object groupId) {
                handleSuccess(((String) groupId));
            }

            @Override
            public void onError(int code, String desc) {
                // Failures seen at counts 0, 1, 2 and 3 each trigger a retry, raising the count to
                // 4. The failure seen at count 4 is forwarded, so the caller sees an error after
                // five failed attempts in all.
                if(createRetries > 3) {
                    createRetries = 0;
                    if(callback!= null) callback.onError(code, desc);
                    return;
                }
                createRetries++;
                // The retry starts with no delay and passes on the caller's ResultCallback, so it
                // is notified once, by whichever attempt ends the chain.
                createGroup(chatId, chatName, chatType, callback);
            }

            public void handleSuccess(String groupId) {
                if(callback!= null) callback.onSuccess(groupId);
            }

        };

        //指定了群号
        TIMGroupManager.getInstance().createGroup(chatType, new ArrayList(), chatName, chatId, timValueCallBack);
    }

    /**
     * 申请加群
     */
    public void joinGroup(final String groupId,
                          final String userInfo,
                          final ResultCallback callback) {
        TIMCallBack timCallBack = new TIMCallBack() {

            @Override
            public void onError(int code, String desc) {
                if(joinRetries > 3) {
                    joinRetries = 0;
                    if(callback!= null) callback.onError(code, desc);
                    return;
                }
                joinRetries++;
                joinGroup(groupId, userInfo, callback);
            }

            @Override
            public void onSuccess() {
                // Join, quit and delete have no result value, so success is reported as 0.
                if (callback != null) callback.onSuccess(0);
            }

        };

        // The application message sent with the join request is built from the group id.
        TIMGroupManager.getInstance().applyJoinGroup(groupId, ("request to join " + groupId),
                timCallBack);
    }

    public void quitGroup(final String groupId,
                           final ResultCallback callback) {
        TIMCallBack timCallBack = new TIMCallBack() {

            @Override
            public void onError(int code, String desc) {
                if(quitRetries > 3) {
                    quitRetries = 0;
                    if(callback!= null) callback.onError(code, desc);
                    return;
                }
                quitRetries++;
                quitGroup(groupId, callback);
            }

            @Override
            public void onSuccess() {
                if (callback!= null) callback.onSuccess(0);
            }
        };

        TIMGroupManager.getInstance().quitGroup(groupId, timCallBack);
    }

    public void deleteGroup(final String groupId,
                             final ResultCallback callback) {
        TIMCallBack timCallBack = new TIMCallBack() {

            @Override
            public void onError(int code, String desc) {
                if(deleteRetries > 3) {
                    deleteRetries = 0;
                    if(callback!= null) callback.onError(code, desc);
                    return;
                }
                deleteRetries++;
                deleteGroup(groupId, callback);
            }

            @Override
            public void onSuccess() {
                if (callback!= null) callback.onSuccess(0);
            }
        };

        TIMGroupManager.getInstance().deleteGroup(groupId, timCallBack);
    }
}
