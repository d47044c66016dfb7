/*
 * Search bar inflated from view_express_search_bar that forwards user intent to one
 * OnSearchListener. The cancel button is shown only while the edit field has focus. A search or
 * Enter action from the keyboard hands the current text to onSearch, and tapping cancel calls
 * onCancel. The bar does not itself clear the text or drop focus on cancel; the text-watcher
 * callbacks are empty.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

/**
 * 搜索条
 */
public class ExpressSearchBar extends RelativeLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    public interface OnSearchListener {
        void onSearch(ExpressSearchBar searchBar, String text);
        void onCancel(ExpressSearchBar searchBar);
    }
    /**
     * Single receiver of search and cancel events; with none set, both actions are dropped.
     */
    private OnSearchListener listener;
    private EditText searchEdit;
    private Button cancelButton;

    public ExpressSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_express_search_bar, this);

        searchEdit = (EditText)this.findViewById(R.id.search_bar_ev);
        searchEdit.setOnFocusChangeListener(this);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(this);

        cancelButton = (Button)this.findViewById(R.id.search_bar_cancel_btn);
        cancelButton.setOnClickListener(this);
        // Hidden at start and revealed by onFocusChange when the field gains focus.
        cancelButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v == cancelButton) {
            if(listener != null)
                listener.onCancel(this);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // GONE rather than INVISIBLE, so the button takes no space while the field is unfocused.
        cancelButton.setVisibility(hasFocus ? VISIBLE : GONE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is the action id the platform passes when Enter triggers the action, so Enter
        // searches just as the keyboard's search key does.
        if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
            if (listener != null) {
                String text = searchEdit.getText().toString();
                listener.onSearch(ExpressSearchBar.this, text);
            }
            // The action is consumed even when no listener is set, so the keyboard's default
            // handling does not run.
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Exposes the inner EditText so callers can read, set or focus the query.
     */
    public EditText getSearchEditView(){
        return searchEdit;
    }

    public void setListener(OnSearchListener listener) {
        this.listener = listener;
    }
}
