/*
 * Lets the user set a nickname and an optional cropped avatar, then saves both. The user object
 * arrives as the serializable "user" extra, and the screen closes at once without it. Picking an
 * avatar opens a crop screen whose bitmap comes back through ActivityDispatchManager and is saved
 * locally under a relative path that also serves as the cloud path. Confirming uploads that file
 * if one was picked, updates the user on the server, and on success updates the local database,
 * posts an EditUserInfoEvent and finishes with RESULT_OK.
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
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.bean.eventbus.EditUserInfoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.slide.UserIconCropActivity;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.helper.ImageLoader;

import org.greenrobot.eventbus.EventBus;

/*
* 填写名字和选择头像
* */
public class NickNameAndHeadEditActivity extends BaseActivity implements View.OnClickListener {
    private EditTextWithDel nickNameInput;
    private RoundRectImageView headImage;
    private TextView doneButton;
    private TextView changeHintText;
    private User currentUser;
    /**
     * Relative path of the form users/<4 chars>/<uuid>, used as the file name under
     * AppConfig.rootDir and as the cloud path; null while no avatar was picked.
     */
    private String uploadedIconPath; // 头像在云存储中的路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_and_head);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        currentUser = (User) this.getIntent().getSerializableExtra("user");
        if (currentUser == null) {
            finish();
            return;
        }
        headImage = (RoundRectImageView) findViewById(R.id.edit_head);
        headImage.setOnClickListener(this);
        changeHintText = (TextView) findViewById(R.id.change_text);
        nickNameInput = (EditTextWithDel) findViewById(R.id.input_nick_name);
        doneButton = (TextView) findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refreshes the delete icon from the current length and the done button state on
                // every edit.
                nickNameInput.setDrawable(nickNameInput.length());
                updateDoneState();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == headImage) {
            pickHeadIcon();
        } else if (view.getId() == R.id.done) {
            confirmEdit();
        } else if (view.getId() == R.id.topBarLeftBtn) {
            Intent intent = new Intent();
            intent.putExtra("back", true);
            // The back button also returns RESULT_OK, the same result a successful save gives.
            setResult(RESULT_OK);
            this.finish();
        }
    }

    /*
    * 更新“完成”按钮的选中状态
    * */
    private void updateDoneState() {
        // Selection marks the button active; whitespace-only input counts as empty because of
        // trim.
        if (EmptyCheckUtil.hasText(nickNameInput.getText().toString().trim())) {
            doneButton.setSelected(true);
        } else {
            doneButton.setSelected(false);
        }
    }

    /*
    * 调用裁剪头像界面
    * */
    private void pickHeadIcon() {
        // The UUID pairs this request with the crop screen, which reports back to the listener
        // registered under the same code.
        String activityCode = AppUtil.getUUID();
        Intent intent = new Intent(this, UserIconCropActivity.class);
        intent.putExtra(BaseActivity.actCodeExtra, activityCode);
        intent.putExtra("isSquare", true);
        startActivity(intent);
        ActivityDispatchManager.INS.setDispatchListener(activityCode, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity activity, Object data) {
                // The crop screen is finished here, by the caller, in both the done and back
                // callbacks.
                activity.finish();
                Bitmap bitmap = (Bitmap) data;
                /////////////////// 头像本地缓存;
                uploadedIconPath = "users/" + AppUtil.getUUID().substring(0, 4) + "/" + AppUtil.getUUID();
                // The bitmap is compressed at quality 80; the preview and hint update only if the
                // file was written.
                if (ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + uploadedIconPath, 80)) {
                    ImageLoader.loadImage(headImage, uploadedIconPath, null, R.mipmap.mine_unlogin, false);
                    changeHintText.setText(getString(R.string.change_head));
                }
            }

            @Override
            public void onBack(BaseActivity activity) {
                activity.finish();
            }
        });
    }

    /*
    * 完成编辑内容
    * */
    private void confirmEdit() {
        final String nickName = nickNameInput.getText().toString().trim();
        if (EmptyCheckUtil.hasText(nickName)) {
            // The user object is changed before the save; with no avatar picked the icon becomes
            // null.
            currentUser.setIcon(uploadedIconPath);
            currentUser.setName(nickName);
            // updateDoneState selects the button by the same trimmed-text test, so this mirrors
            // the check above.
            if (doneButton.isSelected()) {
                // 上传数据到后台
                saveProfile(uploadedIconPath);
            }
        } else {
            // Clearing whitespace-only input before the toast also unselects the done button
            // through the watcher.
            nickNameInput.setText("");
            ToastUtil.showToast(NickNameAndHeadEditActivity.this, getString(R.string.nice_null));
        }
    }

    /*
    * 保存头像昵称到后台
    * */
    private void saveProfile(final String localIconPath) {
        // Runs the upload and the profile update off the UI thread behind a progress dialog.
        new AsyncTask() {
            Dialog progressDialog;
            boolean uploadSuccess = true;
            ServerResponse response;

            @Override
            protected Object doInBackground(Object[] params) {
                return saveInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onSaveResult((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(NickNameAndHeadEditActivity.this, getString(R.string.loading_data));
            }

            protected Boolean saveInBackground(String... params) {
                // Without a picked avatar only the profile is sent, and uploadSuccess stays true.
                if (localIconPath != null) {
                    uploadSuccess = CloudAdapter.INSTANCE.writeFile(localIconPath);
                }
                response = ServerApi.updateUserInfo(currentUser);
                // Both the server update and any upload must succeed; a failed upload with a
                // successful update still returns false.
                return response.getSuccess() && uploadSuccess;
            }

            protected void onSaveResult(Boolean result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(progressDialog);
                // On failure the dialog closes and the screen stays open, with the edits kept in
                // currentUser.
                if (result) {
                    UserDao.getInstance().update(currentUser);
                    EventBus.getDefault().post(new EditUserInfoEvent(""));
                    setResult(RESULT_OK);
                    NickNameAndHeadEditActivity.this.finish();
                }
            }
        }.execute(new String[0]);
    }
}
