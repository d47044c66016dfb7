/*
 * ButterKnife binding for LoginDeviceManageActivity. The constructor finds the required kick-off
 * TextView, stores it in mKickOffTv and sends its clicks through a DebouncingOnClickListener to
 * onClick. unbind clears the field and the listener.
 */
package cn.galvivo.modules.main.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class LoginDeviceManageActivity_ViewBinding implements Unbinder {
    private LoginDeviceManageActivity target;

    private View kickOffView;

    public LoginDeviceManageActivity_ViewBinding(final LoginDeviceManageActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.tv_kick_off_others, "field 'mKickOffTv' and method 'onClick'");
        target.mKickOffTv = Utils.castView(view, R.id.tv_kick_off_others, "field 'mKickOffTv'", TextView.class);
        kickOffView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        LoginDeviceManageActivity target = this.target;
        // unbind works only once, because the first call clears target and a second one throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mKickOffTv = null;

        kickOffView.setOnClickListener(null);
        kickOffView = null;
    }
}
