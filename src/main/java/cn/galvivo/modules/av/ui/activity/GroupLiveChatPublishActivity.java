/*
 * Lets a host prepare a group live room before it starts: it shows a camera preview, takes a cover
 * photo or a cropped image, a title of up to 20 characters, a privacy flag and at most one share
 * target. launch packs the room data into extras, and onCreate reads them back and closes at once
 * when roomId is 0. A new cover is written under AppConfig.rootDir by the crop callback and
 * remembered in coverPath. startGroupLive runs an AsyncTask that uploads that cover, updates the
 * room on the server and may request share data. When sharing starts, pendingPublish defers
 * publishRoom until onResume; otherwise publishRoom runs straight away and opens
 * GroupLiveChatActivity.
 */
package cn.galvivo.modules.av.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.CaiCoin;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.model.bean.UpGroupInfo;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.shoot.capture.CameraController;
import cn.galvivo.modules.shoot.capture.MicrophoneChecker;
import cn.galvivo.modules.shoot.capture.PermissionHelper;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.activity.slide.StudioCoverCropActivity;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class GroupLiveChatPublishActivity extends BaseActivity implements View.OnClickListener, RecordStateListener {

    /**
     * Set to true by publishRoom just before the room data is handed to GroupLiveInfo and this
     * screen finishes.
     */
    private boolean published;

    /**
     * The extra keys must match the ones onCreate reads exactly, for example "logourl" and
     * "groupid" in lower case. When newTask is true the intent goes through
     * PushHelper.openInNewTask; otherwise the given context starts it directly.
     */
    public static void launch(Context context, boolean newTask, String logoUrl, String shareUrl, String groupId, int roomId, boolean needBindPhone) {
        Intent intent = new Intent(context, GroupLiveChatPublishActivity.class);
        intent.putExtra("roomId", roomId);
        intent.putExtra("logourl", logoUrl);
        intent.putExtra("shareurl", shareUrl);
        intent.putExtra("groupid", groupId);
        intent.putExtra("bindphone", needBindPhone);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The same object as this activity; the async task uses it for its error toast and publishRoom
     * passes it to GroupLiveChatActivity.start.
     */
    private Context context;

    private CameraTextureView cameraView;
    /**
     * Built in initViews with this activity as its RecordStateListener, so camera and audio state
     * changes arrive in onRecordChanged.
     */
    private CameraController cameraHelper;
    /**
     * Created lazily the first time the user taps the positive button of the permission dialog,
     * and released in onDestroy.
     */
    private PermissionHelper permissionHelper;
    private MicrophoneChecker deviceChecker;
    /**
     * Path of the file the external camera app writes into; onActivityResult passes it to the crop
     * screen.
     */
    private String photoPath;
    /**
     * showPermissionDialog dismisses any dialog held here before replacing it, so no more than one
     * is shown through this field.
     */
    private MessageDialog permissionDialog;

    private RelativeLayout topLayout;
    private RelativeLayout coverChangeLayout;
    private LinearLayout sharePublishLayout;
    private LinearLayout addPhotoTitleLayout;
    private LinearLayout addPhotoLayout;

    private CheckBox secretCheckBox;
    private CheckBox wechatCheckBox;
    private CheckBox momentsCheckBox;
    private CheckBox qqCheckBox;
    private CheckBox qzoneCheckBox;

    private ImageView closeImage;
    private ImageView addPhotoImage;
    private ImageView anchorPhotoImage;

    private EditText titleInput;

    private TextView startLiveButton;
    private TextView secretText;

    /**
     * Mirrors the secret check box; the check box listener and the label click keep the two in
     * step.
     */
    private boolean isSecret;
    /**
     * Last keyboard state decided by the global layout listener; layout moves happen only when
     * this flag flips.
     */
    private boolean keyboardVisible;

    /**
     * Path relative to AppConfig.rootDir, such as "photos/<userImageDir>/<uuid>.jpg". When it has
     * text, the publish task uploads that file and uses it as the logo instead of logoUrl.
     */
    private String coverPath;
    private Uri imageUri;
    private String coverNetPath;

    private int roomId;
    private String groupId;
    private String logoUrl;
    private String shareUrl;
    private String title;
    /**
     * Filled from the update response's total_cm and passed on to GroupLiveInfo by publishRoom.
     */
    private String totalCm;

    /**
     * Must be true before startGroupLive goes on; it is set by an existing logoUrl or by a crop
     * that saved successfully.
     */
    private boolean hasCover = false;
    /**
     * Set when sharing begins and consumed by the next onResume, so the room is published after
     * the user comes back from sharing.
     */
    private boolean pendingPublish = false;

    /**
     * Holds the four share boxes in field order so selectShareBox can uncheck every box except the
     * tapped one.
     */
    private CheckBox[] shareCheckBoxes = new CheckBox[4];

    /**
     * Starts from the "bindphone" extra and is cleared only by a BindPhoneSuccessEvent tagged
     * "grouplive".
     */
    private boolean needBindPhone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_publish_group_live_chat);
        // Registering before the roomId check means an early finish still reaches onDestroy, which
        // unregisters; the null checks there cover the camera objects that were never built.
        EventBus.getDefault().register(this);

        roomId = getIntent().getIntExtra("roomId", 0);
        groupId = getIntent().getStringExtra("groupid");
        logoUrl = getIntent().getStringExtra("logourl");
        shareUrl = getIntent().getStringExtra("shareurl");
        needBindPhone = getIntent().getBooleanExtra("bindphone", false);
        // A missing or zero room id closes the screen before any view or camera setup runs.
        if (roomId == 0) {
            finish();
            return;
        }

        // Runtime permissions are requested with request code 2 before the camera preview is
        // built; the boolean result is not used here.
        checkPermissions();
        initViews();
        initKeyboardListener();
        initCover();
    }

    private void initViews() {
        cameraView = (CameraTextureView) findViewById(R.id.surface_view);
        // The controller drives the texture view and reports state to this activity through the
        // RecordStateListener methods at the end of the class.
        cameraHelper = new CameraController(cameraView, this, true);
        deviceChecker = new MicrophoneChecker();

        topLayout = (RelativeLayout) findViewById(R.id.rl_top);

        secretCheckBox = (CheckBox) findViewById(R.id.cb_secret);
        closeImage = (ImageView) findViewById(R.id.iv_close);
        addPhotoImage = (ImageView) findViewById(R.id.iv_add_photo);
        titleInput = (EditText) findViewById(R.id.et_input_title);

        wechatCheckBox = (CheckBox) findViewById(R.id.cb_wechat);
        momentsCheckBox = (CheckBox) findViewById(R.id.cb_pengyouquan);
        qqCheckBox = (CheckBox) findViewById(R.id.cb_qq);
        qzoneCheckBox = (CheckBox) findViewById(R.id.cb_qzone);
        startLiveButton = (TextView) findViewById(R.id.tv_start_live);
        sharePublishLayout = (LinearLayout) findViewById(R.id.ll_share_publish);
        addPhotoTitleLayout = (LinearLayout) findViewById(R.id.ll_add_photo_title);
        coverChangeLayout = (RelativeLayout) findViewById(R.id.rl_change_cover);
        addPhotoLayout = (LinearLayout) findViewById(R.id.ll_add_photo);
        anchorPhotoImage = (ImageView) findViewById(R.id.iv_anchor_photo);
        secretText = (TextView) findViewById(R.id.tv_secert);

        AppUtil.INS.adjustTopContainer(this, topLayout, AppUtil.dp2px(28));

        // The array order matters only for iteration; getShareChannel checks the boxes through
        // their own fields in a fixed order.
        shareCheckBoxes[0] = wechatCheckBox;
        shareCheckBoxes[1] = momentsCheckBox;
        shareCheckBoxes[2] = qqCheckBox;
        shareCheckBoxes[3] = qzoneCheckBox;

        closeImage.setOnClickListener(this);
        addPhotoImage.setOnClickListener(this);
        wechatCheckBox.setOnClickListener(this);
        momentsCheckBox.setOnClickListener(this);
        qqCheckBox.setOnClickListener(this);
        qzoneCheckBox.setOnClickListener(this);
        startLiveButton.setOnClickListener(this);
        anchorPhotoImage.setOnClickListener(this);

        // The unchecked alpha of 0.8 matches the value the change listener restores; a checked box
        // uses 0.85.
        secretCheckBox.setAlpha(0.8f);
        secretCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSecret = isChecked;
                if (isChecked) {
                    secretText.setTextColor(Color.parseColor("#fbca74"));
                    secretCheckBox.setAlpha(0.85f);
                } else {
                    secretText.setTextColor(Color.parseColor("#ffffff"));
                    secretCheckBox.setAlpha(0.8f);
                }
            }
        });
        secretText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the change listener, which writes the same value back to
                // isSecret and updates the label colour, so both paths end in the same state.
                isSecret = !isSecret;
                secretCheckBox.setChecked(isSecret);
            }
        });
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The title is stored trimmed on every edit, so leading and trailing spaces never
                // reach the server.
                String content = s.toString();
                content = content.trim();
                title = content;

                // Trimmed text longer than 20 characters is cut to its first 20. setText triggers
                // this watcher again, and that second pass stores the shortened text in title. For
                // example, 25 typed characters end as a 20-character title, with a toast and the
                // cursor placed at the end.
                if (content.length() > 20) {
                    String newText = content.substring(0, 20);
                    titleInput.setText(newText);
                    titleInput.setSelection(newText.length());
                    ToastUtil.showToast(GroupLiveChatPublishActivity.this, MyApplication.getResString(R.string.input_over));
                }

            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindPhoneEvent(BindPhoneSuccessEvent event) {
        // The "grouplive" tag matches the one startGroupLive passes to BindPhoneActivity.start, so
        // binding events from other screens leave the flag set.
        if ("grouplive".equals(event.getMsg())) {
            needBindPhone = false;
        }
    }

    private void initKeyboardListener() {
        final View content = getWindow().getDecorView().findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard height is the content height minus the visible frame. For example,
                // a content height of 1920 with a visible frame 1100 tall gives 820, which is
                // above 300, so the keyboard counts as shown. The flag only flips when the 300
                // threshold is crossed in the right direction, so repeated layout passes do not
                // move the views again.
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int screenHeight = content.getHeight();
                // Height hidden by the soft keyboard; above 300px it counts as shown
                int keyboardHeight = screenHeight - (r.bottom - r.top);
                if (keyboardVisible) {
                    if (keyboardHeight < 300) {
                        keyboardVisible = false;
                        adjustLayoutForKeyboard();
                    }
                } else {
                    if (keyboardHeight > 300) {
                        keyboardVisible = true;
                        adjustLayoutForKeyboard();
                    }
                }
            }
        });
    }

    private void adjustLayoutForKeyboard() {
        if (keyboardVisible) {
            // getY includes any current translation, and this branch runs only after the views
            // were reset to zero. For example, with the share layout at y 1500 and the title
            // layout at y 400, distance is 1100, and the share layout ends up 80dp below the title
            // layout's untranslated position while the title layout moves up by 60dp.
            int distance = (int) (sharePublishLayout.getY() - addPhotoTitleLayout.getY());
            addPhotoTitleLayout.setTranslationY(AppUtil.dp2px(-60));
            sharePublishLayout.setTranslationY(AppUtil.dp2px(80) - distance);
        } else {
            sharePublishLayout.setTranslationY(0);
            addPhotoTitleLayout.setTranslationY(0);
        }
    }

    private void initCover() {
        // An existing logo counts as a cover, but coverPath stays null, so the publish task skips
        // the upload and sends logoUrl unchanged.
        if (EmptyCheckUtil.hasText(logoUrl)) {
            ImageLoader.loadImageDirect(this, logoUrl, 0, anchorPhotoImage);
            addPhotoLayout.setVisibility(View.GONE);
            coverChangeLayout.setVisibility(View.VISIBLE);
            hasCover = true;
        }
    }

    private void selectShareBox(CheckBox selectBox) {
        // The keyboard is hidden first so the layout shift from adjustLayoutForKeyboard is undone
        // while the user picks a share target.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);

        // The tapped box keeps the state its click just gave it, and every other box is unchecked.
        // At most one box stays checked, and tapping the checked box leaves none checked.
        for (int i = 0; i < shareCheckBoxes.length; i++) {
            if (selectBox != shareCheckBoxes[i]) {
                shareCheckBoxes[i].setChecked(false);
            }
        }
    }

    /**
     * The first checked box in this order decides the channel code sent to the server. null means
     * no sharing, which makes the publish task return 2.
     */
    private String getShareChannel() {
        if (wechatCheckBox.isChecked()) {
            return "2";
        } else if (momentsCheckBox.isChecked()) {
            return "1";
        } else if (qqCheckBox.isChecked()) {
            return "6";
        } else if (qzoneCheckBox.isChecked()) {
            return "7";
        } else {
            return null;
        }
    }

    /**
     * The item ids map to modes: "open_camera" to 100 and "pic_photo" to 200; "cancel" falls to
     * the default branch and does nothing.
     */
    private void showPhotoPopup() {
        List<PopStringItem> items = new ArrayList<>();
        items.add(new PopStringItem("open_camera", MyApplication.getResString(R.string.btn_take_photo)));
        items.add(new PopStringItem("pic_photo", MyApplication.getResString(R.string.btn_pic_photo)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        BottomPopDialog dialog = new BottomPopDialog(this);
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "open_camera":
                        startPhotoRequest(100);
                        break;
                    case "pic_photo":
                        startPhotoRequest(200);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Mode 100 is also the request code onActivityResult checks for a finished capture.
     */
    private void startPhotoRequest(int mode) {
        switch (mode) {
            case 100: {
                // The preview camera is released before the external camera app is launched.
                if (cameraHelper != null) {
                    cameraHelper.releaseCamera();
                }

                // The file name is the user id joined with the mode, so an id of "42" gives
                // "42100.jpg". The same file is deleted and recreated on each capture.
                String fileName = MySelfInfo.getInstance().getId() + mode + ".jpg";
                File file = new File(AppConfig.rootDir + "photos/", fileName);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Without write permission, the request goes out with code 2 and the method
                // returns, so the user must tap take photo again once it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    LogController.logError(LogModule.GROUP_CHAT, "没有读写SD卡权限，不能继续执行");
                    return;
                }
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    // A failed create is only printed; the capture intent is still sent with this
                    // file's URI.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                photoPath = file.getPath();
                imageUri = UriUtils.file2Uri(file);

                Intent intent = IntentUtils.getCaptureIntent(imageUri);
                startActivityForResult(intent, 100);
            }
            break;
            case 200: {
                // No image_path extra is passed, so the crop screen is opened without a source
                // image.
                startCoverCrop(null);
            }
            break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture from request 100 goes on to cropping; a cancelled capture
        // leaves the current cover as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100: {
                    startCoverCrop(photoPath);
                }
                break;
            }
        }
    }

    /**
     * The result comes back through ActivityDispatchManager, matched by the random code put in
     * actCodeExtra, rather than through onActivityResult. The crop size is 480 by 640, and crop
     * may be null for no source image.
     */
    public void startCoverCrop(String crop) {
        final String code = AppUtil.getUUID();
        Intent intent = new Intent(this, StudioCoverCropActivity.class);
        intent.putExtra(actCodeExtra, code);
        intent.putExtra("width", 480);
        intent.putExtra("height", 640);

        if (crop != null) {
            intent.putExtra("image_path", crop);
        }
        startActivity(intent);
        ActivityDispatchManager.INS.setDispatchListener(code, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onBack(BaseActivity context) {
                context.finish();
            }

            @Override
            public void onDone(BaseActivity context, Object result) {
                context.finish();

                Bitmap cropBitmap = (Bitmap) result;

                // The bitmap is saved at JPEG quality 80 under rootDir plus this relative path.
                // Only the relative part goes into coverPath, because the upload and the server
                // logo URL are both built from it.
                String path = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                boolean isOk = ImageUtil.INS.saveBitmapToFile(cropBitmap, AppConfig.rootDir + path, 80);
                if (isOk) {
                    LogController.logVerbose(LogModule.GROUP_CHAT, "保存裁剪后的图片成功");
                    coverPath = path;
                    addPhotoLayout.setVisibility(View.GONE);
                    coverChangeLayout.setVisibility(View.VISIBLE);
                    anchorPhotoImage.setImageBitmap(cropBitmap);
                    hasCover = true;

                } else {
                    // A failed save clears both fields, so start live asks for a cover again even
                    // when a logo had been loaded before.
                    LogController.logError(LogModule.GROUP_CHAT, "保存裁剪后的图片失败");
                    hasCover = false;
                    coverPath = null;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes first so no bind-phone event is delivered while the activity is
        // being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (cameraHelper != null) {
            cameraHelper.destroy();
        }
        if (permissionHelper != null) {
            permissionHelper.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                cameraHelper.allowFrameRender();
                finish();
                break;
            case R.id.iv_add_photo:
                showPhotoPopup();
                break;
            case R.id.iv_anchor_photo:
                showPhotoPopup();
                break;
            case R.id.cb_wechat:
                selectShareBox(wechatCheckBox);
                break;
            case R.id.cb_pengyouquan:
                selectShareBox(momentsCheckBox);
                break;
            case R.id.cb_qq:
                selectShareBox(qqCheckBox);
                break;
            case R.id.cb_qzone:
                selectShareBox(qzoneCheckBox);
                break;
            case R.id.tv_start_live:
                startGroupLive();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraHelper != null) {
            cameraHelper.resumeIfPaused();
        }

        // The flag is cleared before publishRoom, so a later resume cannot publish the room a
        // second time.
        if (pendingPublish) {
            pendingPublish = false;
            publishRoom();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 100, the first denied permission shows a matching toast and closes the
        // screen; later entries are not checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            ToastUtil.showToast(this, "请先打开sd卡权限");
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            ToastUtil.showToast(this, "请先打开录音权限");
                            break;
                        case Manifest.permission.CAMERA:
                            ToastUtil.showToast(this, "请先打开相机权限");
                            break;
                    }
                    finish();
                    return;
                }
            }
        }
    }

    private String uploadedLogoUrl;

    private void startGroupLive() {
        // Phone binding is checked before the cover; after binding succeeds, the event clears the
        // flag and the next tap goes on.
        if (needBindPhone) {
            BindPhoneActivity.start(this, "grouplive", false);
            return;
        }
        if (!hasCover) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.set_cover));
            return;
        }

        // onPreExecute and onPublishResult run on the UI thread, while uploadAndPublish does the
        // upload and both blocking Retrofit calls on a background thread.
        new AsyncTask() {
            Dialog progressDialog;
            boolean secret;
            boolean coverIsLocal;
            String errorMsg;
            ShareObject shareObject;
            ShareHelper shareHelper;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(GroupLiveChatPublishActivity.this, MyApplication.getResString(R.string.submit_room_info));
                // The secret state is read on the UI thread before the background work starts and
                // copied into the task.
                secret = secretCheckBox.isChecked();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return uploadAndPublish((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onPublishResult((Integer) o);
            }

            // Returns 1 to share before publishing, 2 to publish directly,
            // -1 on a server error and null when the request failed
            protected Integer uploadAndPublish(String... objects) {
                // Upload happens only for a new crop; a failed upload returns null, which makes
                // onPublishResult finish the activity.
                if (EmptyCheckUtil.hasText(coverPath)) {
                    boolean flag = CloudAdapter.INSTANCE.writeFile(coverPath);
                    if (!flag) {
                        return null;
                    }
                }

                UpGroupInfo upInfo = new UpGroupInfo();
                // A checked secret box sends is_public 0; otherwise it sends 1.
                upInfo.is_public = secret ? 0 : 1;
                if (EmptyCheckUtil.hasText(coverPath)) {
                    // A new crop goes to the server as the user root dir plus coverPath, and
                    // coverIsLocal becomes false; otherwise logoUrl is reused and coverIsLocal
                    // becomes true.
                    upInfo.logo_url = AppConfig.getUserRootDir() + coverPath;
                    coverIsLocal = false;
                } else {
                    upInfo.logo_url = logoUrl;
                    coverIsLocal = true;
                }
                // Kept in the activity so publishRoom can pass the same logo URL to GroupLiveInfo,
                // including when publishing is deferred until onResume.
                uploadedLogoUrl = upInfo.logo_url;
                upInfo.title = title;

                Call<BaseResponse<CaiCoin>> call = RetrofitManager.getInstance().getApi()
                        .updateGroupLive(groupId, roomId + "", upInfo);
                try {
                    Response<BaseResponse<CaiCoin>> response = call.execute();
                    if (response.body() == null) {
                        return null;
                    }
                    // Only state 200 counts as success. Any other state falls through to read
                    // error_msg and return -1.
                    if (response.body().state == 200) {
                        totalCm = response.body().data.total_cm;

                        // getShareChannel reads the check boxes from this background thread; the
                        // same channel code goes into the body and the query argument.
                        if (getShareChannel() == null) {
                            return 2;
                        }

                        RequestShareBody shareBody = new RequestShareBody();
                        // The share id comes from the static GroupLiveInfo.room_id, not from this
                        // activity's roomId field.
                        shareBody.id = GroupLiveInfo.room_id + "";
                        shareBody.channel = getShareChannel();
                        shareBody.kind = "group_live";

                        Call<BaseResponse<ShareObject>> shareCall = RetrofitManager.getInstance().getApi().requestShare(shareBody, getShareChannel());

                        try {
                            Response<BaseResponse<ShareObject>> shareResponse = shareCall.execute();
                            // A failed share request or an IOException returns 2, so the room is
                            // still published without sharing.
                            if (shareResponse.body() != null && shareResponse.body().state == 200) {
                                shareHelper = new ShareHelper(GroupLiveChatPublishActivity.this);
                                String miniPath = null;
                                if (!coverIsLocal) {
                                    // The compressed copy's name inserts "_mini" before the
                                    // extension, so "photos/u/abc.jpg" becomes
                                    // "photos/u/abc_mini.jpg".
                                    miniPath = coverPath.replace(".jpg", "_mini.jpg");
                                    shareHelper.cacheCompressedImage(coverPath, miniPath);
                                } else {
                                    String localPath = logoUrl.replace(".jpg", "_mini.jpg");
                                    miniPath = shareHelper.resolveCachedImage(logoUrl, localPath);
                                }

                                shareObject = shareResponse.body().data;
                                shareObject.channel = getShareChannel();
                                shareObject.mini_path = miniPath;
                                return 1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return 2;

                    }
                    if (response.body().data != null) {
                        errorMsg = response.body().data.error_msg;
                    }
                    return -1;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Result 1 starts the share and defers publishing, 2 publishes now, -1 only shows the
            // server message when there is one and leaves the screen open, and null closes the
            // screen.
            protected void onPublishResult(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(progressDialog);
                if (result != null) {
                    if (result == 1) {
                        // The flag must be set before sharing starts, so that the onResume after
                        // the user returns from the share target calls publishRoom.
                        pendingPublish = true;
                        shareHelper.share(shareObject);
                    } else if (result == 2) {
                        publishRoom();
                    } else if (result == -1 && EmptyCheckUtil.hasText(errorMsg)) {
                        ToastUtil.showToast(context, errorMsg);
                    }
                } else {
                    finish();
                }

            }
        }.execute(new String[0]);
    }

    private void publishRoom() {
        published = true;
        // The title, ids, total_cm, logo URL and share URL are handed over here before the chat
        // screen opens and this screen closes.
        GroupLiveInfo.groupLivePublish(title, groupId, roomId, totalCm, uploadedLogoUrl, shareUrl);
        GroupLiveChatActivity.start(context);
        finish();
    }

    private String[] requiredPermissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * On API 23 and above, missing storage, camera and phone-state permissions are collected and
     * requested together with code 2, and the method returns false. On older versions it always
     * returns true.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> needPermission = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                needPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                needPermission.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                needPermission.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (needPermission.size() != 0) {
                ActivityCompat.requestPermissions(this, needPermission.toArray(new String[]{}), 2);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRecordChanged(boolean videoOpen, boolean audioOpen) {
        if (!videoOpen) {
            showPermissionDialog(MyApplication.getResString(R.string.app_camera_permission));
        } else if (!MicrophoneChecker.checkMicrophone()) {
            showPermissionDialog(MyApplication.getResString(R.string.apply_audio_permission));
        } else {
            cameraHelper.setAudioEnabled(true);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. The positive button opens the
     * permission settings through a lazily created PermissionHelper, and the negative button
     * releases the camera and closes the screen.
     */
    public void showPermissionDialog(String content) {
        AppUtil.safeDismiss(permissionDialog);
        permissionDialog = new MessageDialog(this);
        permissionDialog.setTitleText(MyApplication.getResString(R.string.apply_permission));
        permissionDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        permissionDialog.setRightText(MyApplication.getResString(R.string.go_open));
        permissionDialog.setContentText(content);
        permissionDialog.setCancelable(false);
        permissionDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                if (permissionHelper == null) {
                    permissionHelper = new PermissionHelper(GroupLiveChatPublishActivity.this);
                }
                permissionHelper.openPermissionSetting();
            }

            @Override
            public void onNegative() {
                cameraHelper.releaseCamera();
                finish();
            }
        });
        permissionDialog.show();
    }

    @Override
    public void onPauseChanged(boolean paused) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onBackPressed() {
    }
}
