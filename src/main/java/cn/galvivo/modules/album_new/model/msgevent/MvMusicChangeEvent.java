/*
 * Event message carrying a chosen MV music bean; the payload constructor passes an empty event
 * name, and the string constructor leaves the bean null.
 */
package cn.galvivo.modules.album_new.model.msgevent;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.eventbus.NewMessageEvent;

public class MvMusicChangeEvent extends NewMessageEvent {
    public MusicNetBeanResponse.MusicBean getMvMusicBean() {
        return mMvMusicBean;
    }

    private MusicNetBeanResponse.MusicBean mMvMusicBean;


    public MvMusicChangeEvent(String event) {
        super(event);
    }

    public MvMusicChangeEvent(MusicNetBeanResponse.MusicBean mvMusicBean) {
        super("");
        this.mMvMusicBean = mvMusicBean;
    }
}
