/*
 * Opens the chat detail screen for a one-to-one or group conversation once a login step has
 * finished. Each open call shows a loading dialog, creates a LoginPresenter whose listener builds
 * and starts the chat intent in onReady, and then calls login. The dialog is dismissed in either
 * callback. The three public open methods differ only in conversation type, group name and the
 * groupkind extra. Two static helpers convert between Integer and String.
 */
package cn.galvivo.ui.activity.hanlder;

import android.content.Context;
import android.content.Intent;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.im.ui.activity.ChatDetailActivity;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

public class ChatOpener {
	private Context context;

	public ChatOpener(Context context) {
		this.context = context;
	}

	/**
	 * The show flag is passed on as the newTask argument, with no group name or group kind.
	 */
	public void openC2CChat(String formId, boolean show) {
		openChat("C2C", formId, null, show, null);
	}

    public void openGroupChat(String formId, String groupName, boolean newTask) {
        openChat("Group", formId, groupName, newTask, "post");
    }

    public void openGroupChatOfKind(String formId, String groupName, boolean newTask) {
        openChat("Group", formId, groupName, newTask, "group");
    }

	public void openChat(String conv_type, String formId, String groupName, boolean newTask, String groupkind) {
        // The dialog is shown before login starts so it covers the wait, and both listener
        // callbacks dismiss it.
        final LoadingDialog progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.joining_chat));
        LoginPresenter loginPresenter = new LoginPresenter(context, new LiveEventListener() {

            @Override
            public void onReady(){
                AppUtil.safeDismiss(progressDialog);
                Intent intent = new Intent(context, ChatDetailActivity.class);
                intent.putExtra("chat_type", conv_type);
                intent.putExtra("form_id", formId);
                // Group name and group kind are added only when non-empty, so a one-to-one intent
                // carries just chat_type and form_id.
                if(EmptyCheckUtil.hasText(groupName)){
                    intent.putExtra("group_name", groupName);
                }
                if(EmptyCheckUtil.hasText(groupkind)){
                    intent.putExtra("groupkind", groupkind);
                }
                // With newTask the intent goes through PushHelper.openInNewTask; otherwise it
                // starts from the stored context.
                if (newTask) {
                    PushHelper.openInNewTask(context, intent);
                }else{
                    context.startActivity(intent);
                }
            }

            @Override
            public void onResult(boolean success, String msg) {
                AppUtil.safeDismiss(progressDialog);
                if(success){
                    ToastUtil.showToast(context, EmptyCheckUtil.hasText(msg) ? msg : MyApplication.getResString(R.string.join_chat_fail));
                }
            }
        });
        loginPresenter.login();
	}

    public static String integerToString(Integer value){
        // Null becomes an empty string; 5 becomes "5".
        return value != null ? value.toString() : "";
    }

    public static Integer stringToInteger(String value){
        // "12" gives 12; Integer.valueOf throws NumberFormatException for null or non-numeric
        // text.
        return Integer.valueOf(value);
    }
}
