/*
 * Connects AddBankLocationActivity's two view fields to the views under a given root, and later
 * clears them. The constructor looks up each id and fails if a view is absent or of another type.
 * unbind nulls both fields and its own target, so a second unbind throws IllegalStateException.
 */
package cn.galvivo.modules.main.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class AddBankLocationActivity_ViewBinding implements Unbinder {
    private AddBankLocationActivity target;

    public AddBankLocationActivity_ViewBinding(AddBankLocationActivity target, View source) {
        this.target = target;

        target.mBankLocationEt = Utils.findRequiredViewAsType(source, R.id.et_bank_location, "field 'mBankLocationEt'", EditText.class);
        target.mFinishBtn = Utils.findRequiredViewAsType(source, R.id.btn_finish, "field 'mFinishBtn'", Button.class);
    }

    @Override
    public void unbind() {
        AddBankLocationActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBankLocationEt = null;
        target.mFinishBtn = null;
    }
}
