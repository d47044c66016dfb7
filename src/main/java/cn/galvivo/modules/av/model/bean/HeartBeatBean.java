/*
 * Heartbeat response holder with a message, a living flag and optional live-level update data.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.av.ui.dialog.LiveLevelUpdateDialog;

public class HeartBeatBean implements BaseBean {

    public String msg;
    public boolean living;
    public LiveLevelUpdateDialog.LiveLevelUpdateBean live_level_update;
}
