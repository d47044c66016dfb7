package cn.galvivo.modules.main.ui.activity;

import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.main.ui.fragment.NewMessageFragment;
import cn.galvivo.ui.view.TopBar;

/**
 * The message page on its own screen, as a push or a "message"/"chat_list" route opens it: the
 * same NewMessageFragment the message tab of MainActivity shows.
 */
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TopBar) findViewById(R.id.top_bar)).setTitle("消息");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NewMessageFragment())
                    .commitAllowingStateLoss();
        }
    }
}
