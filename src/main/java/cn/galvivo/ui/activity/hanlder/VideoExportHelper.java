/*
 * Exports a Slide's MP4 to a folder the user chooses, through a naming dialog. exportVideo opens
 * the dialog at once when MyPreference holds an export folder. Otherwise it launches a file
 * manager with request code 1004, and handleResult, called from the host's result callback, stores
 * the chosen folder and opens the dialog. The highQuality field carries the quality choice across
 * that round trip. Confirming the dialog copies an MD5-verified local file, re-encodes a
 * high-quality version, or starts a download.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.VideoSession;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.DownLoadWorkActivity;
import cn.galvivo.modules.studio.util.render.encoder.express.ExpressEncoder;
import cn.galvivo.modules.studio.util.render.encoder.express.FilmEncodeTask;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.MyFileManagerActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.StreamUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoExportHelper {

    /**
     * Must be an Activity for the dialog and the encode task, which both cast it.
     */
    protected Context context;
    /**
     * When set, activities are started through this fragment so their results reach it.
     */
    protected Fragment fragment;
    protected Dialog dialog;

    public VideoExportHelper(Context context) {
        this.context = context;
    }

    protected void startIntent(Intent intent) {
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * With no fragment and a non-Activity context, this falls back to startActivity. No result
     * then comes back, and the dialog is never reopened.
     */
    protected void startIntentForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Entry for callers holding a Slide. The session is null, so slide must not be null.
     */
    public void handleResult(int requestCode, int resultCode, Intent data, Slide slide) {
        handleResult(requestCode, resultCode, data, null, slide);
    }

    /**
     * Entry for callers holding a VideoSession. The slide is taken from session.settingVideo.
     */
    public void handleResult(int requestCode, int resultCode, Intent data, VideoSession session) {
        handleResult(requestCode, resultCode, data, session, null);
    }

    protected void handleResult(int requestCode, int resultCode, Intent data, VideoSession session, Slide slide) {
        // Acts only on request code 1004 with extras present. The file extra becomes the new
        // export folder before the dialog reopens with the remembered quality.
        if (1004 == requestCode) {
            if (slide == null) {
                slide = session.settingVideo;
            }
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    MyPreference.INSTANCE.setLocalSave(bundle.getString("file"));
                    showExportDialog(slide, highQuality);
                }
            }
        }
    }

    /**
     * Kept between exportVideo and the picker result so that handleResult reopens the dialog with
     * the same quality.
     */
    private boolean highQuality = false;
    public void exportVideo(Slide slide, boolean highQuality) {
        this.highQuality = highQuality;
        // A saved folder skips the picker. Otherwise the picker starts in the Movies folder of
        // external storage.
        if (EmptyCheckUtil.hasText(MyPreference.INSTANCE.getLocalSave())) {
            showExportDialog(slide, highQuality);
        } else {
            Intent intent = new Intent(context, MyFileManagerActivity.class);
            intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies");
            this.highQuality = highQuality;
            startIntentForResult(intent, 1004);
        }
    }

    /**
     * Shared with the dialog listeners, which read the typed name from it.
     */
    private EditText nameEdit;
    private String fileName;

    private void showExportDialog(final Slide slide, final boolean highQuality) {
        // Inflating through the Activity cast means a non-Activity context throws
        // ClassCastException here.
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.export_dialog,(ViewGroup)((Activity) context).findViewById(R.id.export_dialog));
        TextView pathView = (TextView)view.findViewById(R.id.export_path);
        nameEdit = (EditText)view.findViewById(R.id.export_name);
        fileName = slide.getName();
        nameEdit.setText(fileName);
        // Selecting the default name lets the user replace it just by typing.
        Selection.selectAll(nameEdit.getText());

        // Shows the folder with the SD card root replaced by a readable label and a trailing
        // slash.
        pathView.setText(MyPreference.INSTANCE.getLocalSave().replace(SDCardUtil.INS.getSDPath(),MyApplication.getResString(R.string.sd_card))+"/");

        new AlertDialog.Builder(context).setTitle(MyApplication.getResString(R.string.d_video)).setView(view)
                .setPositiveButton(MyApplication.getResString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        fileName = nameEdit.getText().toString();
                        if (EmptyCheckUtil.hasText(fileName)) {
                            // Example: folder /sd/Movies and name trip give /sd/Movies/trip.mp4.
                            final String saveFullPath = MyPreference.INSTANCE.getLocalSave()+"/"+fileName+".mp4";
                            if (highQuality) {
                                // The high-quality file sits next to the normal one with _heigh
                                // before .mp4. For example, a/b.mp4 becomes rootDir plus
                                // a/b_heigh.mp4.
                                final String fullPathHeigh = AppConfig.rootDir+slide.getMp4Path().replace(".mp4","_heigh.mp4");
                                File file = new File(fullPathHeigh);
                                // A cached high-quality copy is reused only while the normal MP4's
                                // MD5 still equals the slide's etag.
                                if (file.exists() && Md5Util.fileMd5(AppConfig.rootDir+slide.getMp4Path()).equals(slide.getMp4Etag())) {
                                    try {
                                        StreamUtils.copyFile(file, new File(saveFullPath));
                                        AppUtil.requestMediaScan(context, saveFullPath);
                                        ToastUtil.showToast(context, MyApplication.getResString(R.string.d_s));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        ToastUtil.showToast(context,MyApplication.getResString(R.string.d_f));
                                    }
                                } else {
                                    // Otherwise the video is re-encoded into fullPathHeigh at
                                    // 1704x960 with the fixed parameters given. The slide must be
                                    // a Video for the cast, and the callback copies the result
                                    // only if the output file exists.
                                    ExpressEncoder expressEncoder = new ExpressEncoder(fullPathHeigh, new Rect(0, 0, 1704, 960), new Rect(0, 0, 1704, 960), 1600000, 0, false);
                                    new FilmEncodeTask((Activity) context, expressEncoder, new ResultCallback() {
                                        @Override
                                        public void onResult(Object... results) {
                                            File file = new File(fullPathHeigh);
                                            if (file.exists()) {
                                                try {
                                                    StreamUtils.copyFile(file, new File(saveFullPath));
                                                    AppUtil.requestMediaScan(context, saveFullPath);
                                                    ToastUtil.showToast(context, MyApplication.getResString(R.string.d_s));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    ToastUtil.showToast(context, MyApplication.getResString(R.string.d_f));
                                                }
                                            } else {
                                                ToastUtil.showToast(context, MyApplication.getResString(R.string.d_f));
                                            }

                                        }
                                    }).execute((Video) slide);
                                }
                            } else {
                                try {
                                    // Starts from the slide's own path but prefers the path of the
                                    // first stored Video or Album with the same etag, so a copy
                                    // cached under another record is reused.
                                    String mp4Path = slide.getMp4Path();
                                    // A race of album selects the album table. Anything else,
                                    // including null, is looked up as a video.
                                    if (!"album".equals(slide.getRace())) {
                                        List<Video> videos = VideoDao.getInstance().findByEtag(slide.getMp4Etag());
                                        if (EmptyCheckUtil.hasCollectionItems(videos)) {
                                            mp4Path = videos.get(0).getMp4Path();
                                        }
                                    } else {
                                        List<Album> albums = AlbumDao.getInstance().findByEtag(slide.getMp4Etag());
                                        if (EmptyCheckUtil.hasCollectionItems(albums)) {
                                            mp4Path = albums.get(0).getMp4Path();
                                        }
                                    }
                                    File file = new File(AppConfig.rootDir + mp4Path);
                                    // A local file is copied only when its MD5 matches the etag. A
                                    // stale or missing file falls through to a download.
                                    if (file.exists() && Md5Util.fileMd5(AppConfig.rootDir + mp4Path).equals(slide.getMp4Etag())) {
                                        StreamUtils.copyFile(file, new File(saveFullPath));
                                        AppUtil.requestMediaScan(context, saveFullPath);
                                        ToastUtil.showToast(context, MyApplication.getResString(R.string.d_s));
                                    } else {
                                        String mp4Url = slide.getMp4Url();
                                        // Downloads prefer the slide's own URL. Next comes the
                                        // user root plus the relative path, which also passes
                                        // rootDir plus mp4Path as the local target. With neither,
                                        // the export fails with a toast.
                                        if (EmptyCheckUtil.hasText(mp4Url)) {
                                            downloadVideo(mp4Url, saveFullPath, null);
                                        } else if (EmptyCheckUtil.hasText(mp4Path)) {
                                            String mp4UrlTry = AppConfig.getUserRootDir() + mp4Path;
                                            downloadVideo(mp4UrlTry, saveFullPath, AppConfig.rootDir + mp4Path);
                                        } else {
                                            ToastUtil.showToast(context, MyApplication.getResString(R.string.d_f));
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ToastUtil.showToast(context, MyApplication.getResString(R.string.d_f));
                                }
                            }
                            // Dismisses after any attempt, even while an encode or download is
                            // still running.
                            dialog.dismiss();
                        } else {
                            ToastUtil.showToast(context, MyApplication.getResString(R.string.w_n));
                        }
                    }
                })
                .setNegativeButton(MyApplication.getResString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(MyApplication.getResString(R.string.s_p), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Lets the user choose another folder. The picker's result returns through
                        // handleResult with code 1004, which reopens the dialog.
                        fileName = nameEdit.getText().toString();
                        dialog.dismiss();
                        Intent intent = new Intent(context, MyFileManagerActivity.class);
                        String exportPath = MyPreference.INSTANCE.getLocalSave();
                        // Falls back to the external Movies folder when no folder is saved.
                        if (EmptyCheckUtil.isBlankText(exportPath)) {
                            exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies";
                        }
                        intent.putExtra("path", exportPath);
                        startIntentForResult(intent, 1004);
                    }
                }).show();
    }

    private void downloadVideo(String url, String path, String localPath) {
        // Hands the URL and target over to DownLoadWorkActivity. localPath is null for the
        // direct-URL case, and the last flag is false.
        DownLoadWorkActivity.start(context, url, path, localPath, false);
    }
}
