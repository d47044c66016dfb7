/*
 * Edits the personal profile text passed in as "personal_profile". Input is limited by a
 * MaxLengthInputFilter built with 100, and a label shows the remaining count. The top-bar right
 * button, Enter or Search submits. Blank or whitespace-only text is cleared with a toast, and
 * anything else is returned as the "text" extra with RESULT_OK.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MaxLengthInputFilter;
import cn.galvivo.util.ToastUtil;

/**
 * 修改个人简介
 *
 */
public class EditIntroduceActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener, View.OnKeyListener {
	private EditText editText;// 输入框
	private MaxLengthInputFilter lengthFilter;
	private TextView remainCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_introduce);

		// init fields
		findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);;

		editText = (EditText) findViewById(R.id.edit_text);
		editText.addTextChangedListener(this);
		lengthFilter = new MaxLengthInputFilter(this, 100);
		editText.setFilters(new InputFilter[] { lengthFilter });
		editText.setOnKeyListener(this);
		remainCountView = (TextView) findViewById(R.id.remain_count);
		String remainText = (String) getText(R.string.remain_input_count);
		// The label starts at 50, before the preset text is applied.
		remainText = remainText.replace("{count}", "50");
		remainCountView.setText(remainText);
		String introText = getIntent().getStringExtra("personal_profile");
		editText.setText(introText);
		// Places the cursor at the end of any preset text.
		if (EmptyCheckUtil.hasText(editText.getText().toString())) {
			editText.setSelection(editText.getText().toString().length());
		}

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
			submitText();
		}
	}

	public void submitText() {
		// 不允许空字符串
		if (editText.getText().toString().trim().equals("")) {
			// Clearing whitespace-only input leaves the field truly empty.
			editText.setText(""); // 有空格也算空
			ToastUtil.showToast(this,MyApplication.getResString(R.string.input_none));
		} else {
			Intent data = new Intent();
			data.putExtra("text", editText.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		String remianText = (String) getText(R.string.remain_input_count);
		// Non-empty text shows lengthFilter.getRemaining(); an empty field resets the label to 50.
		if (EmptyCheckUtil.hasText(s.toString())) {
			remianText = remianText.replace("{count}",
					String.valueOf(lengthFilter.getRemaining()));
		} else {
			remianText = remianText.replace("{count}", "50");
		}
		remainCountView.setText(remianText);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter and Search are consumed on both key down and key up but submit only on key up, so
		// one press submits once.
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (event.getAction() == KeyEvent.ACTION_UP) {// 按键抬起时提交
				submitText();
			}
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}
}
