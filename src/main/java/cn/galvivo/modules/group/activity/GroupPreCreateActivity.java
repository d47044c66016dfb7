/*
 * Shows the intro page before creating a group. It colours two parts of a tip, underlines a link
 * that opens the info URL in H5Activity, and sends the category button to GroupCatListActivity. It
 * registers on EventBus in onCreate and unregisters in onDestroy. When a
 * GroupCreateSubmitSuccessEvent arrives it finishes itself, so it leaves the back stack once a
 * group is submitted later in the flow.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.GroupCreateSubmitSuccessEvent;
import cn.galvivo.modules.main.ui.activity.H5Activity;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 创建群 - 描述
 */
public class GroupPreCreateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Comes from the "info_url" extra; when the emptiness check fails, tapping more info does
     * nothing.
     */
    private String infoUrl;

    public static void start(Context context, String infoUrl, boolean newTask) {
        Intent intent = new Intent(context, GroupPreCreateActivity.class);
        intent.putExtra("info_url", infoUrl);
        PushHelper.startActivity(context, intent, newTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_description);

        infoUrl = getIntent().getStringExtra("info_url");

        findViewById(R.id.tv_select_cat).setOnClickListener(this);

        TextView pay_tip = (TextView) findViewById(R.id.text5);
        CharSequence text = pay_tip.getText();
        SpannableString ss = new SpannableString(text);
        int colorResId = Color.parseColor("#f55a45");
        // Colours characters 7 to 9 and 19 to 21 of the layout text (the end index is exclusive);
        // the text needs at least 22 characters, or setSpan throws IndexOutOfBoundsException.
        ss.setSpan(new ForegroundColorSpan(colorResId), 7, 10, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(colorResId), 19, 22, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        pay_tip.setText(ss);

        TextView more_info = (TextView) findViewById(R.id.more_info);
        TextPaint tp = more_info.getPaint();
        // Underlines the link text through its paint.
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        more_info.setOnClickListener(this);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode makes finish run on the UI thread, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCreateSubmitSuccessEvent event) {
        // 接收到群创建成功的事件之后，关闭本页面
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_select_cat) { // 选择分类
            GroupCatListActivity.launch(activity, false);
        } else if (id == R.id.more_info) {
            // 更多信息
            if (CollectionUtil.isNotEmpty(infoUrl)) {
                H5Activity.start(activity, infoUrl, true);
            }
        }
    }
}
