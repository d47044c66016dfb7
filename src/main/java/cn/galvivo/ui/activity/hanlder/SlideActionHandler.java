/*
 * Handles user actions on slides and videos: opening a video's material screen, toggling a slide's
 * favorite on the server, jumping to a video, and loading a slide by its server id. Each network
 * call runs in an AsyncTask's background thread while a progress dialog, stored in the inherited
 * dialog field, is shown. On the UI thread, onPostExecute dismisses that dialog before the result
 * is applied. Favoriting needs a logged-in session; without one the login screen is opened
 * instead.
 */
package cn.galvivo.ui.activity.hanlder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.MaterialActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.ToastUtil;

import com.baidu.mobstat.StatService;

public class SlideActionHandler extends VideoExportHelper {

    public SlideActionHandler(Context context) {
        super(context);
    }

    private void gotoLogin() {
        RegisterAndLoginActivity.start10(context, true, false);
    }

    public void openVideoMaterial(Video video) {
        // A video whose renderer value is above AppConfig.sessionPort gets a toast instead of
        // opening MaterialActivity.
        if (video.getRenderer() > AppConfig.sessionPort) {
            ToastUtil.showToast(context, MyApplication.getResString(R.string.u_app));
        } else {
            Intent intent = new Intent(context, MaterialActivity.class);
            intent.putExtra("video", video);
            startIntent(intent);
        }
    }

    /**
     * Nothing is sent unless logged in; the stat_* values are passed unchanged to
     * ServerApi.favVideo.
     */
    public void favoriteSlide(Slide slide, String stat_action_key, String stat_action_id, String stat_color, String stat_version) {
        if (ServerApi.isLoggedIn()) {
            doFavorite(slide, stat_action_key, stat_action_id, stat_color, stat_version);
        } else {
            gotoLogin();
        }
    }

    private void doFavorite(final Slide slide, final String stat_action_key, final String stat_action_id, final String stat_color, final String stat_version) {
        // faved is the target state, the inverse of the current flag: a slide that is currently
        // favorited yields false, which sends an unfavorite request.
        final boolean faved = !slide.getFaved();
        if (faved) {
            StatService.onEvent(context, "squre_video_fav", "");
        } else {
            StatService.onEvent(context, "squre_video_unfav", "");
        }
        dialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.submit));
        new AsyncTask() {

            @Override
            protected Integer doInBackground(Object[] params) {
                boolean success = ServerApi.favVideo(slide.getIdInServer(), faved, slide.getCatId(), stat_action_key, stat_action_id, stat_color, stat_version);
                // The boolean outcome is mapped to 1 or -1 so that the UI-thread handler can
                // branch on the integer.
                return success ? 1 : -1;
            }

            @Override
            protected void onPostExecute(Object result) {
                this.onFavoriteResult((Integer) result);
            }

            // The local flag and count change only after the server confirms, so a failed request
            // leaves the slide as it was. A favorite raises the count by one and an unfavorite
            // lowers it by one, e.g. 5 becomes 6 or 4.
            protected void onFavoriteResult(Integer result) {
                AppUtil.safeDismiss(dialog);
                if (result == 1) {
                    slide.setFaved(faved);
                    if (faved) {
                        slide.setFavCount(slide.getFavCount() + 1);
                        ToastUtil.showToast(context, "收藏成功");
                    } else {
                        slide.setFavCount(slide.getFavCount() - 1);
                        ToastUtil.showToast(context, "取消收藏成功");
                    }
                } else {
                    ToastUtil.showToast(context, MyApplication.getResString(R.string.submit_fail));
                }
            }

        }.execute(new String[0]);
    }

    public void jumpToVideo(Integer itemId, String stat_source) {
        UnifyJumpHandler.INS.jumpToVideo(context, stat_source, itemId, null);
    }

    /**
     * The callback receives the slide only when ServerApi.getSlide returns non-null; on null the
     * user sees the slide_deleted toast and the callback is never invoked.
     */
    public void fetchSlide(final Integer idInServer, final Callbacks.ResultCallback callback) {
        dialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.get_video_msg));
        new AsyncTask<Integer, Void, Boolean>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask orders these, so the
            // UI thread sees the loaded value.
            private Slide slide;

            @Override
            protected Boolean doInBackground(Integer[] params) {
                slide = ServerApi.getSlide(idInServer);
                return slide != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                this.onSlideLoaded(result);
            }

            protected void onSlideLoaded(Boolean success) {
                AppUtil.safeDismiss(dialog);
                if (success) {
                    callback.onResult(slide);
                } else {
                    ToastUtil.showToast(context, context.getString(R.string.slide_deleted));
                }
            }

        }.execute(new Integer[0]);
    }

}
