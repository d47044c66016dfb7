/*
 * Presents a task-complete dialog as a separate activity, filled from a NewUserTaskFinishInfo that
 * is handed over through a static field instead of Intent extras. Callers use start, which stores
 * the info before launching so that onCreate can read it; onDestroy clears it again. Continue
 * follows the continue route and closes the screen. Show-off follows the share route and stays
 * open. Close just finishes.
 */
package cn.galvivo.modules.task.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import org.json.JSONObject;

public class NewUserTaskFinishDialogActivity extends DialogActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView taskNameView;
    private TextView taskStateView;
    private TextView moneyView;
    private TextView moneyDescView;
    private Button closeButton;
    private Button continueButton;
    private Button showOffButton;
    /**
     * This field is static so it carries the data from start to onCreate, and it holds only the
     * most recently started info.
     */
    private static NewUserTaskFinishDialogActivity.NewUserTaskFinishInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_user_task_finish);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        }

        // Without info, the method returns before wiring any button. onClick, which dereferences
        // info, is then never reached, and the screen shows the layout's default texts.
        if (info == null) {
            return;
        }

        closeButton = (Button) findViewById(R.id.close_button);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(info.title);

        taskNameView = (TextView) findViewById(R.id.task_name);
        taskNameView.setText(info.task_name);

        taskStateView = (TextView) findViewById(R.id.task_state);
        taskStateView.setText(info.task_state);

        moneyView = (TextView) findViewById(R.id.money);
        moneyView.setText(info.money);

        moneyDescView = (TextView) findViewById(R.id.money_desc);
        moneyDescView.setText(info.money_desc);

        continueButton = (Button) findViewById(R.id.continue_task);

        showOffButton = (Button) findViewById(R.id.show_off);

        closeButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        showOffButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static drops the reference once the activity is gone, so a later launch
        // that does not go through start shows the empty screen.
        info = null;
    }

    public static class NewUserTaskFinishInfo implements BaseBean {
        public String title;
        public String task_name;
        public String task_state;
        public String money;
        public String money_desc;
        public JSONObject continue_route;
        public JSONObject share_route;
        public String continue_icon_url;
        public String share_icon_url;
        public String image_url;
        public String place;
    }

    public static void start(Context context, NewUserTaskFinishInfo newUserTaskFinishInfo) {
        Intent intent = new Intent(context, NewUserTaskFinishDialogActivity.class);
        // NEW_TASK is needed because the launch goes through the application context, which is not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NewUserTaskFinishDialogActivity.info = newUserTaskFinishInfo;
        MyApplication.getContext().startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == continueButton) {
            UnifyJumpHandler.INS.jump(this, info.continue_route, false);
            this.finish();
        } else if (v == showOffButton) {
            // Sharing leaves the dialog open, so the user can still continue or close afterwards.
            UnifyJumpHandler.INS.jump(this, info.share_route, false);
        } else if (v == closeButton) {
            this.finish();
        }
    }

}
