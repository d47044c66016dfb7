/*
 * A dialog-style activity that shows the "text" extra, or a default message when it is empty, and
 * closes by itself after six seconds unless it is closed first. A tap on the empty area closes it,
 * and a tap on the content calls jumpToContent. That method follows the "route" extra when it
 * parsed as JSON, otherwise it opens the current user's detail page, and then it closes; a user
 * who is not logged in is sent to login and the dialog stays open.
 */
package cn.galvivo.modules.topic.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内容跳转dialog页面
 */

public class ShowContentDialogActivity extends DialogActivity {

    @BindView(R.id.rl_empty)
    RelativeLayout mEmptyRl;
    @BindView(R.id.rl_show_now)
    RelativeLayout mContainerRl;
    @BindView(R.id.tv_content_show)
    TextView mContentTv;

    private JSONObject routeObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_publish_success);
        ButterKnife.bind(this);
        String topic = getIntent().getStringExtra("route");
        String text = getIntent().getStringExtra("text");

        if (CollectionUtil.isNotEmpty(text)) {
            mContentTv.setText(text);
        } else {
            mContentTv.setText("发布成功！");
        }

        // When the route does not parse, routeObject stays null and a tap on the content falls
        // back to the user's own page.
        if(CollectionUtil.isNotEmpty(topic)){
            try {
                routeObject = new JSONObject(topic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mEmptyRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mContainerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToContent();
            }
        });
        // A single empty message delayed by 6000 ms drives the auto-dismiss in dismissHandler.
        dismissHandler.sendMessageDelayed(Message.obtain(), 6000L);
    }

    public void jumpToContent(){
        if(ServerApi.isLoggedIn()){
            if(routeObject != null){
                UnifyJumpHandler.INS.jump(this,routeObject,false);
            }else{
                Integer userID = ServerApi.getCurrentUserId();
                if (userID != null) {
                    NewUserDetailFontActivity.start(this, userID);
                }
            }
            finish();
        }else {
            // finish is not called here, so the dialog is still there after the login screen and
            // can be tapped again.
            RegisterAndLoginActivity.start(this,true,false);
        }
    }

    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The delayed message can arrive after a tap has already closed the activity, so
            // finish only runs while it is still active.
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending message stops a queued dismiss from reaching an activity that has
        // already been destroyed.
        dismissHandler.removeCallbacksAndMessages(null);
    }
}
