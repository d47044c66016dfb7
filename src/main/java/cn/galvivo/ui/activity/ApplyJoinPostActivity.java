/*
 * Collects a reason and sends a request to join the post whose id arrives as the "postId" intent
 * extra. A text watcher on the reason field updates a character counter and enables the top-bar
 * right button. Tapping that button submits in the background when the user is logged in, and
 * opens the login screen otherwise.
 */
package cn.galvivo.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

public class ApplyJoinPostActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private Button rightButton;
    private EditText reasonEdit;
    private TextView countView;
    private int postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_join_post);
        // 0 is the default for a missing extra and is treated as no post.
        postId = getIntent().getIntExtra("postId", 0);
        if (postId == 0) {
            finish();
        }
        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        reasonEdit = (EditText) findViewById(R.id.edit_reason);
        reasonEdit.addTextChangedListener(this);
        countView = (TextView) findViewById(R.id.count);
    }

    @Override
    public void onClick(View v) {
        if (v == rightButton) {
            submitApply();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Any edit enables the submit button, clearing the field included. The counter shows the
     * current length over 60, for example 12 characters gives "12/60".
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        rightButton.setEnabled(true);
        countView.setText(s.toString().length()+"/60");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void submitApply() {
        if (ServerApi.isLoggedIn()) {
            // The Editable is captured on the main thread and turned into a string inside
            // doInBackground.
            final Editable reason = reasonEdit.getText();
            AppUtil.closeKeyBoard(this);
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return PostApi.applyToJoin(postId, reason.toString());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // On success it shows a toast and closes. On a false result nothing is shown
                    // and the screen stays open.
                    if (result) {
                        ToastUtil.showToast(ApplyJoinPostActivity.this, MyApplication.getResString(R.string.success_apply_join));
                        finish();
                    }
                }
            }.execute();
        } else {
            // Not logged in: nothing is submitted and the login screen opens instead.
            RegisterAndLoginActivity.start(this, true, false);
        }
    }
}
