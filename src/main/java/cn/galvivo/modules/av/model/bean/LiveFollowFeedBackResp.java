/*
 * Holds one integer follow_state; this class implements no interface.
 */
package cn.galvivo.modules.av.model.bean;

public class LiveFollowFeedBackResp {
    /**
     * 关注状态
     */
    public int follow_state;
}
