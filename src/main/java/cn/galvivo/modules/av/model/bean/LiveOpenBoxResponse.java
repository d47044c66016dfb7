/*
 * Box-open result: a status, plus a forward URL and a forward description.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveOpenBoxResponse implements BaseBean{
    public int status;
    public String forward_url; // 转发到其他频道
    public String forward_desc; // 转发描述
}
