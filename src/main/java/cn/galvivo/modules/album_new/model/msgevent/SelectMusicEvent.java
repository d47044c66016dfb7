package cn.galvivo.modules.album_new.model.msgevent;

import cn.galvivo.bean.eventbus.NewMessageEvent;
import cn.galvivo.server.bean.film.ResourceAudio;

import java.util.List;

/**
 * Carries the music tracks chosen for the album.
 */
public class SelectMusicEvent extends NewMessageEvent {
    public List<ResourceAudio> audioList;

    public SelectMusicEvent(String event) {
        super(event);
    }
}
