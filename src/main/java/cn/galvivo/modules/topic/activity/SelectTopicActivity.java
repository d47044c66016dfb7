/*
 * Shows a paged list of topics fetched from the server and lets the user pick one. The "type"
 * extra both chooses which list is requested and decides what a tap does: with "all" the tap
 * follows the topic's route through UnifyJumpHandler, otherwise the tapped topic goes back to the
 * caller as JSON in the "topic" extra with RESULT_OK. The first page is requested in onCreate and
 * later pages through the adapter's load-more callback, and both paths go through loadTopics,
 * which moves the shared offset forward.
 */
package cn.galvivo.modules.topic.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.topic.bean.TopicListBaseBean;
import cn.galvivo.modules.topic.bean.TopicListBean;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 选择话题界面
 */

public class SelectTopicActivity extends BaseActivity {

    @BindView(R.id.top_bar)
    TopBar mTopBar;
    @BindView(R.id.rlv_main)
    RecyclerView mRecyclerView;

    private TopicAdapter adapter;
    //话题类型
    private String topicType;
    /**
     * offset counts the topics received so far and is sent as the start index; pageSize is both
     * the request size and the threshold used to detect the last page.
     */
    private int offset = 0,pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topic);
        if (getIntent() != null) {
            // If the extra is absent, topicType stays null; null is then sent to the API and taps
            // return the topic instead of jumping.
            topicType = getIntent().getStringExtra("type");
        }
        // Binding has to come after setContentView so the views exist, and before mTopBar is used
        // below.
        ButterKnife.bind(this);
        if ("all".equals(topicType)) {
            mTopBar.setTitle("全部话题");
        }
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        // 设置条目间距
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only a bottom gap of 10dp is added under each item, so there is no gap above the
                // first row.
                outRect.bottom = AppUtil.dp2px(10.0f);
            }
        });
        adapter = new TopicAdapter();
        adapter.bindToRecyclerView(mRecyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TopicListBaseBean topicListBaseBean = (TopicListBaseBean) adapter.getItem(position);
                ClickDebouncer.disableViewBriefly(view);
                if ("all".equals(topicType)) {
                    try {
                        // The route is turned back into a string and parsed as JSON; if it does
                        // not parse, the stack trace is printed and the tap does nothing.
                        JSONObject jsonObject = new JSONObject(topicListBaseBean.route.toString());
                        UnifyJumpHandler.INS.jump(SelectTopicActivity.this, jsonObject, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent();
                    Gson gson = new Gson();
                    // The whole bean is serialized, so the caller must parse it back with Gson
                    // into the same bean shape.
                    intent.putExtra("topic", gson.toJson(topicListBaseBean));
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
        adapter.setEnableLoadMore(true);
        BlankView v = new BlankView(this);
        v.setInfo("暂无可选话题");
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The blank view shows whenever the adapter holds no items, including after a failed
        // request clears the list.
        adapter.setEmptyView(v);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Each later page uses the same type and the offset left by the previous
                // successful load.
                loadTopics(topicType);
            }
        }, mRecyclerView);
        // The first request goes out with offset 0.
        loadTopics(topicType);
    }

    private class TopicAdapter extends BaseQuickAdapter<TopicListBaseBean,BaseViewHolder>{

        TopicAdapter() {
            super(R.layout.recyclerview_topic_list_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, TopicListBaseBean item) {
            bindTopic(helper, item);
        }

        protected void bindTopic(BaseViewHolder helper, TopicListBaseBean item) {
            helper.setText(R.id.tv_topic_title, item.name);
            helper.setText(R.id.tv_topic_content, item.description);
            Glide.with(mContext)
                    .load(AppConfig.getUserRootDir() + item.icon)
                    .centerCrop().into((ImageView) helper.getView(R.id.iv_topic));
            helper.setText(R.id.tv_in_people, String.valueOf(item.participant_count) + "人参与");
            // Only the first tag image is shown, and only when the tag list has entries.
            if(CollectionUtil.isNotEmpty(item.tags)){
                Glide.with(mContext)
                        .load(item.tags.get(0))
                        .into((ImageView)helper.getView(R.id.iv_topic_tag));
            }
        }
    }

    private void loadTopics(String type) {
        RetrofitManager.getInstance().getApi().getTopicList(type,offset,pageSize).enqueue(new retrofit2.Callback<BaseResponse<TopicListBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<TopicListBean>> call, Response<BaseResponse<TopicListBean>> response) {
                // A response only counts as success with a body, state 200 and non-null data;
                // anything else marks load-more as failed and leaves offset unchanged, so a retry
                // asks for the same page again.
                if (response.body() != null && response.body().state == 200 && response.body().data != null) {
                    List<TopicListBaseBean> list = response.body().data.topics;
                    if (CollectionUtil.isNotEmpty(list)) {
                        adapter.addData(list);
                        // For example, a first page of 20 sets offset to 20 and allows more
                        // loading; a next page of 7 sets it to 27 and ends loading, because 7 is
                        // below pageSize.
                        offset += list.size();
                        if (list.size() < pageSize) {
                            adapter.loadMoreEnd();
                        } else {
                            adapter.loadMoreComplete();
                        }
                    } else {
                        // An empty or null list also counts as the end of the data.
                        adapter.loadMoreEnd();
                    }
                } else {
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<TopicListBean>> call, Throwable t) {
                // A network failure drops all loaded topics and resets offset to 0, so the empty
                // view shows and the next load starts from the first page.
                adapter.setNewData(null);
                offset = 0;
            }
        });
    }
}
