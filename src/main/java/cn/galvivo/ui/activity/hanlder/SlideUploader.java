/*
 * Makes sure a slide exists on the server, then starts UploadActivity if the local record has not
 * been uploaded. A slide with no server id is first saved through syncThenUpload, which updates
 * the local Video or Album row and calls upload again. With a server id, syncSlideId runs and
 * needsUpload picks the outcome: 1 starts the upload screen, 0 tells the listener it was skipped,
 * and -1 ends quietly.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.baidu.mobstat.StatService;

public class SlideUploader {

    private Activity activity;
    private Dialog progressDialog;


    public SlideUploader(Activity activity) {
        this.activity = activity;
    }

    public void upload(final Slide slide, final UploadListener listener) {
        // A slide with no type only gets a toast; the listener is not called.
        if (slide.getSlideType() == null) {
            ToastUtil.showToast(activity, MyApplication.getResString(R.string.s_f));
        } else {
            // After a successful save, syncThenUpload calls upload again, which takes the other
            // branch only if the slide now has a server id.
            if (slide.getIdInServer() == null) {
                syncThenUpload(slide, listener);
            } else {
                new AsyncTask<Void, Object, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Encodes three outcomes: 1 needs upload, 0 already uploaded or no local
                        // record, -1 sync failed.
                        boolean result = ServerApi.syncSlideId(slide);
                        if (result) {
                            return needsUpload(slide) ? 1 : 0;
                        }
                        return -1;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // A result of -1 reaches neither a toast nor the listener.
                        if (result == 1) {
                            if (slide instanceof Video) {
                                StatService.onEvent(activity, "film_upload_start", "");
                            } else if (slide instanceof Album) {
                                StatService.onEvent(activity, "album_upload_start", "");
                            }
                            Intent intent = new Intent(activity, UploadActivity.class);
                            intent.putExtra("slide", slide);
                            // Started for a result with request code 1024, so the reply arrives in
                            // the calling activity's onActivityResult.
                            activity.startActivityForResult(intent, 1024);
                        } else if (result == 0 && listener != null) {
                            listener.onUploadSkipped();
                        }
                    }
                }.execute();
            }
        }
    }


    private void syncThenUpload(final Slide slide, final UploadListener listener) {
        // The progress dialog is shown only on this path; the direct branch of upload runs without
        // one.
        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.loading_data));
        new AsyncTask<String, String, Integer>() {

            private String errorMsg;

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    // Returns 1 when the save succeeds and the local row is updated, -1 when the
                    // server refuses it, and -2 only from the catch block.
                    boolean result = ServerApi.saveSlide(slide);
                    if (result) {
                        if (slide instanceof Video) {
                            VideoDao.getInstance().update((Video) slide);
                        } else if (slide instanceof Album) {
                            AlbumDao.getInstance().update((Album) slide);
                        }
                        return 1;
                    }
                    return -1;
                } catch (ServerInterfaceException e) {
                    e.printStackTrace();
                    errorMsg = e.getMsg();
                }
                return -2;
            }

            @Override
            protected void onPostExecute(Integer result) {
                AppUtil.safeDismiss(progressDialog);
                if (result == 1) {
                    upload(slide, listener);
                } else if (result == -2 && EmptyCheckUtil.hasText(errorMsg)) {
                    if (listener != null) {
                        listener.onUploadError(errorMsg);
                    }
                } else {
                    ToastUtil.showToast(activity, MyApplication.getResString(R.string.submit_fail));
                }
            }
        }.execute();
    }

    // true when the local record exists and has not been uploaded yet
    private boolean needsUpload(Slide slide) {
        // Types 5 and 13 are looked up as Video and type 7 as Album. Any other type, or a missing
        // record, returns false. For example, a type 13 record with uploaded false returns true,
        // so upload starts the screen. upload has already checked that the type is not null, so
        // this unboxing is safe there.
        if (slide.getSlideType() == 5) {
            Video video = VideoDao.getInstance().findByCode(5, slide.getSlideCode());
            if (video != null) {
                return !video.getUploaded();
            }
        } else if (slide.getSlideType() == 13) {
            Video video = VideoDao.getInstance().findByCode(13, slide.getSlideCode());
            if (video != null) {
                return !video.getUploaded();
            }
        } else if (slide.getSlideType() == 7) {
            Album album = AlbumDao.getInstance().findByCode(7, slide.getSlideCode());
            if (album != null) {
                return !album.getUploaded();
            }
        }
        return false;
    }

    /**
     * Callbacks for the outcomes of upload that do not open UploadActivity.
     */
    public interface UploadListener {

        void onUploadSkipped();

        void onUploadError(String errorMsg);

    }

}
