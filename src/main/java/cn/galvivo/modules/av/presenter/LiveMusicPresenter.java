/*
 * Loads karaoke song lists for the live room, either from the local music database or from the
 * server, and hands each page to a MusicListListener together with its page number. Local pages
 * are read on a background AsyncTask, which also removes records whose original, accompaniment or
 * lyric file is gone from disk. Remote lists and song choices go through asynchronous Retrofit
 * calls. Every callback checks the listener first, so after detachView, results still in flight
 * are not delivered. The static helpers find a fully downloaded song and delete a song's record
 * and files.
 */
package cn.galvivo.modules.av.presenter;

import android.os.AsyncTask;

import cn.galvivo.base.Base;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.LiveChooseMusicEvent;
import cn.galvivo.modules.av.callback.MusicListListener;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveChooseMusicResponse;
import cn.galvivo.modules.av.model.bean.LiveMusic;
import cn.galvivo.modules.av.model.bean.LiveSong;
import cn.galvivo.modules.av.model.dao.LiveMusicDao;
import cn.galvivo.net.retrofit.ColorVApiService;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.FileUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveMusicPresenter extends Base {

    private MusicListListener listener;

    public LiveMusicPresenter(MusicListListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the database query and the file checks off the main thread; onPostExecute then delivers
     * the page on the main thread.
     */
    private void loadLocalMusic(final int page, final int pageSize) {
        new AsyncTask<String, Void, List<LiveMusic>>() {
            @Override
            protected List<LiveMusic> doInBackground(String... strings) {
                return queryMusics(strings);
            }

            @Override
            protected void onPostExecute(List<LiveMusic> musics) {
                onMusicsLoaded(musics);
            }
            // A record is kept only if all three of its files exist; the first missing file puts
            // it on the delete list, and the remaining checks are skipped.
            protected List<LiveMusic> queryMusics(String... strings){
                List<LiveMusic> ret = LiveMusicDao.getInstance().queryPage(page, pageSize);
                List<LiveMusic> toBeDelete = new ArrayList<>();
                for (int i = 0; i < ret.size(); i++) {
                    LiveMusic music = ret.get(i);
                    if (!isFileExists(music.getOrigin_path())) {
                        toBeDelete.add(music);
                        continue;
                    }
                    if (!isFileExists(music.getAccompany_path())) {
                        toBeDelete.add(music);
                        continue;
                    }
                    if (!isFileExists(music.getLyric_path())) {
                        toBeDelete.add(music);
                        continue;
                    }
                }
                // Stale records are removed both from the returned page and from the database, so
                // a page can hold fewer than pageSize entries.
                ret.removeAll(toBeDelete);
                LiveMusicDao.getInstance().delete(toBeDelete);
                return ret;
            }

            protected void onMusicsLoaded(List<LiveMusic> musics){
                if (listener != null) {
                    listener.onMusicListLoaded(page, musics);
                }
            }
        }.execute();
    }

    /**
     * category picks the source: "local" reads the database, and the four other known values query
     * the server, each with a page size of 20; key is used only by search. An unknown category
     * starts nothing, and the listener is never called.
     */
    public void loadSongs(final int page, final String category, String key) {
        Call<LiveSong> call = null;
        ColorVApiService api = RetrofitManager.getInstance().getApi();
        switch (category) {
            case "local"://本地音乐

                loadLocalMusic(page, 20);
                break;
            case "chosen":
                call = api.getKaraokeChooseList(CurLiveInfo.getRoomIdString(), page, 20);
                break;
            case "selection":
                call = api.getKaraokeSelection(CurLiveInfo.getRoomIdString(), page, 20);
                break;
            case "singed":
                call = api.getKaraokeSongHistory(CurLiveInfo.getRoomIdString(), page, 20);
                break;
            case "search":
                call = api.searchKaraoke(page, 20, key);
                break;
            default:
        }
        // call stays null for the local branch, whose result arrives through the AsyncTask
        // instead.
        if (call != null) {
            call.enqueue(new Callback<LiveSong>() {
                @Override
                public void onResponse(Call<LiveSong> call, Response<LiveSong> response) {
                    LiveSong liveSong = response.body();
                    if (listener != null) {
                        if (liveSong != null) {
                            // A response with no body and a network failure both report the page
                            // with a null list.
                            listener.onMusicListLoaded(page, liveSong.songs);
                        } else {
                            listener.onMusicListLoaded(page, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<LiveSong> call, Throwable t) {
                    if (listener != null) {
                        listener.onMusicListLoaded(page, null);
                    }
                }
            });
        }
    }


    /**
     * 尝试寻找一个已经准备好的音乐，必须地址、伴奏、歌词都能找到才行
     */
    public static LiveMusic findReadyMusic(String songId) {
        // Returns null when the song has no record or when any one of its original, accompaniment
        // or lyric files is missing; unlike the paged loader, it leaves the record in place.
        LiveMusic music = LiveMusicDao.getInstance().findBySongId(songId);
        if (music == null) {
            return null;
        }
        if (!isFileExists(music.getOrigin_path())) {
            return null;
        }
        if (!isFileExists(music.getAccompany_path())) {
            return null;
        }
        if (!isFileExists(music.getLyric_path())) {
            return null;
        }
        return music;
    }

    static private boolean isFileExists(String filePath){
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Sends operation for songId to the server for the current room. State 401001 reports a
     * cleared playlist. State 200 posts a LiveChooseMusicEvent with the response data and then
     * reports true. Any other state, an empty body or a failure reports false.
     */
    public void chooseMusic(String operation, String songId) {
        ColorVApiService api = RetrofitManager.getInstance().getApi();
        Call<BaseResponse<LiveChooseMusicResponse>> call = api.chooseKaraokeSong(CurLiveInfo.getRoomIdString(), operation, songId);
        call.enqueue(new Callback<BaseResponse<LiveChooseMusicResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveChooseMusicResponse>> call, Response<BaseResponse<LiveChooseMusicResponse>> response) {
                BaseResponse<LiveChooseMusicResponse> rep = response.body();
                if (listener != null) {
                    if (rep != null) {
                        if (rep.state == 401001) {
                            listener.onPlaylistCleared();
                        } else {
                            if (rep.state == 200) {
                                EventBus.getDefault().post(new LiveChooseMusicEvent("choose music", rep.data));
                            }
                            listener.onPlayStateChanged(rep.state == 200);
                        }
                    } else {
                        listener.onPlayStateChanged(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveChooseMusicResponse>> call, Throwable t) {
                if (listener != null) {
                    listener.onPlayStateChanged(false);
                }
            }
        });
    }

    /**
     * Deletes the database record first, then the whole directory that holds the original track
     * file, with everything inside it.
     */
    public static void deleteMusic(LiveMusic liveMusic) {
        LiveMusicDao.getInstance().delete(liveMusic);
        deleteMusicFolder(liveMusic.getOrigin_path());
    }

    private static void deleteMusicFolder(String originPath) {
        File originFile = new File(originPath);
        File parent = originFile.getParentFile();
        if (parent.exists()) {
            FileUtil.INS.deleteFolder(parent.getAbsolutePath());
        }
    }

    public void detachView() {
        this.listener = null;
    }
}
