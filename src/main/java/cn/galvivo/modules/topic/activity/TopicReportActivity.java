/*
 * Report screen for topic content, opened with the content id and kind; it supplies its own list
 * of report reasons and keeps the screen on while it is in the foreground.
 */
package cn.galvivo.modules.topic.activity;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.ui.activity.BaseReportActivity;

public class TopicReportActivity extends BaseReportActivity {

    /**
     * This starts this class, passing id and kind in a new task.
     */
    public static void openReport(Context context, String kind, String id) {
        Intent reportIntent = new Intent(context, TopicReportActivity.class);
        reportIntent.putExtra("id", id);
        reportIntent.putExtra("kind", kind);
        PushHelper.openInNewTask(context, reportIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is added on resume and cleared on stop, so it holds only while the screen is
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initData() {
        // Adds five reasons to the inherited items list, each pairing a string code from 2 to 6
        // with a label.
        items.add(new PopStringItem("2", "质量太差"));
        items.add(new PopStringItem("3", "有色情内容"));
        items.add(new PopStringItem("4", "抄袭他人作品"));
        items.add(new PopStringItem("5", "反动政治"));
        items.add(new PopStringItem("6", "传销邪教"));
    }
}
