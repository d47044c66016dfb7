/*
 * Binds each new-user task row. It sets the icon, title, description and income text, a
 * completed/repeat progress line with the completed count highlighted, and a button whose image
 * and enabled/selected state follow the record status. Every item is cast to
 * NewUserTaskResponse.Task. The detail line is shown only when the task's own flag is set, so the
 * host can expand or collapse a row by changing that flag and rebinding.
 */
package cn.galvivo.modules.task.ui.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.task.model.bean.NewUserTaskResponse;
import cn.galvivo.util.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class NewUserTaskAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {

    public NewUserTaskAdapter(List mTasks) {
        super(R.layout.item_newuser_task, mTasks);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindTask(helper, (NewUserTaskResponse.Task) item);
    }

    protected void bindTask(BaseViewHolder helper, NewUserTaskResponse.Task item) {
        ImageLoader.loadImageDirect(mContext, item.getIcon(), 0, ((ImageView) helper.getView(R.id.icon)));
        helper.setText(R.id.tv_title, item.getTitle())
                .setText(R.id.tv_detail, item.getDesc())
                .setText(R.id.tv_bonus, item.getIncome())
                .addOnClickListener(R.id.tv_go);

        String progress = "完成" + item.getComplete_times() + "/" + item.getRepeat_times();
        SpannableString progressString = new SpannableString(progress);
        // The span starts at index 2, just after the two-character prefix, and ends at the slash.
        // For example, 3 of 5 gives "完成3/5", and only index 2 to 3, the digit 3, is colored.
        progressString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff523b")), 2, progress.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        helper.setText(R.id.tv_progress, progressString);

        // Only status 2 shows the income. Statuses outside 0 to 3 leave the button as it was.
        helper.getView(R.id.tv_bonus).setVisibility(item.getRecord_status() == 2 ? View.VISIBLE : View.GONE);
        ImageView goView = helper.getView(R.id.tv_go);
        switch (item.getRecord_status()) {
            case 0:
                // 进行中
                goView.setEnabled(true);
                goView.setSelected(false);
                goView.setImageResource(R.drawable.me_task_btn_finish);
                break;
            case 1:
                // 可领取
                goView.setEnabled(true);
                goView.setSelected(true);
                goView.setImageResource(R.drawable.me_task_btn_collect);
                break;
            case 2:
                // 已经领取
                goView.setEnabled(false);
                goView.setImageResource(R.drawable.me_task_btn_done);
                break;
            case 3:
                // 过期
                goView.setEnabled(false);
                goView.setImageResource(R.drawable.me_task_btn_expired);
                break;
            default:
                break;
        }

        helper.getView(R.id.tv_detail).setVisibility(item.isShowDetail() ? View.VISIBLE : View.GONE);
    }
}
