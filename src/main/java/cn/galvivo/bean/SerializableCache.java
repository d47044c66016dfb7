/*
 * Bundles music config lists keyed by string and a template list into one Serializable object.
 * Java serialization walks both collections, so their implementations and every MusicConfig and
 * TemplateBase inside them must be serializable, or writing fails with NotSerializableException.
 */
package cn.galvivo.bean;

import cn.galvivo.bean.config.MusicConfig;
import cn.galvivo.bean.config.TemplateBase;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SerializableCache implements Serializable {

    private static final long serialVersionUID = -5643163160925451587L;
    private Map<String, List<MusicConfig>> music; //音乐配置列表
    private List<TemplateBase> templateList;

    public Map<String, List<MusicConfig>> getMusic() {
        return music;
    }

    public void setMusic(Map<String, List<MusicConfig>> music) {
        this.music = music;
    }

    public List<TemplateBase> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<TemplateBase> templateList) {
        this.templateList = templateList;
    }

}
