/*
 * Shows the title and desc of the GroupCreateResponse returned after a group creation request, and
 * closes at once when launched without one.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.group.model.bean.GroupCreateResponse;

public class GroupCreateVerifyActivity extends BaseActivity {

    /**
     * The response travels as a Parcelable extra under "data", the key onCreate reads.
     */
    public static void launch(Context context, GroupCreateResponse response, boolean finishPrevious) {
        Intent intent = new Intent(context, GroupCreateVerifyActivity.class);
        intent.putExtra("data", (Parcelable) response);
        PushHelper.startActivity(context, intent, finishPrevious);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_create_verify);

        // The layout is set first, but a missing response finishes before any text is bound.
        GroupCreateResponse response = getIntent().getParcelableExtra("data");
        if (response == null) {
            finish();
            return;
        }

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(response.title);

        TextView descView = (TextView) findViewById(R.id.tv_desc);
        descView.setText(response.desc);
    }
}
