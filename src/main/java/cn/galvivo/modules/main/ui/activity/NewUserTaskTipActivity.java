/*
 * Dialog-style tip screen whose content comes from a JSON string in the "jsonstring` intent extra.
 * `onCreate` reads the extra, sets the layout, binds the views and calls `fillContent`, which
 * writes the title, subtitle, description and image. `fillContent` also stores the optional link
 * URL that the check button later opens in `H5Activity`. The close icon just finishes the screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新手任务提示页
 */
public class NewUserTaskTipActivity extends DialogActivity implements View.OnClickListener {
    private ImageView ivClose ;
    private ImageView ivPhoto ;
    private TextView tvTitle ;
    private TextView tvSubTitle ;
    private TextView tvDesc ;
    private TextView tvCheck ;

    private String jsonString ;
    private String linkUrl ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `requestWindowFeature` must come before `setContentView`, or the framework throws, so
        // the window setup stays at the top of `onCreate`.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Read before `fillContent` runs; a missing extra leaves it null.
        jsonString = getIntent().getStringExtra("jsonstring");
        setContentView(R.layout.activity_new_user_task_tip);

        initViews();

        fillContent();
    }

    private void initViews(){
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSubTitle = (TextView) findViewById(R.id.tv_sub_title);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvCheck = (TextView) findViewById(R.id.tv_check);

        ivClose.setOnClickListener(this);
        tvCheck.setOnClickListener(this);
    }

    private void fillContent(){
        // With no extra, every view keeps the text and image from the layout.
        if (jsonString != null){
            try {
                JSONObject obj = new JSONObject(jsonString);
                // `optString` returns an empty string for a missing key, so absent fields blank
                // the matching text views instead of failing.
                String imgUrl = obj.optString("img");
                String desc = obj.optString("msg");
                String title = obj.optString("title");
                String subTitle = obj.optString("done_task");

                // Without a `link` object, `tvCheck` keeps its layout text and `linkUrl` stays
                // null, so tapping it does nothing.
                if (obj.has("link")){
                    // `getJSONObject` throws when `link` is not an object. The catch below then
                    // skips the title, description, subtitle and image updates that follow.
                    JSONObject linkobj = obj.getJSONObject("link");
                    String hint = linkobj.optString("text");
                    linkUrl = linkobj.optString("url");
                    tvCheck.setText(hint);
                }

                tvTitle.setText(title);
                tvDesc.setText(desc);
                tvSubTitle.setText(subTitle);

                // The image is only loaded for a non-blank URL; otherwise `ivPhoto` keeps whatever
                // the layout gives it.
                if (EmptyCheckUtil.hasText(imgUrl)){
                    ImageLoader.loadImage(this,imgUrl,0,ivPhoto);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                this.finish();
                break;
            case R.id.tv_check:
                // Without a stored link the check button is inert, and the tip stays open in
                // either case.
                if (EmptyCheckUtil.hasText(linkUrl)) {
                    H5Activity.start(this, linkUrl, true);
                }
                break;
        }
    }

}
