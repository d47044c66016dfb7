package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Beauty level settings; the static list and curLiveBeauty are shared across the whole process.
 */
public class LiveBeautyBean implements BaseBean {

    //美颜信息
    public LiveBeauty live_beauty; //美颜等级信息
    public List<LiveBeauty> list; //美颜等级数组
    public static List<LiveBeauty> liveBeautys = new ArrayList<>();
    public static LiveBeauty curLiveBeauty;

    static {
        // The defaults use levels "0" to "4"; only level "2" starts selected, and that same
        // instance is curLiveBeauty, so a change to one shows in the other.
        liveBeautys.add(new LiveBeauty("0",0, 0, 0, 0, false, false)); //关闭美颜
        liveBeautys.add(new LiveBeauty("1",2, 3, 0, 1, true, false));
        curLiveBeauty = new LiveBeauty("2",4, 4, 1, 3, true, true); //默认美颜
        liveBeautys.add(curLiveBeauty);
        liveBeautys.add(new LiveBeauty("3",6, 5, 1, 5, true, false));
        liveBeautys.add(new LiveBeauty("4",8, 6, 4, 7, true, false));
    }
    /**
     * Replaces the shared list with newLiveBeautys and sets selected on each entry whose level
     * equals cur.level. A null newLiveBeautys, a null cur with a non-empty list, or an entry with a
     * null level throws NullPointerException. Passing liveBeautys itself leaves it empty, because
     * clear runs before addAll.
     */
    public static void resetLiveBeautys(List<LiveBeauty> newLiveBeautys, LiveBeauty cur) {
        if (liveBeautys == null) {
            liveBeautys = new ArrayList<>();
        } else {
            liveBeautys.clear();
        }

        curLiveBeauty = cur;
        liveBeautys.addAll(newLiveBeautys);
        for (int i = 0; i < liveBeautys.size(); i++) {
            LiveBeauty one = liveBeautys.get(i);
            // Matching is by level string, not identity, so every entry sharing that level is
            // selected and cur need not be in the list.
            if (one.level.equals(cur.level)) {
                one.selected = true;
            } else {
                one.selected = false;
            }
        }
    }

    public static class LiveBeautyReq implements BaseBean {
        public LiveBeauty live_beauty;
    }

    public static class LiveBeauty implements BaseBean{
        public String level;
        public int white; //美白
        public int blur;//磨皮
        public int eye; //眼睛
        public int face; //脸型
        public boolean editable; //是否可编辑
        public boolean selected; //是否选中
        public LiveBeauty() {
        }
        public LiveBeauty(String level, int white, int blur, int eye, int face, boolean editable, boolean selected) {
            this.level = level;
            this.white = white;
            this.blur = blur;
            this.eye = eye;
            this.face = face;
            this.editable = editable;
            this.selected = selected;
        }
    }
}
