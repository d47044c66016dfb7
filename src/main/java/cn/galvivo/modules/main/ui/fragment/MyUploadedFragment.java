/*
 * Shows the current user's uploaded videos in a paged list and lets the user change each video's
 * public or private state. The list view's loader calls the adapter's loading hooks, which hand
 * pageListener to BaseListLoader, and pageListener fetches pages from the server by a cursor taken
 * from the last loaded item. Each row's click listener opens the VIP center or a confirmation
 * dialog, and a confirmed dialog calls changePrivacy, which updates the item in place once the
 * server accepts. Bought-VIP, privacy and delete events from EventBus trigger a full refresh of
 * the list.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.DeleteVideoEvent;
import cn.galvivo.bean.eventbus.UpdatePrivacyEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.model.bean.MyVideo;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.baidu.mobstat.StatService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyUploadedFragment extends BaseFragment {
    /**
     * Holds the loaded MyVideo items, which pageListener reads to find the paging cursor and
     * changePrivacy searches to find the row to redraw.
     */
    private XBaseView<MyVideo, VideoViewHolder> listView;
    private VideoAdapter adapter;

    /**
     * Shown with promotion text only when a finished load leaves the list with no items.
     */
    private BlankView blankView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_share, container, false);
        blankView = (BlankView) view.findViewById(R.id.blank_view);
        // The adapter is attached as the list's unify listener, so the list calls back into it to
        // load data, bind rows and handle item clicks.
        listView = (XBaseView) view.findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), MyLinearLayoutManager.VERTICAL, false));
        adapter = new VideoAdapter();
        listView.setUnifyListener(adapter);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy, so the three subscriber
        // methods below get events only between these two lifecycle calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void loadData(ResultCallback onLoadResultListener, boolean isLogining, boolean toIndex) {
        // All three arguments are ignored, and every call restarts the list from its first page.
        listView.startRefresh();
    }

    /**
     * Supplies the list's data for both a fresh load and a next page, and toggles the blank view
     * when loading completes.
     */
    private BaseListLoader.EmptyDataSource<MyVideo> pageListener = new BaseListLoader.EmptyDataSource<MyVideo>() {

        @Override
        public List<MyVideo> loadPage(int pos) {
            //这里分页直接向服务器取, 不直接在内存中分页
            if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                String fromId = listView.getData().get(listView.getData().size() - 1).seq;
                return fetchVideos(fromId);
            }
            return null;
        }

        @Override
        public List<MyVideo> fetchList(boolean isLogin) {
            // A null cursor asks the server for the newest videos, which start the list.
            return fetchVideos(null);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setLoadComplete(boolean loadingDataComplete) {
            // The blank view changes only when loading has finished, and stays as it was while a
            // load is still running.
            if (loadingDataComplete) {
                if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                    blankView.setVisibility(View.GONE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.upload_none));
                }
            }
        }
    };

    /**
     * Runs the request synchronously with execute(), so it blocks the calling thread and must not
     * run on the Android UI thread. It returns null if the call throws for any reason, and
     * Retrofit also gives a null body for a non-success HTTP status. A fixed count of 20 is sent
     * along with the cursor.
     */
    public List<MyVideo> fetchVideos(String fromId) {
        Call<List<MyVideo>> myVideos = RetrofitManager.getInstance().getApi().getMyVideos(fromId, 20);
        try {
            Response<List<MyVideo>> response = myVideos.execute();
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * isPublished is the state before the change, and the request sends the opposite as 1 for
     * published and 0 for private. For example, a public video (true) sends 0. The local item is
     * changed only after the server answers with state 200.
     */
    private void changePrivacy(final MyVideo video, final boolean isPublished) {
        final Dialog progressDialog = AppUtil.showProgressDialog(getContext(),
                MyApplication.getResString(R.string.submit));
        RetrofitManager.getInstance().getApi().updateVideoPublished(video.video_id, !isPublished ? 1 : 0)
                .enqueue(new Callback<BaseResponse<String>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                        // The progress dialog is dismissed first in both callbacks, so it closes
                        // whatever the outcome.
                        AppUtil.safeDismiss(progressDialog);

                        BaseResponse<String> res = response.body();
                        if (res != null && res.state == 200) {
                            // The text is rebuilt to describe the new state as current and the
                            // other state as the next one, so the confirmation dialog is right on
                            // the next tap.
                            video.published = !isPublished;
                            if (video.published) {
                                video.set_privacy_text = "您当前状态为: 公开\n"
                                        + "即将设置的状态为: 私密\n";
                            } else {
                                video.set_privacy_text = "您当前状态为: 私密\n"
                                        + "即将设置的状态为: 公开\n";
                            }
                            // indexOf finds the item by equality in the current list, and it
                            // returns -1 if a refresh has replaced the list since the request
                            // began, so then no row is redrawn.
                            int index = listView.getData().indexOf(video);
                            if (index != -1) {
                                listView.getItemAdapter().notifyItemChanged(index);
                            }
                        } else {
                            ToastUtil.showToast(getContext(),
                                    MyApplication.getResString(R.string.submit_fail));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
                        AppUtil.safeDismiss(progressDialog);
                        ToastUtil.showToast(getContext(),
                                MyApplication.getResString(R.string.submit_fail));
                    }
                });
    }

    /**
     * Each of these subscribers runs on the main thread and reloads the whole list, because the
     * event may have changed expiry, privacy or membership of several items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        listView.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdatePrivacyEvent event) {
        listView.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteVideoEvent event) {
        listView.startRefresh();
    }

    /**
     * Views are looked up and listeners attached only when isOriginal is true, and otherwise the
     * fields stay null.
     */
    private class VideoViewHolder extends ItemViewHolder {
        private TextView timeText;
        private TextView addTimeText;
        private ImageView coverImage;
        private TextView nameText;
        private TextView privacyText;
        private TextView publishText;
        private View timeLeftBox;
        private TextView timeLeftText;
        private ImageView expiredTag;
        private TextView playCountText;

        /**
         * One listener per holder, re-pointed at the bound item on every bind, so a recycled row
         * acts on the video it now shows.
         */
        private VideoClickListener clickListener;

        public VideoViewHolder(View itemView, boolean isOriginal) {
            super(itemView, isOriginal);
            if (isOriginal) {
                timeText = (TextView) itemView.findViewById(R.id.time);
                addTimeText = (TextView) itemView.findViewById(R.id.add_time);
                coverImage = (ImageView) itemView.findViewById(R.id.image);
                nameText = (TextView) itemView.findViewById(R.id.name);
                privacyText = (TextView) itemView.findViewById(R.id.private_setting);
                publishText = (TextView) itemView.findViewById(R.id.tv_is_publish);
                timeLeftBox = itemView.findViewById(R.id.time_left_box);
                timeLeftText = (TextView) itemView.findViewById(R.id.time_left);
                expiredTag = (ImageView) itemView.findViewById(R.id.expired_tag);
                playCountText = (TextView) itemView.findViewById(R.id.play_count);

                // Only the add-time and privacy views get this listener, and the rest of the row's
                // clicks go through the adapter's onItemClick.
                clickListener = new VideoClickListener();
                addTimeText.setOnClickListener(clickListener);
                privacyText.setOnClickListener(clickListener);
            }
        }
    }

    private class VideoAdapter extends BaseListLoader {

        @Override
        public int getLayoutId() {
            return R.layout.item_my_videos;
        }

        @Override
        public VideoViewHolder createHolder(View itemView, boolean isOriginal) {
            return new VideoViewHolder(itemView, isOriginal);
        }

        @Override
        public void bindItem(Object _holder, int position, Object _data, int action) {
            fillVideoItem((VideoViewHolder)_holder, position, (MyVideo)_data, action);
        }

        public void fillVideoItem(final VideoViewHolder holder, int position, final MyVideo data
                , int stateFlag) {
            // Set first, so the row's buttons always act on the data being bound, and not on the
            // item this holder showed before it was recycled.
            holder.clickListener.setVideo(data);
            holder.timeText.setText(MyApplication.getResString(R.string.upload_time) + "  " + data.upload_time);
            ImageLoader.loadImageDirect(getLoaderContext(), data.logo_url, R.drawable.placeholder_100_100, holder.coverImage);
            holder.nameText.setText(data.name);
            holder.publishText.setText(data.published ? "公开" : "私密");
            // The privacy control is hidden for expired videos and for those the server marks with
            // could_set_privacy 0, so a privacy change can only start from a live, allowed video.
            if (data.expired || data.could_set_privacy == 0) {
                holder.privacyText.setVisibility(View.GONE);
            } else {
                holder.privacyText.setVisibility(View.VISIBLE);
            }

            if (data.expired) {
                holder.timeLeftBox.setVisibility(View.GONE);
                holder.expiredTag.setVisibility(View.VISIBLE);
            } else {
                holder.timeLeftBox.setVisibility(View.VISIBLE);
                holder.expiredTag.setVisibility(View.GONE);

                // The colour threshold is inclusive. For example, 30 gets the outstanding colour
                // and 31 the important one.
                int timeLeft = data.expires_in;
                holder.timeLeftText.setText(String.valueOf(timeLeft));
                if (timeLeft <= 30) {
                    holder.timeLeftText.setTextColor(MyApplication.getContext().getResources().getColor(R.color.v4_outstanding));
                } else {
                    holder.timeLeftText.setTextColor(MyApplication.getContext().getResources().getColor(R.color.v4_important));
                }
            }
            holder.playCountText.setText(MyApplication.getResString(R.string.play)
                    + " " + data.play_count);
        }

        @Override
        public void notifyLoadingChanged(boolean clearBeforeLoad) {
            // A refresh passes pageListener, so the first page comes from fetchList with a null
            // cursor.
            adapter.refreshData(listView, getActivity(), 0, 0, pageListener, clearBeforeLoad);
        }

        @Override
        public void notifyLoadingFinished(boolean clearBeforeLoad) {
            // Loading more also goes through pageListener, which calls loadPage and so uses the
            // last item's seq as the cursor.
            adapter.loadMore(listView, pageListener);
        }

        @Override
        protected Context getLoaderContext() {
            return getContext();
        }

        @Override
        public void onItemClick(View v, Object data) {
            final MyVideo video = (MyVideo) data;
            openVideo(v, video);
        }

        /**
         * Videos whose race is "story" open the detail screen directly, and any other race goes
         * through the unified jump handler. Both record my_upload as the place the video was
         * opened from.
         */
        public void openVideo(View v, final MyVideo video) {
            if ("story".equals(video.race)) {
                VideoDetailActivity.start(getLoaderContext(), Integer.valueOf(video.video_id),
                        ColorvPlace.my_upload.name(), false, false);
            } else {
                UnifyJumpHandler.INS.jumpToVideo(getLoaderContext(), ColorvPlace.my_upload.name()
                        , Integer.valueOf(video.video_id), null);
            }
        }

    }

    /**
     * Handles the add-time and privacy views of a row. It needs setVideo to have been called for
     * the privacy case, which fillVideoItem does on every bind.
     */
    private class VideoClickListener implements View.OnClickListener {
        private MyVideo video;

        public void setVideo(MyVideo video) {
            this.video = video;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_time:
                    // Records the upload source both with the stats service and with the app's own
                    // event report before opening the VIP center with the same source name.
                    StatService.onEvent(getContext(), "pay_where", "Upload");

                    // 统计
                    ColorvEvent.report(101100
                            , ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length
                            , ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.click_delay_time.ordinal());

                    VipCenterActivity.start(getContext(), "Upload");
                    break;
                case R.id.private_setting:
                    // With no privacy text no dialog opens, so the tap does nothing.
                    if (EmptyCheckUtil.hasText(video.set_privacy_text)) {
                        MessageDialog msgDialog = new MessageDialog(getContext());
                        msgDialog.setContentText(video.set_privacy_text);
                        msgDialog.setGravity(Gravity.LEFT);// 设置内容的排版方式，左对齐，右对齐，居中
                        msgDialog.setLeftText("取消");
                        msgDialog.setRightText("确定");
                        msgDialog.setListener(new MessageDialog.ButtonCallback() {
                            @Override
                            public void onPositive() {
                                // Passes the current state, and changePrivacy asks the server for
                                // the opposite one.
                                changePrivacy(video, video.published);
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                        msgDialog.show();
                    }
                    break;
            }
        }
    }
}
