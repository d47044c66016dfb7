/*
 * Asks the server whether a karaoke song has changed and tells the listener whether to keep it or
 * drop it. checkMusicUpdate sends the song's origin, accompaniment and lyric MD5s while a progress
 * dialog is shown. A non-empty info text in the reply opens a choice dialog, while an empty reply
 * or a network failure reports the song as removed. release detaches the context and listener, so
 * a reply that arrives afterwards only dismisses the progress dialog.
 */
package cn.galvivo.modules.av.presenter;

import android.app.Dialog;
import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.modules.av.callback.LiveMusicListener;
import cn.galvivo.modules.av.model.bean.LiveMusic;
import cn.galvivo.modules.av.model.bean.MusicUpdateInfo;
import cn.galvivo.modules.av.model.bean.MusicUpdatePostInfo;
import cn.galvivo.net.retrofit.ColorVApiService;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MusicUpdatePresenter extends Base {
    private Context context;
    private LiveMusicListener callback;

    public MusicUpdatePresenter(Context context, LiveMusicListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void checkMusicUpdate(final LiveMusic music) {
        // After release the context is null, so no request is sent.
        if (context == null) {
            return;
        }
        final Dialog progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.loading));
        ColorVApiService api = RetrofitManager.getInstance().getApi();
        MusicUpdatePostInfo requestInfo = new MusicUpdatePostInfo();
        requestInfo.origin_md5 = music.getOrigin_md5();
        requestInfo.accompany_md5 = music.getAccompany_md5();
        requestInfo.lyric_md5 = music.getLyric_md5();
        api.updateKaraokeSong(music.getSong_id(), requestInfo).enqueue(new Callback<MusicUpdateInfo>() {
            @Override
            public void onResponse(Call<MusicUpdateInfo> call, Response<MusicUpdateInfo> response) {
                // Dismissed before the callback check, so the progress dialog closes even after
                // release.
                AppUtil.safeDismiss(progressDialog);
                if (callback == null) {
                    return;
                }
                // A missing body or blank info is reported through onMusicRemoved, the same as a
                // network failure.
                if (response == null || response.body() == null ||
                        !EmptyCheckUtil.hasText(response.body().info)) {
                    callback.onMusicRemoved(music);
                } else {
                    showUpdateDialog(response.body().info, music);
                }
            }

            @Override
            public void onFailure(Call<MusicUpdateInfo> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
                if (callback != null) {
                    callback.onMusicRemoved(music);
                }
            }
        });
    }

    private void showUpdateDialog(String info, final LiveMusic music) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleText(MyApplication.getResString(R.string.music_update));
        dialog.setContentText(info);
        dialog.setLeftText(MyApplication.getResString(R.string.play));
        dialog.setRightText(MyApplication.getResString(R.string.download_now));
        // The positive choice passes the song to LiveMusicPresenter.deleteMusic and then reports
        // it through onMusicAdded. The negative choice reports it through onMusicRemoved.
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                LiveMusicPresenter.deleteMusic(music);
                if (callback != null) {
                    callback.onMusicAdded(music);
                }
            }

            @Override
            public void onNegative() {
                if (callback != null) {
                    callback.onMusicRemoved(music);
                }
            }
        });
        dialog.show();
    }

    /**
     * Call this when the owner goes away, so that pending requests stop using the old context and
     * listener.
     */
    public void release() {
        context = null;
        callback = null;
    }
}
