/*
 * Supplies the reason list for a report screen whose base class does the rest. initData fills the
 * inherited items list with id and label pairs chosen by the inherited reportKind. The two start
 * helpers pack the target id and kind as String extras and launch the screen through
 * PushHelper.openInNewTask. The screen stays on from onResume until onStop.
 */
package cn.galvivo.modules.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.ui.activity.BaseReportActivity;

public class CommonReportActivity extends BaseReportActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set in onResume and cleared in onStop, so it holds only while the activity
        // is visible; dropping either call would leave the flag out of step with visibility.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initData() {
        // The "chat" kind uses ids 200 to 206 and the post-bar kinds use 300 to 307, with labels
        // taken partly from string resources and partly from literals. A kind matching none of the
        // four strings leaves items unchanged. reportKind is dereferenced here, so it has to be
        // set before initData runs.
        if (reportKind.equals("chat")) {
            items.add(new PopStringItem("200", MyApplication.getResString(R.string.personal_attack)));
            items.add(new PopStringItem("201", MyApplication.getResString(R.string.vulgar_harassment)));
            items.add(new PopStringItem("202", "垃圾广告"));
            items.add(new PopStringItem("203", "冒充他人"));
            items.add(new PopStringItem("204", MyApplication.getResString(R.string.violation_of_laws_and_regulations)));
            items.add(new PopStringItem("205", "反动政治"));
            items.add(new PopStringItem("206", "传销邪教"));

        } else if (reportKind.equals("post_bar")) {
            items.add(new PopStringItem("300", MyApplication.getResString(R.string.vulgar_harassment)));
            items.add(new PopStringItem("301", MyApplication.getResString(R.string.violent_pornography)));
            items.add(new PopStringItem("302", MyApplication.getResString(R.string.personal_attack)));
            items.add(new PopStringItem("303", MyApplication.getResString(R.string.advertisement)));
            items.add(new PopStringItem("304", MyApplication.getResString(R.string.rumors_and_false_information)));
            items.add(new PopStringItem("305", MyApplication.getResString(R.string.violation_of_laws_and_regulations)));
            items.add(new PopStringItem("306", "反动政治"));
            items.add(new PopStringItem("307", "传销邪教"));

        } else if (reportKind.equals("post_bar_reply") || reportKind.equals("content")) {
            items.add(new PopStringItem("300", MyApplication.getResString(R.string.vulgar_harassment)));
            items.add(new PopStringItem("301", MyApplication.getResString(R.string.violent_pornography)));
            items.add(new PopStringItem("302", MyApplication.getResString(R.string.personal_attack)));
            items.add(new PopStringItem("303", MyApplication.getResString(R.string.advertisement)));
            items.add(new PopStringItem("304", MyApplication.getResString(R.string.rumors_and_false_information)));
            items.add(new PopStringItem("305", MyApplication.getResString(R.string.violation_of_laws_and_regulations)));
            items.add(new PopStringItem("306", "反动政治"));
            items.add(new PopStringItem("307", "传销邪教"));

        }
    }

    /**
     * The int id is converted to text, e.g. 42 becomes "42", so both overloads deliver the "id"
     * extra as a String.
     */
    public static void start(Context context, int id, String kind) {
        Intent intent = new Intent(context, CommonReportActivity.class);
        intent.putExtra("id", String.valueOf(id));
        intent.putExtra("kind", kind);
        PushHelper.openInNewTask(context, intent);
    }

    public static void start(Context context, String id, String kind) {
        Intent intent = new Intent(context, CommonReportActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("kind", kind);
        PushHelper.openInNewTask(context, intent);
    }

}
