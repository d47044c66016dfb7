/*
 * A single-field editor for a profession. It opens with the text from the "profession" extra, caps
 * input at 24 through MaxLengthInputFilter, and puts the cursor at the end. The top-bar right
 * button, Enter and Search all call saveProfession. That method returns the text to the caller
 * under "text" with RESULT_OK, unless the text is blank.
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

public class EditProfessionActivity extends BaseActivity implements View.OnClickListener , View.OnKeyListener {
  
    private EditText editText;  
  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_edit_profession);  
  
        String profession = this.getIntent().getStringExtra("profession");

        this.findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        editText = (EditText) this.findViewById(R.id.edit_text);

        InputFilter[] filters = {new MaxLengthInputFilter(this, 24)};
        editText.setFilters(filters);

        editText.setText(profession);
        editText.setOnKeyListener(this);
        if(EmptyCheckUtil.hasText(editText.getText().toString())){
            // The cursor moves only when there is text; an empty field already has it at position
            // 0.
            editText.setSelection(editText.getText().toString().length());
        }
    }


    @Override  
    public void onClick(View v) {  
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            saveProfession();
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Returning true for both key-down and key-up consumes Enter and Search entirely, so no
        // newline is ever inserted into the field.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {// 监控/拦截搜索键和回车键
            if (event.getAction() == KeyEvent.ACTION_UP) {// 判断是否抬起事件，防止重复响应
                saveProfession();
            }
            return true;
        }
        return false;
    }

    public void saveProfession(){
        // A whitespace-only entry counts as empty: the field is cleared and a toast is shown. A
        // non-blank entry is returned as typed, without trimming.
        if(editText.getText().toString().trim().equals("")){//没有输入内容
            editText.setText("");
            ToastUtil.showToast(this, MyApplication.getResString(R.string.input_none));
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("text", editText.getText().toString());
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
