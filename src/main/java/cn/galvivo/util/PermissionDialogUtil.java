/*
 * Builds non-cancellable dialogs that explain a missing permission and send the user to the app's
 * page in the system settings. showPermissionTip offers cancel and OK, and both buttons close the
 * dialog. showPermissionRequest offers only OK, which opens settings but leaves the dialog
 * showing. The returned Dialog is therefore the caller's only handle for closing it.
 */
package cn.galvivo.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;

import com.blankj.utilcode.util.PermissionUtils;

public class PermissionDialogUtil {

    public static void showPermissionTip(Context context, String content) {
        final Dialog dialog = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_permission_normal, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvOK = (TextView) view.findViewById(R.id.tv_ok);
        tvContent.setText(content);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings page and closes the tip, so the dialog is gone when the user
                // returns.
                PermissionUtils.launchAppDetailsSettings();
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The back key and taps outside cannot close this dialog, so it closes only through the
        // two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static Dialog showPermissionRequest(Context context, String content,
                                               MessageDialog.ButtonCallback listener,
                                               String... permissions) {
        final Dialog dialog = new Dialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView tvOK = (TextView) view.findViewById(R.id.tv_ok);
        tvContent.setText(content);
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens settings without dismissing, so the dialog is still there when the user
                // comes back.
                PermissionUtils.launchAppDetailsSettings();
            }
        });
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is not cancellable and OK does not dismiss it, so it stays up until the
        // caller dismisses the returned instance.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
