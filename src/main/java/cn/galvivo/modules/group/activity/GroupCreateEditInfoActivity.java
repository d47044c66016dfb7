/*
 * Second step of group creation: collects a cover image and a group name into the GroupCreateBody
 * received from the category screen, then passes it to the reason screen. The cover arrives
 * asynchronously as a SelectPhotoEvent after PhotoSelectActivity is started, and its path is
 * stored relative to AppConfig.rootDir in body.logo_path. Both the text watcher and the photo
 * event call refreshOptionState, which marks the next-step button selected only when both a name
 * and a cover exist. The click handler checks both again before moving on, and the screen closes
 * on GroupCreateSubmitSuccessEvent.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.GroupCreateSubmitSuccessEvent;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.ui.activity.PhotoSelectActivity;
import cn.galvivo.modules.group.model.bean.GroupCreateBody;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupCreateEditInfoActivity extends BaseActivity implements
        TextWatcher, View.OnClickListener {

    private GroupCreateBody body;
    private EditText nameEdit;
    private ImageView photoView;
    private TextView optionView;

    /**
     * The body is cast to Parcelable for the extra. onCreate reads it back under the same "data"
     * key.
     */
    public static void launch(Context context, GroupCreateBody body, boolean finishPrevious) {
        Intent intent = new Intent(context, GroupCreateEditInfoActivity.class);
        intent.putExtra("data", (Parcelable) body);
        PushHelper.startActivity(context, intent, finishPrevious);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a body there is no category id to carry forward, so the screen closes before
        // inflating its layout or registering for events.
        body = (GroupCreateBody) getIntent().getParcelableExtra("data");
        if (body == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_group_create_edit_info);
        findViewById(R.id.change_cover).setOnClickListener(this);

        photoView = (ImageView) findViewById(R.id.img_photo);
        nameEdit = (EditText) findViewById(R.id.edit_text);
        nameEdit.addTextChangedListener(this);

        optionView = (TextView) findViewById(R.id.tv_option);
        optionView.setOnClickListener(this);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCreateSubmitSuccessEvent event) {
        this.finish();    // 关闭此页面
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_cover:
                // The picked image comes back later through onMessageEvent(SelectPhotoEvent), not
                // as an activity result.
                PhotoSelectActivity.start(activity, 640, 640, false);
                break;
            case R.id.tv_option:
                // The name is copied into body before validation, so it is stored even when a
                // check below stops the step. The cover is checked first, so with neither set only
                // the image toast appears.
                body.group_name = nameEdit.getText().toString();

                if (EmptyCheckUtil.isBlankText(body.logo_path)) {
                    ToastUtil.showToast(this, "还没选择图片");
                    break;
                }
                if (EmptyCheckUtil.isBlankText(body.group_name)) {
                    ToastUtil.showToast(this, "还没填写名称");
                    break;
                }
                GroupCreateEditReasonActivity.launch(activity, body, false);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only warns once the text passes 14 characters. Nothing is truncated here, so a longer
        // name still reaches body on the next click.
        if (s.length() > 14) {
            ToastUtil.showToast(activity, "群组名称不可超过14字符");
        }

        refreshOptionState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoEvent event) {
        // Only a crop path containing AppConfig.rootDir is accepted, and the leading
        // rootDir-length characters are cut so logo_path is relative. For example, rootDir "/r/"
        // and path "/r/img/a.jpg" give "img/a.jpg", which loadImageWithPrefix joins back with
        // rootDir for display.
        if (EmptyCheckUtil.hasText(event.imageCropPath)) {
            String rootDir = AppConfig.rootDir;
            if (event.imageCropPath.contains(rootDir)) {
                body.logo_path = event.imageCropPath.substring(rootDir.length());
                ImageLoader.loadImageWithPrefix(activity, AppConfig.rootDir,
                        body.logo_path, 0, photoView);
            }
        }

        // Runs even when the event carried no usable path, so the button and the camera
        // placeholder reflect whatever logo_path already holds.
        refreshOptionState();

        if (EmptyCheckUtil.hasText(body.logo_path)) {
            findViewById(R.id.img_camera).setVisibility(View.GONE);
            findViewById(R.id.tv_photo_info).setVisibility(View.GONE);
        } else {
            findViewById(R.id.img_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_photo_info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * setSelected is only a visual cue: the button stays clickable either way, and onClick repeats
     * the checks.
     */
    private void refreshOptionState() {
        String groupName = nameEdit.getText().toString();
        boolean hasName = EmptyCheckUtil.hasText(groupName);
        boolean hasImagePath = EmptyCheckUtil.hasText(body.logo_path);
        optionView.setSelected(hasName && hasImagePath);
    }
}
