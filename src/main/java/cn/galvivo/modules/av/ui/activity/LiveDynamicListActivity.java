/*
 * Shows a paged list of live recommendations from the server and lets the user urge a host who is
 * not live to start. onCreate connects the XBaseView to RecommendAdapter and starts a refresh; the
 * adapter's refresh and load-more callbacks both go through loadRecommend, which replaces or
 * appends the list items. Each row's status decides which status view it shows. Tapping the urge
 * label sends a request, and when the server answers with state 200 the bean's status becomes 3
 * and that row is redrawn. The top-bar right button opens LiveDynamicSettingActivity.
 */
package cn.galvivo.modules.av.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveDynamicListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous callbacks and inner classes can use it for loading
     * images, dialogs, toasts and navigation.
     */
    private Context context;

    private XBaseView<LiveReaommendBean, RecommendHolder> recommendView;
    /**
     * Only a refresh replaces this response, so load-more offsets are always taken from the list
     * it holds.
     */
    private LiveRecommendResp recommendResp;

    public static void launch(Context context, boolean finish) {
        Intent intent = new Intent(context, LiveDynamicListActivity.class);
        PushHelper.startActivity(context, intent, finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_dynamic_list);
        context = this;

        recommendView = findViewById(R.id.recommend_recycler);
        recommendView.getRecyclerView()
                .setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        RecommendAdapter recommendAdapter = new RecommendAdapter();
        recommendView.setUnifyListener(recommendAdapter);
        recommendView.startRefresh();

        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
    }

    private void loadRecommend(final boolean refresh) {
        // A refresh sends no offset; loading more continues after the items already loaded
        Integer offset = null;
        if (!refresh) {
            // With no stored response or an empty list the offset is 0; a stored list of 20 items
            // gives offset 20.
            offset = recommendResp == null || !CollectionUtil.isNotEmpty(recommendResp.recommend_list) ? 0
                    : recommendResp.recommend_list.size();
        }
        Call<BaseResponse<LiveRecommendResp>> call = RetrofitManager.getInstance().getApi()
                .getLiveRecommendList(offset);
        call.enqueue(new Callback<BaseResponse<LiveRecommendResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveRecommendResp>> call,
                    Response<BaseResponse<LiveRecommendResp>> response) {
                // A missing response, body or data changes no items, but both loading indicators
                // are still stopped below.
                if (response != null && response.body() != null && response.body().data != null) {
                    LiveRecommendResp resp = response.body().data;
                    // A refresh replaces both the stored response and the shown items, while
                    // load-more only appends and leaves recommendResp untouched.
                    if (refresh) {
                        recommendResp = resp;
                        recommendView.getItemAdapter().setItems(recommendResp.recommend_list);
                    } else {
                        recommendView.getItemAdapter().appendItems(resp.recommend_list);
                    }
                }
                // One callback serves both refresh and load-more, so both indicators are stopped
                // whichever request ran.
                recommendView.stopRefresh();
                recommendView.stopLoadMore();
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveRecommendResp>> call, Throwable t) {
                recommendView.stopRefresh();
                recommendView.stopLoadMore();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case com.moxin.caipai.R.id.topBarRightBtn:
            LiveDynamicSettingActivity.launch(context, false);
            break;
        }
    }

    /**
     * Turns the untyped BaseListLoader callbacks into typed calls by casting, so every item must
     * be a LiveReaommendBean and every holder a RecommendHolder.
     */
    private class RecommendAdapter extends BaseListLoader {

        @Override
        public void onItemClick(View itemView, Object item) {
            jumpToRoute(itemView, (LiveReaommendBean) item);
        }

        @Override
        public void bindItem(Object holder, int position, Object item, int viewType) {
            bindItem((RecommendHolder) holder, position, (LiveReaommendBean) item, viewType);
        }

        @Override
        public Object createHolder(View itemView, boolean first) {
            return newHolder(itemView, first);
        }

        @Override
        public void onRefresh(boolean empty) {
            loadRecommend(true);
        }

        @Override
        public void onLoadMore(boolean empty) {
            loadRecommend(false);
        }

        @Override
        protected Context getLoaderContext() {
            return context;
        }

        /**
         * The bean is kept on the holder so its urge click knows which user to send; bean.user is
         * dereferenced here and must not be null.
         */
        public void bindItem(final RecommendHolder holder, int position, final LiveReaommendBean bean, int viewType) {
            holder.bean = bean;
            holder.headIconView.setHeadIcon(null, bean.user.icon, null);
            // The tag image appears only when tag_url is non-empty; otherwise it is removed from
            // the layout.
            if (CollectionUtil.isNotEmpty(bean.tag_url)) {
                holder.tagImg.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, bean.tag_url, 0, holder.tagImg);
            } else {
                holder.tagImg.setVisibility(View.GONE);
            }
            holder.nameText.setText(bean.recommend_title);
            holder.recommendText.setText(bean.recommend_desc);
            // Hide every status view, then show the one matching the status
            holder.livingBox.setVisibility(View.GONE);
            holder.liveFlowIv.clearAnimation();
            holder.encourageText.setVisibility(View.GONE);
            holder.endDescText.setVisibility(View.GONE);
            // Status 0 shows the live box with its moving strip, 1 shows the end description, 2
            // the urge label unselected, 3 the urge label selected, and any other value leaves
            // every status view hidden.
            switch (bean.status) {
            case 0:
                holder.livingBox.setVisibility(View.VISIBLE);
                // Sweeps liveFlowIv's translationX from -140dp to 180dp every 1500 ms, repeating
                // forever; with the default accelerate-decelerate interpolator, halfway through a
                // cycle the value is -140 + 0.5 × 320 = 20dp.
                final ValueAnimator animator = ValueAnimator.ofInt(-AppUtil.dp2px(140), AppUtil.dp2px(180));
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setDuration(1500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        holder.liveFlowIv.setTranslationX(value);
                    }
                });
                animator.start();
                break;
            case 1:
                holder.endDescText.setVisibility(View.VISIBLE);
                holder.endDescText.setText(bean.end_desc);
                break;
            case 2:
                holder.encourageText.setVisibility(View.VISIBLE);
                // The selected flag tells status 2 apart from status 3, and
                // RecommendHolder.onClick reads it to ignore taps once the user has urged.
                holder.encourageText.setSelected(false);
                holder.encourageText.setText("催播");
                break;
            case 3:
                holder.encourageText.setVisibility(View.VISIBLE);
                holder.encourageText.setSelected(true);
                holder.encourageText.setText("已催播");
                break;
            default:
                break;
            }
        }

        public RecommendHolder newHolder(View itemView, boolean first) {
            return new RecommendHolder(itemView, first);
        }

        /**
         * The bean's route map goes to UnifyJumpHandler, which decides where a tap on the row
         * leads.
         */
        public void jumpToRoute(View itemView, LiveReaommendBean item) {
            UnifyJumpHandler.INS.jump(context, item.route, false);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_dynamic_list;
        }
    }

    /**
     * Caches a row's views and sends the urge request for the bean that was bound last.
     */
    private class RecommendHolder extends ItemViewHolder implements View.OnClickListener {
        public LiveReaommendBean bean;
        private HeadIconView headIconView;
        private ImageView tagImg;
        private TextView nameText;
        private TextView recommendText;
        private View livingBox;
        private ImageView liveFlowIv;
        private TextView encourageText;
        private TextView endDescText;

        public RecommendHolder(View itemView, boolean first) {
            super(itemView, first);
            // Views are looked up only when first is true; otherwise every view field stays null
            // and the urge label gets no click listener.
            if (!first) {
                return;
            }
            headIconView = itemView.findViewById(R.id.head_icon_view);
            tagImg = itemView.findViewById(R.id.img_tag);
            nameText = itemView.findViewById(R.id.tv_name);
            recommendText = itemView.findViewById(R.id.tv_recommend);
            endDescText = itemView.findViewById(R.id.tv_end_desc);
            livingBox = itemView.findViewById(R.id.living_box);
            liveFlowIv = itemView.findViewById(R.id.live_flow);
            encourageText = itemView.findViewById(R.id.tv_encourage_living);
            encourageText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.tv_encourage_living:
                // A selected label means this user was already urged, so no second request is
                // sent.
                if (v.isSelected()) {
                    return;
                }

                // The progress dialog is dismissed in both callbacks, so it closes on success and
                // on network failure.
                final LoadingDialog dialog = AppUtil.showProgressDialog(context, "正在提交...");
                Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().urgeLive(bean.user.id);
                call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                            Response<BaseResponse<EmptyResponse>> response) {
                        AppUtil.safeDismiss(dialog);
                        if (response != null && response.body() != null) {
                            // Any server message is shown, whether or not the request succeeded.
                            if (CollectionUtil.isNotEmpty(response.body().msg)) {
                                ToastUtil.showToast(context, response.body().msg);
                            }

                            // Only state 200 marks the bean as urged; the row at this holder's
                            // adapter position is then rebound, which shows the selected label.
                            if (response.body().state == 200) {
                                bean.status = 3;
                                recommendView.getItemAdapter().notifyItemChanged(getAdapterPosition());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        AppUtil.safeDismiss(dialog);
                    }
                });
                break;
            }
        }
    }

    /**
     * A row's data: status picks the status view, route drives navigation, and user supplies the
     * avatar and the id for urging.
     */
    public static class LiveReaommendBean implements BaseBean, ListItem {
        public int status;
        public String end_desc;
        public Map<?, ?> route;
        public SimpleUser user;
        public String recommend_title;
        public String tag_url;
        public String recommend_desc;

    }

    /**
     * Response body of the recommendation request; its list fills or extends the shown rows.
     */
    public static class LiveRecommendResp implements BaseBean {
        public List<LiveReaommendBean> recommend_list;
    }

}
