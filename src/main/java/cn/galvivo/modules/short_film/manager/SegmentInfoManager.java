/*
 * Keeps the segment items shown for the short film: one item per scenario copied from
 * ShortFilmJSONManager, followed by an item of type "add". The singleton starts with only the
 * "add" item, and refresh rebuilds the whole list from the current scenarios.
 */
package cn.galvivo.modules.short_film.manager;

import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmSegmentInfoBean;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 片段信息
 */

public class SegmentInfoManager {
    private List<ShortFilmSegmentInfoBean> segments = new ArrayList<>();
    public List<ShortFilmSegmentInfoBean> getSegments() {
        return segments;
    }

    private static SegmentInfoManager instance;
    private SegmentInfoManager(){
        addAddItem();
    }

    public static SegmentInfoManager getInstance(){
        if(null == instance) {
            synchronized (SegmentInfoManager.class) {
                if(null == instance) {
                    instance = new SegmentInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null only for an empty list; otherwise pos must be a valid index. The list holds at
     * least the "add" item after construction or refresh.
     */
    public ShortFilmSegmentInfoBean getSegment(int pos) {
        if(EmptyCheckUtil.hasCollectionItems(segments)) {
            return segments.get(pos);
        }
        return null;
    }

    private void addAddItem() {
        ShortFilmSegmentInfoBean seg = new ShortFilmSegmentInfoBean();
        seg.type = "add";
        segments.add(seg);
    }

    public void refresh() {
        segments.clear();
        ShortFilmSegmentInfoBean bean;
        // Copies scenarios 0 through size-2, leaving the last one out; with 4 scenarios, for
        // example, the list gets 3 copies plus the "add" item.
        for(int i = 0; i < ShortFilmJSONManager.INS.getScenariosSize() - 1; i ++) {
            bean = new ShortFilmSegmentInfoBean();
            ScenariosJSONBean scenariosJSONBean = ShortFilmJSONManager.INS.getScenariosJSONBean(i);
            bean.type = scenariosJSONBean.type;
            bean.duration = scenariosJSONBean.duration;
            bean.vista_path = scenariosJSONBean.vista_path;
            segments.add(bean);
        }
        addAddItem();
    }

    public void release() {
        instance = null;
    }
}
