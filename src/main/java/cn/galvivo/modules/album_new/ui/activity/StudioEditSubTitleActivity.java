/*
 * Full-screen editor for one subtitle with a live character count and a length limit passed in the
 * intent. start packs the text, the "id" and "isSubListIn" flags and the limit into extras;
 * onCreate reads them and initViews wires the top bar, delete icon and input box. Leaving through
 * the left button asks whether to save, depending on whether the text changed or exists.
 * saveSubtitle posts the text (empty for a delete) as a StudioSubTitleEvent when opened from the
 * subtitle list, otherwise as a SubTitleEvent, then finishes.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.album_new.model.bean.StudioSubTitleEvent;
import cn.galvivo.modules.album_new.model.bean.SubTitleEvent;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class StudioEditSubTitleActivity extends BaseFullScreenActivity implements View.OnClickListener {

	private TopBar topBar;

	private Button rightButton;
	private TextView titleText;
	private TextView countText;
	private EditText editText;
	private Button leftButton;
	private ImageView deleteButton;

	/**
	 * Text the editor opened with; the left button compares against it to decide whether to ask
	 * about saving.
	 */
	private String originalSubtitle;
	private boolean hasId;
	/**
	 * Defaults to 0 when the extra is missing.
	 */
	private int maxLength;
	private boolean fromSubList;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_subtitle);

		hasId = getIntent().getBooleanExtra("id", false);
		originalSubtitle = getIntent().getStringExtra("subtitle");
		fromSubList = getIntent().getBooleanExtra("isSubListIn", false);
		maxLength = getIntent().getIntExtra("maxlength", 0);

		initViews();
	}

	private void initViews() {
		topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);

		rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
		leftButton = (Button) findViewById(R.id.topBarLeftBtn);
		titleText = (TextView) findViewById(R.id.topBarTitleTv);
		countText = (TextView) findViewById(R.id.tv_text_count);
		editText = (EditText) findViewById(R.id.et_input);

		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		deleteButton.setOnClickListener(this);

		// 标题相关
		rightButton.setText("完成");
		rightButton.setTextColor(Color.parseColor("#ffffff"));
		titleText.setText("字幕页");
		titleText.setTextColor(Color.parseColor("#ffffff"));
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);

		// 输入框的输入长度限制
		final InputFilter[] filters = {new InputFilter.LengthFilter(maxLength+1)};
		// The filter admits maxLength + 1 characters so one extra character reaches
		// afterTextChanged, which trims it and shows the toast; with a limit of 20, typing a 21st
		// character cuts back to 20 and warns.
		editText.setFilters(filters);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable != null){
					// 设置字数
					if (editable.length() < maxLength + 1){
						updateCount(editable.length());
					} else {
						String text = editable.toString().substring(0, maxLength);
						editText.setText(text);
						editText.setSelection(text.length());
						ToastUtil.showToast(StudioEditSubTitleActivity.this, "最多可输入"+maxLength+"字");
					}

					// 右上角颜色变化
					if (EmptyCheckUtil.hasText(editable.toString())){
						rightButton.setTextColor(Color.parseColor("#ffffff"));
					} else {
						rightButton.setTextColor(Color.parseColor("#797979"));
					}
				}
			}
		});

		// 输入框获取焦点
		editText.requestFocus();

		// With hasId alone the count is not reset here; setting originalSubtitle below fires the
		// watcher, which fills it in.
		if (hasId || fromSubList){
			deleteButton.setVisibility(View.VISIBLE);
			if (fromSubList){
				updateCount(0);
			}
		} else {
			deleteButton.setVisibility(View.GONE);
			updateCount(0);
		}

		// setText triggers afterTextChanged, so the count and the right button colour follow the
		// preloaded text.
		if (originalSubtitle != null && !originalSubtitle.equals("")) {
			editText.setText(originalSubtitle);
			editText.setSelection(originalSubtitle.length());
		}
	}

	/**
	 * 更新字数计数
	 * @param count 字数
	 */
	private void updateCount(int count){
		String countStr = String.valueOf(count);
		String textCount = countStr+"/"+ maxLength;
		SpannableString spannableString = new SpannableString(textCount);
		// Color -1 is opaque white, applied only to the current-count digits, so "5/20" colours
		// just "5".
		spannableString.setSpan(new ForegroundColorSpan(-1), 0, countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		countText.setText(spannableString);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static void start(Context context, String subtitle, boolean hasId, boolean onTop, int maxlength) {
		// Delegates with fromSublist false, so saving posts a SubTitleEvent.
		start(context, subtitle, hasId, false, onTop, maxlength);
	}

	public static void start(Context context, String subtitle, boolean hasId, boolean fromSublist, boolean onTop, int maxlength) {
		Intent intent = new Intent(context, StudioEditSubTitleActivity.class);
		intent.putExtra("subtitle", subtitle);
		intent.putExtra("id", hasId);
		intent.putExtra("isSubListIn", fromSublist);
		intent.putExtra("maxlength", maxlength);
		PushHelper.startActivity(context, intent, onTop);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.topBarLeftBtn:
				// With an id, an unchanged or emptied text leaves without asking and without
				// saving; otherwise an empty box leaves directly and any text prompts to save.
				if (hasId){
					String currentText = editText.getText().toString();
					if (!currentText.equals(originalSubtitle) && currentText.length() > 0){
						confirmSaveEdited(currentText);
					} else {
						finish();
					}
				} else {
					// 如果什么都没输入，点击取消也直接返回
					if (editText.getText().toString().length() == 0) {
						finish();
					} else {
						confirmSaveContent();
					}
				}
				break;
			case R.id.iv_delete:
				// Clicks are acted on only while the icon is shown, which initViews allows only
				// for hasId or fromSubList.
				if (deleteButton.getVisibility() == View.VISIBLE){
					confirmDelete();
				}
				break;

			case com.moxin.caipai.R.id.topBarRightBtn:
				// Empty input is refused with a toast instead of being saved.
				if (!EmptyCheckUtil.hasText(editText.getText().toString())){
					ToastUtil.showToast(StudioEditSubTitleActivity.this, "请输入内容");
				} else {
					saveSubtitle(editText.getText().toString());
				}
				break;
		}
	}

	private void confirmSaveEdited(final String content) {
		MessageDialog.showConfirm(this, "是否保存编辑的字幕？", new MessageDialog.ButtonCallback() {
			@Override
			public void onPositive() {
				saveSubtitle(content);
			}

			@Override
			public void onNegative() {
				finish();
			}
		});
	}

	private void confirmSaveContent() {
		MessageDialog.showConfirm(this, "是否保存字幕内容？", new MessageDialog.ButtonCallback() {
			@Override
			public void onPositive() {
				// Reads the box at the moment the positive button is pressed, not when the dialog
				// opened.
				saveSubtitle(editText.getText().toString());
			}

			@Override
			public void onNegative() {
				finish();
			}
		});
	}

	private void confirmDelete() {
		MessageDialog.showConfirm(this, "是否删除字幕内容？", new MessageDialog.ButtonCallback() {
			@Override
			public void onPositive() {
				// An empty string is posted as the deletion.
				saveSubtitle("");
			}

			@Override
			public void onNegative() {
			}
		});
	}

	/**
	 * 保存及退出
	 */
	private void saveSubtitle(String content){
		// fromSubList picks the event type, so the opener receives the result in whichever event
		// it listens for.
		if (fromSubList){
			StudioSubTitleEvent event = new StudioSubTitleEvent("", content);
			EventBus.getDefault().post(event);
		} else {
			SubTitleEvent event = new SubTitleEvent("", content);
			EventBus.getDefault().post(event);
		}

		finish();
	}
}
