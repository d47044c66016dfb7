/*
 * Single-instance holder for template, music and audio-category lists. The category getter tries
 * to load data from a file when its list is empty, and shuffles each category's audios once.
 */
package cn.galvivo.cache;

import cn.galvivo.bean.config.MusicConfig;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.server.SerializeUtil;
import cn.galvivo.server.bean.film.AudioCat;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum ThemesCache {

    INS;
    private boolean shuffled = false;

    private List<TemplateBase> templateList;
    private Map<String, List<MusicConfig>> music;
    private List<AudioCat> audioCatList;

    public List<TemplateBase> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<TemplateBase> templateList) {
        this.templateList = templateList;
    }

    public Map<String, List<MusicConfig>> getMusic() {
        return music;
    }

    public void setMusic(Map<String, List<MusicConfig>> music) {
        this.music = music;
    }

    /**
     * If the list is empty it calls SerializeUtil.readDramas on serializeData.txt, then checks the
     * field again. Still empty gives a new empty list; otherwise each category's audios are
     * shuffled in place, only once, as the shuffled flag is never reset, even by setAudioCatList.
     */
    public List<AudioCat> getAudioCatList() {
        if (EmptyCheckUtil.isEmptyCollection(audioCatList)) {
            SerializeUtil.readDramas("serializeData.txt");
        }
        if (EmptyCheckUtil.isEmptyCollection(audioCatList)) {
            audioCatList = new ArrayList<>();
        } else if (shuffled != true) {
            for (AudioCat cat : audioCatList) {
                Collections.shuffle(cat.getAudios());
            }
            shuffled = true;
        }
        return audioCatList;
    }

    public void setAudioCatList(List<AudioCat> audioCatList) {
        this.audioCatList = audioCatList;
    }
}
