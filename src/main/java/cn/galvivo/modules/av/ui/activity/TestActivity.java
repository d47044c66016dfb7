/*
 * Test screen whose buttons exercise single features: a JSON put and read shown in a toast, and
 * navigation to story topics, group list and story index. It also holds a Messenger pair for
 * exchanging messages with another component: sendRequest sends a request whose replyTo is the
 * local messenger, and replies to it can trigger another request. Requests go out only once
 * remoteMessenger is set.
 */
package cn.galvivo.modules.av.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.group.activity.GroupListActivity;
import cn.galvivo.modules.story.ui.activity.StoryIndexActivity;
import cn.galvivo.modules.story.ui.activity.StoryTopicListActivity;
import cn.galvivo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends BaseActivity {

    private String description = "简单介绍了部分测量的知识，后面会继续学习测量的知识。本篇记录下绘制onDraw()方法的学习，只是开始简单介绍了部分测量的知识，后面会继续学习测量的知识";
    private TextView testText;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = TestActivity.this;
        setContentView(R.layout.activity_test);
        testText = (TextView) findViewById(R.id.tv_test);
        // Puts the number 360 under "id" and reads it back as a string, so the toast shows the
        // value after optString conversion.
        findViewById(R.id.iv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id",360);
                    ToastUtil.showToast(getApplicationContext(), "   " + json.optString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.iv_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoryTopicListActivity.start(TestActivity.this,false);
            }
        });
        findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupListActivity.start(context, false);
            }
        });
        findViewById(R.id.btn4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,StoryIndexActivity.class);
                startActivity(intent);
            }
        });
        // The button is wired but its handler does nothing.
        findViewById(R.id.btn6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private Messenger remoteMessenger;
    /**
     * Handles replies with code 30010: arg1 1 re-sends at once, and arg1 2 re-sends after 1000 ms,
     * so requests keep repeating while replies arrive.
     */
    private Handler replyHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            if(msg.what == 30010){
                if(msg.arg1 == 1){
                    sendRequest();
                }
                else if(msg.arg1 == 2){
                    Bundle bundle = msg.getData();
                    bundle.getBoolean("success");
                    bundle.getBoolean("fail");
                    bundle.getBoolean("cancle");
                    replyHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendRequest();
                        }
                    },1000);
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Wraps replyHandler so the remote side can reply to this activity through msg.replyTo.
     */
    private Messenger messenger = new Messenger(replyHandler);

    /**
     * Sends code 30000 with arg1 2; with remoteMessenger null the message is built but not sent,
     * and a RemoteException is only logged.
     */
    private void sendRequest(){
        Message msg = new Message();
        msg.what = 30000;
        msg.arg1 = 2;
        msg.replyTo = messenger;
        if(remoteMessenger != null){
            try {
                remoteMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }
    
}
