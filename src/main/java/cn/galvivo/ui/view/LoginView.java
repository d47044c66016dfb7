/*
 * Inflates a prompt with an info text and a login button; tapping the button opens the
 * register-and-login activity through start10.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;

public class LoginView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private TextView loginInfo;

    public LoginView(Context context) {
        // The shorter constructors chain into the three-argument one, where the layout is inflated
        // and the button wired.
        this(context,null);
    }

    public LoginView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_login, this, true);

        loginInfo = (TextView) findViewById(R.id.to_login_info);
        TextView toLogin = (TextView) findViewById(R.id.to_login);
        toLogin.setOnClickListener(this);
    }

    public void setLoginInfo(String info) {
        loginInfo.setText(info);
    }

    @Override
    public void onClick(View v) {
        // Uses the Context passed to the constructor to launch the activity.
        RegisterAndLoginActivity.start10(context, true, false);
    }
}
