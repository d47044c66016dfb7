/*
 * A full-screen, dialog-style screen where the user types a message that is sent, with the post id
 * from the intent, through PostApi.applyAdmin. The cancel and finish buttons just close it. Send
 * reads the text and runs the request on an AsyncTask. It then shows a success toast and closes,
 * or shows a failure toast and stays open.
 */
package cn.galvivo.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.PostApi;
import cn.galvivo.util.ToastUtil;

public class ManagerViewActivity extends DialogActivity implements
        View.OnClickListener {
	private LinearLayout cancelButton;
	private View finishButton;
	private EditText contentEdit;
	private LinearLayout sendButton;
	private String content;
	private int postId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_manager);
		postId = getIntent().getIntExtra("postId", 0);
		cancelButton = (LinearLayout) findViewById(R.id.cancel);
		finishButton = findViewById(R.id.finish);
		contentEdit = (EditText) findViewById(R.id.take);
		sendButton = (LinearLayout) findViewById(R.id.send);

		// view_box is wired to this listener, but onClick has no case for its id, so taps on it
		// fall through the switch.
		findViewById(R.id.view_box).setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:

			finish();
			break;
		case R.id.finish:
			finish();
			break;
		case R.id.send:
			// The text is captured on the main thread before the task starts, so doSend reads the
			// field rather than the EditText.
			content = contentEdit.getText().toString();
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] objects) {
					return doSend((String[]) objects);
				}

				@Override
				protected void onPostExecute(Object result) {
					onSendDone((Integer) result);
				}

				protected Integer doSend(String... param) {
					if (PostApi.applyAdmin(postId,content)) {
						return 1;
					}
					return 0;
				}

				protected void onSendDone(Integer result) {
					// A null result is handled like 0 and shows the failure toast.
					if (result!=null && result==1) {
                        ToastUtil.showToast(getApplicationContext(), MyApplication.getResString(R.string.request_success));
						finish();
					}else{
						ToastUtil.showToast(getApplicationContext(), MyApplication.getResString(R.string.request_fail_));
					}

				}
			}.execute(new String[0]);
			break;
		}

	}

}
