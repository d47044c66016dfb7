/*
 * Re-encodes a saved video from its serialized film cache in the background while a progress
 * dialog is shown. doInBackground loads the cache that sits beside the video's mp4 path, installs
 * it in SlideCache and lets the ExpressEncoder build its procedure. It then starts the encoder on
 * its own thread and polls until a listener callback marks it finished. Encoder progress reaches
 * the dialog through publishProgress. onPostExecute closes the dialog, then calls the result
 * callback or shows a failure toast.
 */
package cn.galvivo.modules.studio.util.render.encoder.express;

import android.app.Activity;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.encoder.ProgressListener;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

public class FilmEncodeTask extends AsyncTask<Video, Integer, Boolean> {
    /**
     * Written by the encoder's listener on another thread and read by the polling loop, hence
     * volatile.
     */
    private volatile boolean finished = false;
    private volatile boolean succeeded = false;

    private LoadingDialog progressDialog;
    private ExpressEncoder encoder;
    private Activity activity;
    private ResultCallback listener;

    public FilmEncodeTask(Activity activity, ExpressEncoder encoder, ResultCallback listener) {
        this.activity = activity;
        this.listener = listener;
        this.encoder = encoder;
    }

    @Override
    protected void onPreExecute() {
        AppUtil.keepScreenOn(activity);
        progressDialog = AppUtil.showProgressDialog(activity, "正在生成高清短片...");
    }

    @Override
    protected Boolean doInBackground(Video... params) {
        return runEncode(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onEncodeFinished(result);
    }

    /**
     * progress[0] is a percentage from 0 to 100, produced by the listener in runEncode.
     */
    protected void updateProgress(Integer... progress) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.setProgress(progress[0]);
    }

    protected void onEncodeFinished(final Boolean result) {
        AppUtil.cancelKeepScreenOn(activity);
        // The bar is shown full, and the dialog is dismissed 50 ms later on the main handler
        // before the result is reported.
        progressDialog.setProgress(100);
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.safeDismiss(progressDialog);
                if (result) {
                    if (listener != null)
                        listener.onResult();
                } else {
                    ToastUtil.showToast(activity, MyApplication.getResString(R.string.v_i_fail));
                }
            }
        }, 50);
    }

    @SuppressWarnings("WeakerAccess")
    protected Boolean runEncode(Video... params) {
        Video video = params[0];

        // The cache path is the video's mp4 path under rootDir with ".mp4" replaced by ".ser". A
        // non-null result from validateCache marks the cache as unusable and ends the task with
        // false.
        SlideFilmCache filmCache = (SlideFilmCache) FilmCacheHelper.loadObject(
                AppConfig.rootDir + video.getMp4Path().replace(".mp4", ".ser"));
        if (FilmCacheHelper.validateCache(filmCache) != null)
            return false;
        // The cache must be in SlideCache before ensureProcedure runs, because that method reads
        // it from there.
        SlideCache.INS().setFilm(filmCache);
        encoder.ensureProcedure();
        filmCache.setVideo(video);

        encoder.setListener(new ProgressListener() {
            @Override
            public void onProgress(float progress) {
                // Progress 0–1 becomes an int percent: 0.457 → 45.7 → 45.
                Float p = progress * 100;
                publishProgress(p.intValue());
            }

            @Override
            public void onFinished(long totalFrames) {
                succeeded = true;
                finished = true;
            }

            @Override
            public void onError(SlideException e) {
                finished = true;
                succeeded = false;
            }

            @Override
            public void onFrameProgress(float progress) {
            }

        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                encoder.start();
            }
        }).start();
        // Polls once a second; an interrupt is only printed and the wait goes on, so the task
        // returns only after onFinished or onError.
        while (!finished) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return succeeded;
    }
}
