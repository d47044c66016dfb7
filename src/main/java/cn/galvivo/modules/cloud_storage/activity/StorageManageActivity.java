/*
 * Cloud storage home screen: it fetches a CloudInfo summary and shows used and total space, a
 * usage progress bar and the counts of cloud drafts and cloud works, with links to the buy, draft
 * and work screens. The summary is requested in onCreate and again on every onResume, so it
 * refreshes whenever the user comes back from one of those screens.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.cloud_storage.activity.bean.CloudInfo;
import cn.galvivo.modules.main.ui.activity.CloudDraftActivity;
import cn.galvivo.modules.main.ui.activity.CloudWorkActivity;
import cn.galvivo.modules.main.ui.views.CloudProgressBar;
import cn.galvivo.net.retrofit.RetrofitManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Description: 云存储首页，包含快捷跳转功能
 */
public class StorageManageActivity extends BaseActivity {


    @BindView(R.id.tv_storage_used)
    TextView mStorageUsedTv;
    @BindView(R.id.tv_storage_all)
    TextView mStorageAllTv;
    @BindView(R.id.tv_buy_more_storage)
    TextView mBuyMoreStorageTv;
    @BindView(R.id.tv_cloud_draft_count)
    TextView mCloudDraftCountTv;
    @BindView(R.id.tv_cloud_video_count)
    TextView mCloudVideoCountTv;
    @BindView(R.id.pb_cloud_progress)
    CloudProgressBar mCloudProgressBar;

    /**
     * Request code used when the buy screen is opened.
     */
    private final static int REQ_CODE_BUY_STORAGE = 3234;

    @OnClick({R.id.tv_buy_more_storage, R.id.tv_cloud_draft_count, R.id.tv_cloud_video_count})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_buy_more_storage:
                Intent intent = new Intent(this, StorageBuyActivity.class);
                startActivityForResult(intent, REQ_CODE_BUY_STORAGE);
                break;
            case R.id.tv_cloud_draft_count:
                startActivity(new Intent(this, CloudDraftActivity.class));
                break;
            case R.id.tv_cloud_video_count:
                startActivity(new Intent(this, CloudWorkActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * Only calls super; the request code and result are not inspected, so the figures refresh
     * through onResume instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage_manage);
        ButterKnife.bind(this);

        // onResume follows right away, so a fresh launch requests the summary twice.
        loadCloudInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCloudInfo();
    }

    private void loadCloudInfo() {
        RetrofitManager.getInstance().getApi().getCloudInfo()
                .enqueue(new Callback<BaseResponse<CloudInfo>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<CloudInfo>> call, Response<BaseResponse<
                            CloudInfo>> response) {
                        // The full summary is shown only with a body, state 200 and non-null data.
                        if (null != response.body() && response.body().state == 200 && null != response.body().data) {
                            CloudInfo data = response.body().data;
                            String used = data.used;
                            String total = data.total;
                            // used and total are strings already formatted by the server and shown
                            // as they are.
                            mStorageUsedTv.setText("已使用 " + used);
                            mStorageAllTv.setText("总容量" + total);
                            int draftCount = data.draft_count;
                            int workCount = data.work_count;
                            mCloudDraftCountTv.setText(formatItemCount(draftCount));
                            mCloudVideoCountTv.setText(formatItemCount(workCount));
                            // The cast drops any fraction, e.g. 45.9 percent fills the bar to 45.
                            mCloudProgressBar.setProgress((int) data.used_percent);
                        } else {
                            // On a bad response only the space texts become placeholders; counts
                            // and progress keep their earlier values.
                            mStorageUsedTv.setText("已使用 --");
                            mStorageAllTv.setText("总容量--");
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<CloudInfo>> call, Throwable t) {
                        // A network failure shows the same placeholders.
                        mStorageUsedTv.setText("已使用 --");
                        mStorageAllTv.setText("总容量--");
                    }
                });
    }

    private String formatItemCount(int itemCount) {
        // The count is turned into a string to fill the %s; e.g. 3 becomes "有3个作品".
        return String.format("有%s个作品", itemCount + "");
    }
}
