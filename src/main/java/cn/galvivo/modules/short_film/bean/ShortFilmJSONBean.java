/*
 * Root model of a short film: video, logo, mute and audio settings, an optional MV with its
 * template, music and availability, and the list of scenarios.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.renderer.library.json.JsonValue;

import java.util.List;

public class ShortFilmJSONBean implements BaseBean {
    public int videoDuration;
    public String videoPath;
    public int hd;
    public String logoPath;//影片logo地址
    public boolean isOriginalMute = false;//是否静音原声
    public List<AudioJSONBean> audios;
    public JsonValue mv;
    public String mvPath;
    public String mvEtag;
    public boolean hasMv = false;
    public String mvCloudCode;
    public ShortFilmTemplateListBean.ShortFilmTemplateItemBean mvTemplate;
    public String mvAlertMsg = "";
    public boolean isMvAvailable;
    public MusicNetBeanResponse.MusicBean mvMusicBean;
    /**
     * Uses the raw ScenariosJSONBean type, so each scenario's data comes back as Object.
     */
    public List<ScenariosJSONBean> scenarios;
}
