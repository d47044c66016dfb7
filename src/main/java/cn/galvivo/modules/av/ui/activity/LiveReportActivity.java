/*
 * Report screen for a live item that loads its report reasons from the server into the
 * BaseReportActivity list. launch passes the item id and kind and always opens in a new task.
 * initData fetches the lists asynchronously, appends them to the base class's items and only then
 * triggers the base refresh, because this class's own refreshItems override does nothing.
 */
package cn.galvivo.modules.av.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.ui.activity.BaseReportActivity;
import cn.galvivo.net.retrofit.RetrofitManager;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveReportActivity extends BaseReportActivity {

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * id and kind are read back by the base class as reportId and reportKind.
     */
    public static void launch(Context context, String id, String kind) {
        Intent intent = new Intent(context, LiveReportActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("kind", kind);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void initData() {
        // reportId is turned into a string by concatenation, so a numeric id is sent as its
        // decimal text.
        Call<BaseResponse<ReportBeanList>> call = RetrofitManager.getInstance().getApi().getReportList(reportKind, "" + reportId);
        call.enqueue(new Callback<BaseResponse<ReportBeanList>>() {
            @Override
            public void onResponse(Call<BaseResponse<ReportBeanList>> call, Response<BaseResponse<ReportBeanList>> response) {
                // A missing body or data leaves the list unchanged and unrefreshed.
                if (response == null || response.body() == null || response.body().data == null) {
                    return;
                }
                ReportBeanList result = response.body().data;
                List<ReportBean> reportList = result.report_list;
                if (CollectionUtil.hasItems(reportList)) {
                    for (int i = 0; i < reportList.size(); i++) {
                        ReportBean bean = reportList.get(i);
                        items.add(new PopStringItem(bean.reason, bean.text));
                    }
                }
                List<ReportBean> operationList = result.operation_list;
                if (CollectionUtil.hasItems(operationList)) {
                    for (int i = 0;i < operationList.size(); i++) {
                        ReportBean bean = operationList.get(i);
                        PopStringItem item = new PopStringItem(bean.reason, bean.text);
                        // Only the first operation entry gets a divider, which separates the
                        // operation group from the report reasons added above it.
                        if (i == 0) {
                            item.showDivider = true;
                        }
                        items.add(item);
                    }
                }
                // Calls the base implementation directly, since the override below is empty and
                // would do nothing.
                LiveReportActivity.super.refreshItems();
            }

            // Network failures are ignored, and the list keeps whatever items it already had.
            @Override
            public void onFailure(Call<BaseResponse<ReportBeanList>> call, Throwable t) {
            }
        });
    }

    /**
     * Left empty so calls made through this class do nothing; the real refresh happens only in
     * initData's callback.
     */
    @Override
    public void refreshItems() {

    }
}
