/*
 * Builds a static lookup from share channel code to a TaskInfo holding a label, an icon and that
 * same code. Callers must run initShareWayMap before reading shareWayMap, which stays null until
 * then.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.server.bean.TaskInfo;

import java.util.HashMap;
import java.util.Map;

public class ShareWaysMap {
    public static Map<String,TaskInfo> shareWayMap;
    /**
     * Each call replaces the whole map with eight new entries, with labels read through
     * MyApplication.getResString at that moment.
     */
    public static void initShareWayMap(){
        shareWayMap = new HashMap<>();

        // The map key always equals the third TaskInfo argument, so a lookup by code returns an
        // entry carrying that code.
        shareWayMap.put("1",new TaskInfo(MyApplication.getResString(R.string.pyquan),R.drawable.app_share_circle,"1"));
        shareWayMap.put("2",new TaskInfo(MyApplication.getResString(R.string.weixin),R.drawable.app_share_wechat,"2"));
        shareWayMap.put("6",new TaskInfo(MyApplication.getResString(R.string.qq),R.drawable.app_share_qq,"6"));
        shareWayMap.put("7",new TaskInfo(MyApplication.getResString(R.string.kongjian),R.drawable.app_share_space,"7"));
        shareWayMap.put("4",new TaskInfo(MyApplication.getResString(R.string.weibo),R.drawable.app_share_weibo,"4"));
        shareWayMap.put("15",new TaskInfo(MyApplication.getResString(R.string.quan),R.drawable.app_share_colorv,"15"));
        shareWayMap.put("16",new TaskInfo(MyApplication.getResString(R.string.friend),R.drawable.app_share_friend,"16"));
        shareWayMap.put("18",new TaskInfo(MyApplication.getResString(R.string.group_bar),R.drawable.app_share_group,"18"));
    }
}
