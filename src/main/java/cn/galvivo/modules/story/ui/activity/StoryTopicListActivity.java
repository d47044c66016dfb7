/*
 * Shows story topics fetched from the server 20 at a time, and hands the tapped topic back through
 * a StoryTopicEvent on the default EventBus before finishing. onCreate loads the first page with
 * offset 0, and TopicAdapter.onLoadMore asks for each later page using the current list size as
 * offset. Responses add to the shared topics list and re-feed it to the list view, clearing it
 * only for offset 0. StoryPreviewActivity, registered on the same bus, turns the event into its
 * topic label and story id.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.story.model.bean.StoryTopices;
import cn.galvivo.modules.story.model.event.StoryTopicEvent;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryTopicListActivity extends BaseActivity {

    private XBaseView<TopicBean, TopicViewHolder> topicList;
    private TopicAdapter topicAdapter;
    private List<TopicBean> topics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_topic_list);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Unchecked cast; the layout's xbv_topic_list must be an XBaseView.
        topicList = (XBaseView<TopicBean, TopicViewHolder>) findViewById(R.id.xbv_topic_list);
        // Pull-to-refresh is off; further pages come only through onLoadMore.
        topicList.setPullRefreshEnable(false);
        topicList.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayout.VERTICAL, false));
        topicAdapter = new TopicAdapter();
        // The adapter is both the row binder and the load-more listener, so paging and clicks come
        // back through TopicAdapter.
        topicList.setUnifyListener(topicAdapter);
        topics = new ArrayList<>();

        loadTopics(0);
    }

    /**
     * Offset 0 means the list is reloaded from the start; any other offset adds a page after the
     * topics already loaded.
     */
    private void loadTopics(final int offset){
        // The page size is fixed at 20, and the offset counts topics, e.g. after two full pages
        // the next request starts at 40.
        RetrofitManager.getInstance().getApi().getTopics(offset, 20).enqueue(new Callback<BaseResponse<StoryTopices>>() {
            @Override
            public void onResponse(Call<BaseResponse<StoryTopices>> call, Response<BaseResponse<StoryTopices>> response) {
                    // A response without data leaves the list as it is. stopRefresh still runs
                    // on every outcome, so the loader always leaves its loading state.
                    if(response.body()!=null && response.body().data!=null && response.body().data.topics!=null){
                        // Only the first page replaces the list; later pages append to it.
                        if(offset == 0){
                            topics.clear();
                        }
                        topics.addAll(response.body().data.topics);
                        // The same list object is passed each time, so the adapter always receives
                        // the whole list, not just the new page.
                        topicList.getItemAdapter().setItems(topics);
                    }
                    topicList.stopRefresh();
            }

            @Override
            public void onFailure(Call<BaseResponse<StoryTopices>> call, Throwable t) {
                // A failed request leaves the list unchanged and only ends the loading state.
                topicList.stopRefresh();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static void start(Context context, boolean newTask){
        Intent intent = new Intent(context, StoryTopicListActivity.class);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // ---- topic 列表 ----
    public static class TopicBean implements BaseBean, ListItem {

        public String title; // topic 名称
        public String content;
        public String count;
        /**
         * Kept as a string; the receiving activity parses it with Integer.parseInt.
         */
        public String story_id;

    }

    /**
     * Binds rows from the item_story_topic layout, loads further pages, and turns a row tap into a
     * topic selection.
     */
    public class TopicAdapter extends BaseListLoader {

        @Override
        protected Context getLoaderContext() {
            return StoryTopicListActivity.this;
        }

        @Override
        public void onItemClick(View item, Object itemBean) {
            selectTopic(item, (TopicBean) itemBean);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_story_topic;
        }

        @Override
        public void onLoadMore(boolean success) {
            super.onLoadMore(success);
            // If the previous page brought no data, the size is unchanged and the same offset is
            // requested again.
            loadTopics(topics.size());
        }

        @Override
        public TopicViewHolder createHolder(View itemView, boolean fillData) {
            return new TopicViewHolder(itemView, fillData);
        }

        @Override
        public void bindItem(Object holder, int position, Object item, int type) {
            bindTopic((TopicViewHolder) holder, position, (TopicBean) item, type);
        }

        public void bindTopic(TopicViewHolder holder, int position, final TopicBean item, int type) {
            // title
            holder.titleText.setText(item.title);
            holder.countText.setText(item.count);
            holder.contentText.setText(item.content);
        }

        public void selectTopic(View item, TopicBean itemBean) {
            // Title and id are copied from the tapped row; the event is posted before finish so
            // the preview screen receives it.
            StoryTopicEvent event = new StoryTopicEvent("");
            event.title = itemBean.title;
            event.id = itemBean.story_id;
            EventBus.getDefault().post(event);
            StoryTopicListActivity.this.finish();
        }

    }

    public static class TopicViewHolder extends ItemViewHolder {

        public TextView titleText;
        public TextView countText;
        public TextView contentText;
        public View borderView;

        /**
         * When fillData is false the view fields stay null, so bindTopic must only get holders
         * built with fillData true.
         */
        public TopicViewHolder(View itemView, boolean fillData) {
            super(itemView, fillData);
            if (fillData) {
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                countText = (TextView) itemView.findViewById(R.id.tv_count);
                contentText = (TextView) itemView.findViewById(R.id.tv_content);
                borderView = itemView.findViewById(R.id.view_border);
            }
        }
    }

}
