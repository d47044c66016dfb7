/*
 * Shows the message passed in the "info" extra. The top-bar right button, the acknowledge text and
 * Back all lead to MakeActivity.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.main.ui.activity.MakeActivity;
import cn.galvivo.ui.view.TopBar;

public class AuthResultActivity extends BaseActivity {
    private TopBar topBar;
    private TextView knowView, msgView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_result);
        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        knowView = (TextView) findViewById(R.id.tv_know);
        msgView = (TextView) findViewById(R.id.tv_msg_content);
        topBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        knowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        msgView.setText(getIntent().getStringExtra("info"));
    }

    /**
     * super is not called, so Back starts MakeActivity instead of closing this screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MakeActivity.class));
    }
}
