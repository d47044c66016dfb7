/*
 * Video report screen: it gives BaseReportActivity its list of reasons, adds a launcher that marks
 * the report kind, and keeps the screen on while the activity is in front.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;

/**
 * 视频举报
 */
public class VideoReportActivity extends BaseReportActivity {
    @Override
    protected void initData() {
        // Reason ids are the strings "2" to "6"; the labels cover poor quality, sexual content,
        // plagiarism, reactionary politics, and pyramid schemes or cults.
        items.add(new PopStringItem("2", "质量太差"));
        items.add(new PopStringItem("3", "有色情内容"));
        items.add(new PopStringItem("4", "抄袭他人作品"));
        items.add(new PopStringItem("5", "反动政治"));
        items.add(new PopStringItem("6", "传销邪教"));
    }

    /**
     * The "kind" extra is always "video"; the id goes as the string BaseReportActivity reads.
     */
    public static void start(Context ctx, int id) {
        Intent intent = new Intent(ctx, VideoReportActivity.class);
        intent.putExtra("id", String.valueOf(id));
        intent.putExtra("kind", "video");
        PushHelper.openInNewTask(ctx, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is added on every resume and cleared only on stop, so the screen also stays on
        // while the activity is paused but still visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
