/*
 * Single text input, inflated from express_text_cell, with a "current/max" length counter that is
 * visible only while the field has focus. setMaxLength installs a LengthFilter and refreshes the
 * counter. afterTextChanged and each focus change rewrite the counter, so it tracks every edit.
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

public class ExpressTextViewCell extends LinearLayout implements TextWatcher, View.OnFocusChangeListener {

    private EditText editText;
    private TextView lengthText;
    /**
     * Limit used for the counter until setMaxLength replaces it; before that no length filter is
     * installed.
     */
    private int maxLength = 15;

    public ExpressTextViewCell(Context context) {
        super(context);
        initViews();
    }

    public ExpressTextViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.express_text_cell, this);
        editText = (EditText)this.findViewById(R.id.etc_ev);
        lengthText = (TextView)this.findViewById(R.id.etc_length_tv);

        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        lengthText.setVisibility(View.INVISIBLE);
    }

    public void setMaxLength(int maxLength){
        this.maxLength = maxLength;
        // Replaces all existing input filters on the field. The LengthFilter cuts insertions past
        // the limit: with a limit of 20 and 18 characters present, pasting 5 keeps 2.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Refreshes the counter at once, for example "0/20" on an empty field.
        lengthText.setText(editText.getText().length() + "/" + maxLength);
    }

    public void setText(String text){
        // TextView applies its filters to setText, so the text is cut to maxLength; the watcher
        // then updates the counter.
        editText.setText(text);
    }

    public String getText(){
        return editText.getText().toString();
    }

    public EditText getEditTextView(){
        return this.editText;
    }

    public void onFocusChange(View view, boolean b) {
        // INVISIBLE keeps the counter's space in the layout, so the row does not shift when focus
        // changes.
        lengthText.setVisibility(b? View.VISIBLE : View.INVISIBLE);
        lengthText.setText(editText.getText().length() + "/" + maxLength);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {
        // Uses the edited text's length, so the counter follows typing, pasting and setText.
        lengthText.setText(s.length() + "/" + maxLength);
    }
}
