/*
 * Collects a new password twice and submits it, either to verify and set the password for a phone
 * number or to register a new account. The intent supplies the phone number, a token, an option
 * code and a place tag. Options 1, 2 and 3 call verifyPhonePassword, and any other value,
 * including the default 0, registers and then opens the nickname and avatar screen. Text watchers
 * keep the next button selected only while both fields have text, and a tap submits only when the
 * button is selected and the entries pass the checks in onClick.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class PasswordSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once in onCreate; when the extra is missing it is 0, which takes the registration path.
     */
    private int option;
    /**
     * Only forwarded in the BindPhoneSuccessEvent posted for option 2.
     */
    public String place;
    private String phoneNumber;
    /**
     * Sent with every submission; PhoneCheckActivity fills it with the token returned by its code
     * check.
     */
    private String token;
    private EditTextWithDel firstPassword;
    private EditTextWithDel againPassword;
    private TextView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        phoneNumber = getIntent().getStringExtra("phone_number");
        option = getIntent().getIntExtra("option", 0);
        token = getIntent().getStringExtra("token");
        place = getIntent().getStringExtra("place");

        View left_btn = findViewById(R.id.topBarLeftBtn);
        left_btn.setOnClickListener(this);
        TextView top_title = (TextView) findViewById(R.id.topBarTitleTv);
        TextView newPassword = (TextView) findViewById(R.id.new_password);
        // Only option 1 gets the edit-password title and the new-password label; every other
        // option shows the set-password wording.
        top_title.setText(getString(option == 1 ? R.string.edit_password : R.string.set_password));
        newPassword.setText(option == 1 ? getString(R.string.new_password) + " " : getString(R.string.input_password));
        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        firstPassword = (EditTextWithDel) findViewById(R.id.first_password);
        againPassword = (EditTextWithDel) findViewById(R.id.again_password);

        firstPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setDrawable gets the field's current length, and the next button state is then
                // worked out again from both fields.
                firstPassword.setDrawable(firstPassword.length());
                updateNextButton();
            }
        });

        againPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                againPassword.setDrawable(againPassword.length());
                updateNextButton();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            // Length is checked first: a 5-character entry gets this toast, while a 6-character
            // one goes on to the checks below.
            if (firstPassword.getText().length() < 6) {
                ToastUtil.showToast(this, "密码必须大于6位");
            } else if (EmptyCheckUtil.hasText(firstPassword.getText().toString())) {
                if (EmptyCheckUtil.hasText(againPassword.getText().toString())) {
                    if (firstPassword.getText().toString().equals(againPassword.getText().toString())) {
                        // The button is selected only while both fields have text, so matching
                        // entries are submitted only in that state.
                        if (nextButton.isSelected())
                            submitPassword(firstPassword.getText().toString());
                    } else
                        ToastUtil.showToast(this, "两次输入的密码不一致");
                } else
                    ToastUtil.showToast(this, "确认密码不能为空");
            } else
                ToastUtil.showToast(this, "密码不能为空");
        } else if (v.getId() == R.id.topBarLeftBtn) {
            showSuccessToast();
            this.finish();
        }
    }

    /**
     * Keeps the next button selected exactly while both fields have text; onClick uses this as its
     * last gate before submitting.
     */
    private void updateNextButton() {
        if (EmptyCheckUtil.hasText(firstPassword.getText().toString())
                && EmptyCheckUtil.hasText(againPassword.getText().toString())) {
            nextButton.setSelected(true);

        } else {
            nextButton.setSelected(false);
        }
    }

    private void submitPassword(final String password) {
        // Options 1 to 3 set the password for an existing phone number; every other value
        // registers a new account with it.
        if (option == 1 || option == 2 || option == 3) {
            new AsyncTask<String, Integer, Boolean>() {

                Dialog progressDialog;

                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = AppUtil.showProgressDialog(PasswordSettingActivity.this, getString(R.string.load_data));
                }

                protected Boolean doInBackground(String... params) {
                    // The last argument is true for options 1 and 2 and false for option 3.
                    return ServerApi.verifyPhonePassword(phoneNumber, password, token, option != 3);
                }

                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    AppUtil.safeDismiss(progressDialog);

                    // On failure the dialog closes and the screen stays open for another try.
                    if (result) {
                        // Option 2 posts BindPhoneSuccessEvent with a toast and option 3 shows a
                        // toast; option 1 finishes with RESULT_OK and no toast.
                        showSuccessToast();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }.execute();
        } else {
            new AsyncTask<String, Integer, User>() {

                Dialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = AppUtil.showProgressDialog(PasswordSettingActivity.this, getString(R.string.load_data));
                }

                @Override
                protected User doInBackground(String... params) {
                    return ServerApi.registerByPhone(phoneNumber, password, token);
                }

                @Override
                protected void onPostExecute(User user) {
                    super.onPostExecute(user);
                    AppUtil.safeDismiss(progressDialog);
                    // A null user means registration returned nothing; the dialog closes and the
                    // screen stays.
                    if (user == null)
                        return;
                    Intent i_reg_success = new Intent(PasswordSettingActivity.this, NickNameAndHeadEditActivity.class);
                    i_reg_success.putExtra("user", user);
                    // The outcome returns to onActivityResult under request code 4010.
                    startActivityForResult(i_reg_success, 4010);
                }
            }.execute();
        }
    }

    /**
     * Option 2 tells listeners through EventBus that a phone was bound, passing place; the other
     * options besides 3 show nothing.
     */
    private void showSuccessToast() {
        if (option == 2) {
            EventBus.getDefault().post(new BindPhoneSuccessEvent(place));
            ToastUtil.showToast(this, "手机号绑定成功");
        } else if (option == 3) {
            ToastUtil.showToast(this, "修改成功");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result code leaves this screen open.
        if (requestCode == 4010
                && resultCode == Activity.RESULT_OK) {
            // This screen closes either way, but reports RESULT_OK to its own caller only when the
            // next screen did not set the "back" extra to true.
            if (data != null && data.getBooleanExtra("back", false)) {
                finish();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
