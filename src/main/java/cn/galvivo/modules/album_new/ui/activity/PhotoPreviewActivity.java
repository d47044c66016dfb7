/*
 * Shows one photo, loaded from the intent path and resized to 720x960, and reports each action
 * through Analytics. Confirming posts a photo-type SelectPhotoAndVideoEvent and closes; both back
 * paths report and close without posting any event.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.event.Analytics;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PhotoPreviewActivity extends BaseFullScreenActivity implements View.OnClickListener {

    public static void launch(Context context, String path, boolean animated) {
        Intent intent = new Intent(context, PhotoPreviewActivity.class);
        intent.putExtra("path", path);
        PushHelper.startActivity(context, intent, animated);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        Analytics.reportStatus(130, (JSONObject) null);

        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);

        ImageLoader.loadImageResized(this, getIntent().getStringExtra("path"), 720, 960, 0,
                (ImageView) findViewById(R.id.image_view));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                exitPreview();
                break;
            case R.id.tv_complete:
                Analytics.reportStatus(132, (JSONObject) null);
                // The event carries an empty first argument and the photo type, not the previewed
                // path.
                EventBus.getDefault().post(new SelectPhotoAndVideoEvent("", "type_photo"));
                finish();
                break;
        }
    }

    /**
     * The on-screen back button and the system back button both come here, so every exit without
     * confirming reports the same status.
     */
    private void exitPreview() {
        Analytics.reportStatus(131, (JSONObject) null);
        finish();
    }

    @Override
    public void onBackPressed() {
        exitPreview();
    }

}
