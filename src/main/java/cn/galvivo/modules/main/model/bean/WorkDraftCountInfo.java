/*
 * Plain counters for collections, groups, uploaded works, lives and materials, each defaulting to
 * 0.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

public class WorkDraftCountInfo implements BaseBean {
    public int collection_count;
    public int group_count;
    public int uploadwork_count;
    public int live_count;
    public int material_count;
}
