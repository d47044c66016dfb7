/*
 * A text cell with an EditText and a "current/max" character counter. The cell listens to its own
 * field: the counter is shown only while the field has focus and is refreshed after every text
 * change. setMaxLength installs the length limit on the field and updates the counter.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.event.Analytics;

public class MyExpressTextViewCell extends LinearLayout implements TextWatcher, View.OnFocusChangeListener {
    private EditText editText;
    private TextView lengthText;

    private int maxLength;

    public MyExpressTextViewCell(Context context) {
        super(context);
        // The constructor records 15 only for the counter text; no length filter is installed
        // until setMaxLength is called.
        maxLength = 15;
        initViews();
    }

    public MyExpressTextViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxLength = 15;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.my_express_text_cell, this);
        editText = (EditText)findViewById(R.id.etc_ev);
        lengthText = (TextView)findViewById(R.id.etc_length_tv);

        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Replaces any existing filters on the field with just this length filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        lengthText.setText(editText.getText().length() + "/" + maxLength);
    }

    public void setText(String text) {
        editText.setText(text);
        // Moves the caret to the end. Setting the text also triggers afterTextChanged, so the
        // counter updates and the analytics event fires.
        editText.setSelection(editText.length());
    }

    public String getText() {
        return editText.getText().toString();
    }

    public EditText getEditTextView() {
        return editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // INVISIBLE keeps the counter's space, so the layout does not shift when focus changes.
        lengthText.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        lengthText.setText(editText.getText().length() + "/" + maxLength);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {

        // Fires on every text change, including programmatic setText calls, before the counter is
        // refreshed.
        Analytics.reportTimedEventStepOnly(110500, 110582);
        lengthText.setText(s.length() + "/" + maxLength);
    }
}
