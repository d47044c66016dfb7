/*
 * Adds or edits one quick-answer text kept as a JSON array in the key-value store under
 * "quick_answer_comment_key". The start helper passes the entry's current text and index. A null
 * text means a new entry. afterTextChanged keeps answerText and the length counter in step with
 * the field. Done writes the array back and posts an EditQuickAnswerEvent so other screens can
 * refresh; Cancel just closes.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.EditQuickAnswerEvent;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class EditQuickAnswerActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private EditText contentEdit;
    private TextView countView;
    private TextView cancelView, doneView;
    private View rootView;
    private View dialogView;

    private String answerText;

    /**
     * lastContent is null when adding. pos is used only when lastContent is non-null.
     */
    public static void start(Context context, int pos, String lastContent, boolean showTransition) {
        Intent intent = new Intent(context, EditQuickAnswerActivity.class);
        intent.putExtra("last_content", lastContent);
        intent.putExtra("last_pos", pos);
        PushHelper.startActivity(context, intent, showTransition);
    }

    private String lastContent;  // 记录上次内容
    private int lastPos;  // 记录上次点击的评论

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_quick);
        lastContent = getIntent().getStringExtra("last_content");
        // The default is the field's own initial value, 0, when no "last_pos" extra is present.
        lastPos = getIntent().getIntExtra("last_pos", lastPos);
        rootView = findViewById(R.id.root_view);

        cancelView = (TextView) findViewById(R.id.cancel);
        doneView = (TextView)   findViewById(R.id.done);
        contentEdit = (EditText) findViewById(R.id.edit_text);
        countView = (TextView)   findViewById(R.id.info_num);
        dialogView = findViewById(R.id.dialog);
        dialogView.setOnClickListener(this);
        contentEdit.addTextChangedListener(this);
        // Opens the keyboard straight away, since this screen exists only to type.
        toggleSoftInput(contentEdit, true);

        rootView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        doneView.setOnClickListener(this);

        if (lastContent != null) {
            // setText fires afterTextChanged, which sets answerText. An unedited existing entry
            // can therefore still pass the empty check on Done.
            contentEdit.setText(lastContent);
            contentEdit.setSelection(lastContent.length());
        }
    }

    @Override
    public void onClick(View v) {
        // Only Done and Cancel act. Clicks on the root and dialog views reach this method but
        // match no branch.
        if (doneView == v) {
            if (EmptyCheckUtil.hasText(answerText)) {
                saveAnswer();
                AppUtil.closeKeyBoard(this);
                finish();
            } else {
                ToastUtil.showToast(this.activity, "请输入内容");
            }
        } else if (cancelView == v) {
            finish();
        }
    }

    private void saveAnswer() {
        String json = KeyValueDao.getInstance().findByKey("quick_answer_comment_key");
        try {
            JSONArray jsonArray = json != null ? new JSONArray(json) : new JSONArray();
            // When editing, the entry at lastPos is overwritten in place. Otherwise the text is
            // appended. With a stored array ["a","b"] and lastPos 1, the result is ["a","new"].
            if (lastContent != null && jsonArray.get(lastPos) != null) {
                jsonArray.put(lastPos, answerText);
            } else {
                jsonArray.put(answerText);
            }
            json = jsonArray.toString();
            KeyValueDao.getInstance().save("quick_answer_comment_key", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is posted even if the JSON step failed, so listeners reload whatever is
        // stored.
        EventBus.getDefault().post(new EditQuickAnswerEvent(""));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps answerText as the single source for Done, updated on every change including the
        // programmatic setText in onCreate.
        answerText = s.toString();
        int len = s.length();
        countView.setText(String.valueOf(len));
    }

    // 显示或隐藏软键盘
    private void toggleSoftInput(EditText editText, boolean show) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // toggleSoftInput flips the current keyboard state rather than forcing it open. The
            // only caller passes true.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
    }

}
