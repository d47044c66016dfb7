/*
 * Wraps the list of DramaVideo entries returned in res.
 */
package cn.galvivo.modules.video_drama.model;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class DramaVideoResponse implements BaseBean {
    public List<DramaVideo> res;
}
