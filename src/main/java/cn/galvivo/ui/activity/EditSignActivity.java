/*
 * Edits a signature of up to 100 characters, starting from the "signature" extra. A label built
 * from the remain_input_count string shows a remaining count by replacing its "{count}"
 * placeholder. The top-bar right button, Enter and Search all call saveSignature. That method
 * returns the text under "signature" with RESULT_OK, unless the text is blank.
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

public class EditSignActivity extends BaseActivity implements TextWatcher, View.OnClickListener , View.OnKeyListener {

    private EditText editText;  
    private TextView remainCountView;
    private MaxLengthInputFilter lengthFilter;
  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_edit_sign);
        this.findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        editText = (EditText) this.findViewById(R.id.edit_text);
        editText.addTextChangedListener(this);
        // The filter is kept in a field because onTextChanged reads its remaining count.
        lengthFilter = new MaxLengthInputFilter(this, 100);
        editText.setFilters(new InputFilter[]{lengthFilter});
        editText.setOnKeyListener(this);

        remainCountView = (TextView)this.findViewById(R.id.remain_count);
        String text = (String)getText(R.string.remain_input_count);
        text = text.replace("{count}", "50");
        // Before any text is set, the label shows the fixed value 50, not a value from the filter.
        remainCountView.setText(text);

        String signature = this.getIntent().getStringExtra("signature");

        // The text watcher is attached before this call, so the remaining-count label updates for
        // the initial signature.
        editText.setText(signature);
        if(EmptyCheckUtil.hasText(editText.getText().toString())){
            editText.setSelection(editText.getText().toString().length());
        }
    }

    @Override  
    public void onClick(View v) {  
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            saveSignature();
        }
    }  
  
    public void saveSignature() {
        // Blank or whitespace-only input clears the field and shows a toast. Otherwise the
        // untrimmed text is returned and the screen closes.
        if (editText.getText().toString().trim().equals("")) {// 没有输入内容
            editText.setText("");
            ToastUtil.showToast(this, MyApplication.getResString(R.string.input_none));
        } else {
            Intent intent = new Intent();
            intent.putExtra("signature", editText.getText().toString());
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The template is fetched fresh each time because replace returns a new string and leaves
        // the resource text alone.
        String text = (String)getText(R.string.remain_input_count);
        if(EmptyCheckUtil.hasText(s.toString())) {
            // Non-empty text shows the filter's getRemaining(), while an empty field shows the
            // literal 50, the same as the initial label.
            text = text.replace("{count}", "" + lengthFilter.getRemaining());
        }
        else {
            text = text.replace("{count}", "50");
        }
        remainCountView.setText(text);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Both key-down and key-up are consumed so Enter never adds a newline; saving happens only
        // on key-up, so one press saves once.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {// 监控/拦截搜索键和回车键
            if (event.getAction() == KeyEvent.ACTION_UP) {// 判断是否抬起事件，防止重复响应
                saveSignature();
            }
            return true;
        }
        return false;
    }
}
