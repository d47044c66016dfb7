/*
 * Edits an existing post's name, description, cover image, head image and two permission flags,
 * then saves it to the server. onCreate fills the views from the PostBar passed in the intent and
 * stamps the current user on it as manager. Tapping the cover or head image opens a crop screen
 * and registers a dispatch listener under a fresh code. That listener saves the cropped bitmap
 * under AppConfig.rootDir and keeps the relative path. submit() runs in the background: it uploads
 * any changed images, copies the form into the post, calls PostApi.savePost and mirrors a success
 * into the local PostBarDao.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.dao.PostBarDao;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.slide.StudioCoverCropActivity;
import cn.galvivo.ui.activity.slide.UserIconCropActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.helper.ImageLoader;

public class EditPostActivity extends BaseActivity implements View.OnClickListener {


    private TextView nameView;
    private EditText infoView;
    private ImageView headView;
    private ImageView faceView, cancelView;
    private RelativeLayout faceBoxView;
    private TextView chooseFaceTextView;
    private TextView submitView;

    private PostBar post;

    private Dialog progressDialog;


    /**
     * Both paths are relative to AppConfig.rootDir. They start as the post's stored paths, and the
     * upload methods treat any difference from the post as a changed image.
     */
    private String logoPath;//本地路径
    private String iconPath;//本地路径

    private TextView infoCountView;
    private View adminAgreeView;
    private View everyoneScanView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);
        // The post extra is required: every later step in onCreate dereferences it.
        post = (PostBar) getIntent().getSerializableExtra("post");

        cancelView = (ImageView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);

        faceView = (ImageView) findViewById(R.id.face);
        chooseFaceTextView = (TextView) this.findViewById(R.id.choose_face_text);
        headView = (ImageView) this.findViewById(R.id.head);
        headView.setOnClickListener(this);
        nameView = (TextView) this.findViewById(R.id.name);
        infoView = (EditText) this.findViewById(R.id.info);
        infoCountView = (TextView) this.findViewById(R.id.info_num);
        submitView = (TextView) this.findViewById(R.id.submit);
        submitView.setOnClickListener(this);
        submitView.setSelected(true);
        faceBoxView = (RelativeLayout) this.findViewById(R.id.face_box);
        faceBoxView.setOnClickListener(this);

        adminAgreeView = findViewById(R.id.admin_agree);
        adminAgreeView.setOnClickListener(this);
        adminAgreeView.setSelected(post.getAdminAgree());
        everyoneScanView = findViewById(R.id.everyone_scan);
        everyoneScanView.setOnClickListener(this);
        everyoneScanView.setSelected(post.getEveryoneScan());

        //封面按640x390比例，高度根据屏幕宽度计算
        ViewGroup.LayoutParams params = faceBoxView.getLayoutParams();
        // Integer arithmetic keeps the 640:390 ratio. For a 1080 px wide screen the height is 1080
        // * 390 / 640 = 658 (658.125 truncated).
        params.height = MyApplication.getScreenRect().width() * 390 / 640;
        faceBoxView.setLayoutParams(params);

        logoPath = post.getLogoPath();
        iconPath = post.getIconPath();
        ImageLoader.loadImage(faceView, logoPath, null, null);
        ImageLoader.loadImage(headView, iconPath, null, null);
        nameView.setText(post.getName());
        infoView.setText(post.getInfo());

        //设置管理人
        Integer userId = ServerApi.getCurrentUserId();
        // This overwrites any manager already on the post with the current user, so saving makes
        // the editor the manager.
        post.setUserId(userId);
        User user = UserDao.getInstance().findByUserId(userId);
        post.setUserIcon(user.getIcon());
        post.setUserName(user.getName());

        if (post.getInfo() != null) {
            // The 48 is only the shown limit. No filter on infoView enforces it, so the count can
            // read above 48.
            infoCountView.setText(post.getInfo().length() + "/" + 48);
        } else {
            infoCountView.setText("0/" + 48);
        }
        infoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the view rather than s. The result is the same length and updates the
                // counter after every edit.
                int  length = infoView.getText().length() ;
                infoCountView.setText(length+"/" + 48);

            }
        });


    }

    @Override
    public void onClick(View v) {
        if (v == cancelView) {
            finish();
        } else if (v == faceBoxView) {
            // The code links this screen to the crop screen. It goes in the intent extra and keys
            // the listener registered below, so the crop screen's result reaches this callback.
            final String actCode = AppUtil.getUUID();
            Intent intent = new Intent(this, StudioCoverCropActivity.class);
            intent.putExtra("width", 640);
            intent.putExtra("height", 390);
            intent.putExtra(BaseActivity.actCodeExtra, actCode);
            startActivity(intent);
            ActivityDispatchManager.INS.setDispatchListener(actCode, new ActivityDispatchManager.DispatchListener() {
                @Override
                public void onDone(BaseActivity prev, Object data) {
                    // The listener owns closing the crop screen in both outcomes; otherwise it
                    // would stay on the stack above this one.
                    prev.finish();
                    Bitmap bitmap = (Bitmap) data;
                    String newPath = "photos/" + AppConfig.userImageDir + "/"
                            + AppUtil.getUUID() + ".jpg";
                    // logoPath changes only if the file write succeeds. A failed write keeps the
                    // old cover, so it is not uploaded.
                    if (ImageUtil.INS.saveBitmapToFile(
                            bitmap, AppConfig.rootDir + newPath, 80)) {
                        logoPath = newPath;
                        faceView.setImageBitmap(bitmap);
                        chooseFaceTextView.setText(MyApplication.getResString(R.string.change_cover));
                    }
                }

                @Override
                public void onBack(BaseActivity prev) {
                    prev.finish();
                }
            });
        } else if (v == submitView) {
            submit();
        } else if (v == headView) {
            final String actCode = AppUtil.getUUID();
            Intent intent = new Intent(getApplicationContext(), UserIconCropActivity.class);
            intent.putExtra("isSquare", true);
            intent.putExtra(BaseActivity.actCodeExtra, actCode);
            startActivity(intent);
            ActivityDispatchManager.INS.setDispatchListener(actCode, new ActivityDispatchManager.DispatchListener() {
                @Override
                public void onDone(BaseActivity prev, Object data) {
                    prev.finish();
                    Bitmap bitmap = (Bitmap) data;
                    // Here the new path is assigned before the write. If saving fails, iconPath
                    // still differs from the post's path, and submit will try to upload a file
                    // that was never written.
                    iconPath = "photos/" + AppConfig.userImageDir + "/"
                            + AppUtil.getUUID() + ".jpg";
                    if (ImageUtil.INS.saveBitmapToFile(
                            bitmap, AppConfig.rootDir + iconPath, 80)) {
                        ImageLoader.loadImage(headView, iconPath,
                                null, R.drawable.blackboard, false);
                    }
                }

                @Override
                public void onBack(BaseActivity prev) {
                    prev.finish();
                }
            });

        } else if (v == adminAgreeView) {
            adminAgreeView.setSelected(!adminAgreeView.isSelected());
        } else if (v == everyoneScanView) {
            everyoneScanView.setSelected(!everyoneScanView.isSelected());
        }
    }


    private void submit() {
        final String title = nameView.getText().toString();
        final String info = infoView.getText().toString();
        final boolean adminAgree = adminAgreeView.isSelected();
        final boolean everyoneScan = everyoneScanView.isSelected();
        // The dialog is kept in a field so onSubmitted can dismiss it on the UI thread whatever
        // the result.
        progressDialog = AppUtil.showProgressDialog(this,
                MyApplication.getResString(R.string.submit_post));
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // Both uploads always run: the icon first, then the logo, which sits on the left
                // of && so short-circuiting can't skip it. imagesReady is true only if both
                // succeed.
                boolean imagesReady = uploadIconIfChanged();
                imagesReady = uploadLogoIfChanged() && imagesReady;

                if (imagesReady) {
                    post.setName(title);
                    post.setInfo(info);
                    post.setLogoPath(logoPath);
                    // Etags are MD5s of the local files at rootDir plus the relative path, taken
                    // after any upload.
                    post.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + logoPath));
                    post.setIconPath(iconPath);
                    post.setIconEtag(Md5Util.fileMd5(AppConfig.rootDir + iconPath));
                    post.setAdminAgree(adminAgree);
                    // These fields are written to the post before savePost. After a -1 or -3
                    // result the post already holds the new paths, so a retry sees the images as
                    // unchanged and skips their upload.
                    post.setEveryoneScan(everyoneScan);

                    boolean done;
                    try {
                        // Result codes: 1 saved, -1 server reported not done, -2 an image upload
                        // failed, -3 the server call threw.
                        done = PostApi.savePost(post);
                    } catch (ServerInterfaceException e) {
                        return -3;
                    }
                    if (done) {
                        // The local copy is written only after the server accepts the post, so the
                        // database never holds an unsaved edit.
                        PostBarDao.getInstance().createOrUpdate(post);
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return -2;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // onPostExecute runs on the UI thread, so dismissing the dialog and finishing the
                // activity are allowed here.
                onSubmitted(result);
            }

            protected void onSubmitted(Integer result) {
                AppUtil.safeDismiss(progressDialog);
                // Only success closes the screen with RESULT_OK. Every failure code just removes
                // the dialog and leaves the form open for another try.
                if (result == 1) {// have been uploaded.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute(title, info);

    }


    protected boolean uploadLogoIfChanged() {
        // The check compares by string equality with the path the post held when the screen
        // opened, or the one it held after the last attempted submit.
        if (logoPath.equals(post.getLogoPath())) {
            return true;
        } else {// 图片地址有变更，需要替换云图片
            return CloudAdapter.INSTANCE.writeFile(logoPath);
        }
    }

    /**
     * Same rule as uploadLogoIfChanged, for the head image.
     */
    protected boolean uploadIconIfChanged() {
        if (iconPath.equals(post.getIconPath())) {
            return true;
        } else {// 图片地址有变更，需要替换云图片
            return CloudAdapter.INSTANCE.writeFile(iconPath);
        }
    }


}
