/*
 * Lets the user write a short description for a video passed in the intent and then publish it.
 * onCreate reads the "video" and "post_id" extras, closes at once when no video is given, and ties
 * a length counter to the description field. The right top-bar button checks the text and starts
 * submitVideo. Its background task uploads the MP4 and then the logo through CloudAdapter, and
 * only then calls ServerApi.publishVideo; the progress dialog message follows the stage reported
 * through publishProgress. On success the activity returns RESULT_OK and finishes, while the left
 * button asks for confirmation before leaving.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

public class ClipVideoShareActivity extends BaseActivity implements View.OnClickListener {
    private EditText contentEdit;
    private TextView lengthText;
    private CounterWatcher counterWatcher;
    /**
     * Upper bound on the description length; the LengthFilter enforces it and the counter shows it
     * as the denominator, e.g. "12/50".
     */
    private static int MAX_LENGTH = 50;

    private ImageView logoView;

    private Video video;
    /**
     * Defaults to 0 when the intent has no "post_id" extra and is passed unchanged to
     * publishVideo.
     */
    private Integer postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quan_video_share);
        video = (Video) getIntent().getSerializableExtra("video");
        postId = getIntent().getIntExtra("post_id", 0);

        // Without a video there is nothing to show or upload, so the activity finishes and returns
        // before any view lookup; getLogoPath below would otherwise be called on null.
        if (null == video) {
            finish();
            return;
        }

        contentEdit = (EditText) findViewById(R.id.upload_content_ev);
        lengthText = (TextView) findViewById(R.id.upload_length_tv);

        // The filter cuts typed or pasted text at MAX_LENGTH characters, so the counter never goes
        // past 50/50.
        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        counterWatcher = new CounterWatcher();
        contentEdit.addTextChangedListener(counterWatcher);
        // Called once by hand so the counter shows "0/50", or the current length, before the first
        // edit.
        counterWatcher.afterTextChanged(contentEdit.getText());
        contentEdit.requestFocus();

        logoView = (ImageView) findViewById(R.id.logo);
        ImageLoader.loadImage(logoView, video.getLogoPath(), null,
                R.drawable.placeholder_100_100, false);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            AppUtil.closeKeyBoard(this);
            confirmExit();
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            // Blank or whitespace-only text is rejected first, then anything under 10 characters,
            // so an accepted description is 10 to 50 characters long.
            if (EmptyCheckUtil.isBlankText(contentEdit.getText().toString())) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.can_des));
                return;
            }
            if (contentEdit.getText().length() < 10) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.des) + 10 + MyApplication.getResString(R.string.word));
                return;
            }
            AppUtil.closeKeyBoard(this);
            submitVideo();
        }
    }

    private void submitVideo() {
        final String content = contentEdit.getText().toString();

        // Raw AsyncTask: doInBackground receives the empty String array passed to execute and
        // returns a Boolean, and progress values are Integer pairs.
        new AsyncTask() {
            private LoadingDialog dialog;

            protected void onPreExecute() {
                dialog=AppUtil.getProgressDialog(ClipVideoShareActivity.this, MyApplication.getResString(R.string.handle));
                AppUtil.safeShow(dialog);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                // Each progress array is {percent, stage}. This task reports stage 1 for uploading
                // and stage 2 for submitting.
                updateProgress((Integer[]) values);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return upload((String[]) params);
            }

            protected void onPostExecute(Object result) {
                handleResult((Boolean) result);
            }

            protected Boolean upload(String... params) {
                CloudAdapter.UploadListener listener = new CloudAdapter.UploadListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Video upload progress is tagged with stage 1 so the dialog shows the
                        // uploading message.
                        publishProgress(new Integer[]{progress, 1});
                    }

                    @Override
                    public void onError(String msg) {
                    }

                    @Override
                    public void onFinish(boolean completed) {
                    }
                };

                // The steps run in order and stop at the first failure: MP4 upload, logo upload,
                // then the publish call. The server post happens only after both files are
                // written.
                boolean result = CloudAdapter.INSTANCE.writeFile(video.getMp4Path(), listener);
                if (!result) return false;

                result = CloudAdapter.INSTANCE.writeFile(video.getLogoPath());
                if (!result) return false;

                // Switches the dialog to the submit message and resets progress to 0 before the
                // server call.
                publishProgress(new Integer[]{0, 2});

                result = ServerApi.publishVideo(content, video, postId);

                return result;
            }

            // Runs on the UI thread. It maps stage 0, 1 and 2 to the encoding, uploading and
            // submit messages, leaves the message unchanged for any other code, and then sets the
            // percentage.
            protected void updateProgress(Integer... values) {
                int progress = values[0];
                int type = values[1];
                if (type == 0) {
                    dialog.setMessage(MyApplication.getResString(R.string.encoding));
                } else if (type == 1) {
                    dialog.setMessage(MyApplication.getResString(R.string.uploading));
                } else if (type == 2) {
                    dialog.setMessage(MyApplication.getResString(R.string.submit));
                }
                dialog.setProgress(progress);
            }

            // On false the activity stays open with the text intact, so the user can send again.
            protected void handleResult(Boolean result) {
                AppUtil.safeDismiss(dialog);
                if (result) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showToast(ClipVideoShareActivity.this, MyApplication.getResString(R.string.handle_fail));
                }
            }

        }.execute(new String[0]);
    }

    /**
     * The right button finishes without publishing; the left button only dismisses the dialog.
     */
    private void confirmExit() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);
        TextView btnLeft = (TextView) dialog.findViewById(R.id.btn_left);
        TextView btnRight = (TextView) dialog.findViewById(R.id.btn_right);

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        AppUtil.safeShow(dialog);
    }

    private class CounterWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the current length over the limit.
            lengthText.setText(s.length() + "/" + MAX_LENGTH);
        }
    }
}
