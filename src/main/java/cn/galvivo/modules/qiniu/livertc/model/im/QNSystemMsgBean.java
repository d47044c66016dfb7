/*
 * Holds a comeInBg string and a list of system message items, with two constant tags naming image
 * and text kinds.
 */
package cn.galvivo.modules.qiniu.livertc.model.im;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;

import java.util.List;

public class QNSystemMsgBean implements BaseBean {
    public static final String KIND_IMAGE = "img";
    public static final String KIND_TEXT = "text";
    public String comeInBg;
    public List<SystemMsgBean.SystemMsgItem> list;
}
