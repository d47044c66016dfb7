/*
 * Binds each daily task row: it loads the icon, fills in the title, description, button text and a
 * "+N" bonus label, and sets the button state from the task's status. Every item in the raw list
 * is cast to DailyTaskResponse.Task, so any other element type throws ClassCastException in
 * convert.
 */
package cn.galvivo.modules.task.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.task.model.bean.DailyTaskResponse;
import cn.galvivo.util.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DailyTaskAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {

    public DailyTaskAdapter(List mTasks) {
        super(R.layout.item_daily_task, mTasks);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindTask(helper, (DailyTaskResponse.Task) item);
    }

    protected void bindTask(BaseViewHolder helper, DailyTaskResponse.Task item) {
        ImageLoader.loadImageDirect(mContext, item.getIcon(), 0, ((ImageView) helper.getView(R.id.icon)));
        helper.setText(R.id.tv_title, item.getName())
                .setText(R.id.tv_progress, item.getDesc())
                .setText(R.id.tv_go, item.getText())
                .setText(R.id.tv_bonus, "+" + item.getFood_coupon() + "粮票")
                .addOnClickListener(R.id.tv_go);

        // Status 1 shows the bonus and disables the button. Status 0 hides the bonus and enables
        // it. Any other status hides the bonus and leaves the button's enabled state as the view
        // already had it.
        helper.getView(R.id.tv_bonus).setVisibility(item.getStatus() == 1 ? View.VISIBLE : View.GONE);
        TextView goView = helper.getView(R.id.tv_go);
        switch (item.getStatus()) {
            case 0:
                goView.setEnabled(true);
                break;
            case 1:
                goView.setEnabled(false);
                break;
            default:
                break;
        }
    }
}
