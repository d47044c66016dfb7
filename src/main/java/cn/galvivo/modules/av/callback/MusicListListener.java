/*
 * Reports a loaded page of music, the playlist being cleared, and changes in play state to a
 * listener.
 */
package cn.galvivo.modules.av.callback;

import cn.galvivo.modules.av.model.bean.LiveMusic;

import java.util.List;

public interface MusicListListener {
    void onMusicListLoaded(int page, List<LiveMusic> musicInfoList);
    void onPlaylistCleared();
    void onPlayStateChanged(boolean playing);
}
