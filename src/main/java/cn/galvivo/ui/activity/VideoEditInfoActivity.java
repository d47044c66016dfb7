/*
 * Edits a video's name and cover and returns the updated video to the caller. onCreate shows the
 * current cover at 16:9 and the name with a character count, afterTextChanged keeps videoName in
 * step with the edit box, and chooseCover opens the crop screen and, through a dispatch listener
 * tied to a fresh code, saves the cropped bitmap as a new local cover. saveInfo then finishes
 * without a result if nothing changed, uploads and updates on the server in the background when
 * the video has a server id, or otherwise updates only the local object.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.slide.StudioCoverCropActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

public class VideoEditInfoActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private Slide video;

    private String videoName;
    private ImageView coverView;
    private String coverPath;
    private TextView coverChangeView;
    private EditText infoEdit;
    private TextView infoNumView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);

        video = (Slide) getIntent().getSerializableExtra("video");
        // Without a video extra the screen closes at once; the return skips the setup below, which
        // dereferences video.
        if (video == null) {
            finish();
            return;
        }

        coverView = (ImageView) findViewById(R.id.cover);
        // Height is 9/16 of the screen width: on a 1080-pixel-wide screen, 9720 / 16 gives 607
        // pixels after integer division.
        coverView.getLayoutParams().height = MyApplication.getScreenRect().width() * 9 / 16;
        ImageLoader.loadImage(coverView, video.getLogoPath(), null, R.drawable.placeholder_160_90);

        coverChangeView = (TextView) findViewById(R.id.change_cover);
        infoEdit = (EditText) findViewById(R.id.info);
        infoNumView = (TextView) findViewById(R.id.info_num);
        // The counter starts at 0/60 and is overwritten below if the video already has a name.
        infoNumView.setText("0/60");

        videoName = video.getName();
        coverPath = video.getLogoPath();

        if (EmptyCheckUtil.hasText(videoName)) {
            infoEdit.setText(videoName);
            infoNumView.setText(videoName.length() + "/60");
            // Puts the cursor at the end of the prefilled name.
            infoEdit.setSelection(videoName.length());
        }
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        coverChangeView.setOnClickListener(this);
        // The watcher is added after the prefill, so the setText above does not reach
        // afterTextChanged.
        infoEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == coverChangeView) {
            chooseCover();
        } else if (view.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            saveInfo(videoName);
        } else if (view.getId() == R.id.back) {
            finish();
        }
    }

    private void chooseCover() {
        // The same code goes to the crop screen and is used to register the listener below,
        // pairing the two.
        final String actCode = AppUtil.getUUID();

        Intent intent = new Intent(this, StudioCoverCropActivity.class);
        intent.putExtra(actCodeExtra, actCode);

        // Albums ask for a square 480 by 480 crop; other videos send no size.
        if (video instanceof Album) {
            intent.putExtra("width", 480);
            intent.putExtra("height", 480);
        }
        startActivity(intent);

        // onDone receives the crop activity itself, closes it and treats extra as the cropped
        // Bitmap.
        ActivityDispatchManager.INS.setDispatchListener(actCode, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity activity, Object extra) {
                activity.finish();
                Bitmap bitmap = (Bitmap) extra;

                // The relative path is what is kept in coverPath and later compared with the
                // video's logo path; the file itself is written under AppConfig.rootDir.
                String coverPath = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                // coverPath and the preview change only if writing the JPEG at quality 80
                // succeeds; otherwise the previous cover stays.
                if (ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + coverPath, 80)) {

                    VideoEditInfoActivity.this.coverPath = coverPath;
                    ImageLoader.loadImage(coverView, coverPath, null, R.drawable.placeholder_160_90);
                }
            }

            @Override
            public void onBack(BaseActivity activity) {
                activity.finish();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        infoNumView.setText(s.length() + "/60");
        // Keeps the cursor at the end after every change.
        infoEdit.setSelection(s.length());

        videoName = s.toString();
    }


    private void saveInfo(final String name) {
        // Leaves without a result when both name and cover match the video; a null name skips this
        // check and goes on to save.
        if(name != null && name.equals(video.getName()) && video.getLogoPath().equals(coverPath)) {
            finish();
            return;
        }

        // Only videos that already have a server id get an upload and a server update; others are
        // changed only locally.
        if (video.getIdInServer() != null) {
            final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
            new AsyncTask<String, Long, Integer>() {

                @Override
                protected Integer doInBackground(String... params) {
                    // The cover is uploaded only when it changed. Path and etag are set on the
                    // video only after the upload succeeds.
                    if (!video.getLogoPath().equals(coverPath)) {
                        boolean ok = CloudAdapter.INSTANCE.writeFile(coverPath);
                        if (!ok) {
                            return -1;
                        }

                        video.setLogoPath(coverPath);
                        video.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + coverPath));
                    }

                    // The name is set on the video before the server call, so after a -2 result
                    // the object already carries the new name.
                    video.setName(name);
                    if(!ServerApi.updateSlideInfo(video)) {
                        return -2;
                    }

                    return 1;
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    AppUtil.safeDismiss(progressDialog);
                    // 1 returns the updated video, -1 means the cover upload failed and -2 the
                    // info update failed; on either failure the screen stays open for another try.
                    if(ret == 1) {
                        Intent data = new Intent();
                        data.putExtra("video", video);
                        setResult(RESULT_OK, data);

                        finish();
                    } else if (ret == -1) {
                        ToastUtil.showToast(VideoEditInfoActivity.this, MyApplication.getResString(R.string.cover_fail));
                    } else if (ret == -2) {
                        ToastUtil.showToast(VideoEditInfoActivity.this, MyApplication.getResString(R.string.video_fail));
                    }
                }

            }.execute();

        } else {
            // The local-only path applies the name, cover and its MD5 on the UI thread without
            // uploading anything.
            video.setName(name);
            video.setLogoPath(coverPath);
            video.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + coverPath));

            Intent data = new Intent();
            data.putExtra("video", video);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
