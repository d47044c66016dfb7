/*
 * Response holder with a single flag saying whether the target is followed.
 */
package cn.galvivo.modules.av.model.bean;

public class CheckFollowStateResponse {
    public boolean is_followed;
}
