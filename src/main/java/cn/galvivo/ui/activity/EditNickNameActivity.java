/*
 * Edits the nickname passed in as "name", using a MaxLengthInputFilter built with 24 and placing
 * the cursor at the end of the existing text. Submitting from the top-bar right button, Enter or
 * Search returns the text as "name" with RESULT_OK. Blank or whitespace-only input is cleared
 * instead and a toast is shown.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MaxLengthInputFilter;
import cn.galvivo.util.ToastUtil;

/**
 * 修改昵称
 *
 */
public class EditNickNameActivity extends BaseActivity implements
		View.OnClickListener, View.OnKeyListener {
	private EditText nameInput;// 输入框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nick_name);
		String nickName = getIntent().getStringExtra("name");

		findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
		// 输入框,默认显示当前昵称
		nameInput = (EditText) findViewById(R.id.edit_text);
		nameInput.setFilters(new InputFilter[] {
				new MaxLengthInputFilter(this, 24) });
		nameInput.setText(nickName);
		nameInput.setOnKeyListener(this);
		if (EmptyCheckUtil.hasText(nameInput.getText().toString())) {
			nameInput.setSelection(nameInput.getText().toString().length());
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == com.moxin.caipai.R.id.topBarRightBtn) {
			submitName();
		}
	}

	/**
	 * 触发提交输入事件
	 */
	@Override
	public boolean onKey(View arg0, int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SEARCH) {// 按下回车或搜索键，提交
			if (event.getAction() == KeyEvent.ACTION_UP) {// 按键抬起时提交
				submitName();
			}
			// Returning true for both key down and key up keeps Enter and Search from reaching the
			// EditText's own handling.
			return true;
		}
		return false;
	}

	/**
	 * 提交名称
	 */
	public void submitName() {
		// 不允许空字符串
		if (nameInput.getText().toString().trim().equals("")) {
			nameInput.setText(""); // 有空格也算空
			ToastUtil.showToast(this,MyApplication.getResString(R.string.input_none));
		} else {
			Intent data = new Intent();
			// The text is sent untrimmed, so leading and trailing spaces are kept.
			data.putExtra("name", nameInput.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
