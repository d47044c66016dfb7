/*
 * Plain holder for a single boolean flag, implementing no interface.
 */
package cn.galvivo.modules.av.model.bean;

public class ShowFollowDialogResp {
    //是否显示关注成功弹窗
    public boolean show_follow_dialog;

}
