/*
 * Root description of a user's film: its audio tracks, an ordered module list and an MV reference.
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.AudioInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.MVInfo;

import java.util.List;

public class UserScenariosInfo implements BaseBean {
    public List<AudioInfo> audios;
    /**
     * Typed to the abstract base, so every element is a subclass instance whose type field names
     * its kind.
     */
    public List<ScenariosInfo> scenarios;
    public MVInfo mv;
}
