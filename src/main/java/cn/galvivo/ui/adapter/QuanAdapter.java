/*
 * Renders a feed of QuanData items whose target is a Slide as cards in a pull-to-refresh
 * RecyclerView, sizing each cover from the slide's race or video dimensions. Each holder
 * dispatches clicks by view id: the cover opens a detail or player screen, like toggles locally
 * and reports to the server in the background, and other ids share, open a gift dialog, open
 * comments or open coupon history. pageSource and pageSourceId are passed along as trace data on
 * playback, share and like. A gift event arriving later through onSendGiftEvent updates the counts
 * on the item whose gift dialog was last opened. Binding the item ten from the end calls the
 * load-more listener once per position.
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.activity.VideoPlayWithCommentActivity_B;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.views.RCRelativeLayout;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.CommentDetailActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.TextFormatUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuanAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {
    /**
     * Starts empty; setQuanList replaces it and appendQuanList adds into whatever list is current.
     */
    private List<QuanData> quanList = new ArrayList<>();
    private Context context;
    private int layoutId = R.layout.new_user_work_item_normal;
    /**
     * Item whose gift dialog was last opened; onSendGiftEvent only applies events whose itemId
     * matches it.
     */
    private QuanData selectedQuan;
    private Set<Integer> loadMorePositions = new HashSet<>();
    /**
     * Added to a list index to get the adapter position, so list index 0 maps to position 1.
     */
    private int headerCount = 1;
    private OnLoadMoreListener loadMoreListener;

    /**
     * Set by the owner and sent as trace data with playback, share and like requests.
     */
    public String pageSource;
    public String pageSourceId;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isCell) {
        bindHolder((QuanViewHolder) holder, position, isCell);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isCell) {
        return createHolderFromParent(parent, viewType, isCell);
    }

    public interface OnLoadMoreListener{
        public void onLoadMore();
    }

    /**
     * Each holder keeps the slide and item from its last bind and its own gift dialog, so clicks
     * act on the row they came from.
     */
    public class QuanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Slide slide;
        private QuanData quan;
        private VideoSendGiftDialog giftDialog;
        public ImageView coverImage;
        public TextView nameText;
        public RCRelativeLayout coverContainer;
        public TextView timeText;
        public LikeTextButton likeButton;
        public VipPendantHeaderView userHeader;
        public TextView userNameText;

        public void setSlide(Slide slide) {
            this.slide = slide;
        }

        public void setQuan(QuanData quan){
            this.quan = quan;
        }

        public QuanViewHolder(View itemView, boolean valid) {
            super(itemView);
            // With valid false every view field stays null.
            if (valid) {
                coverImage = (ImageView) itemView.findViewById(R.id.cover);
                nameText = (TextView) itemView.findViewById(R.id.item_name);
                timeText = (TextView) itemView.findViewById(R.id.time);
                coverContainer = (RCRelativeLayout) itemView.findViewById(R.id.rcrl_view);
                likeButton = (LikeTextButton) itemView.findViewById(R.id.ltb_like);
                userHeader = (VipPendantHeaderView) itemView.findViewById(R.id.vip_header_view);
                userNameText = (TextView) itemView.findViewById(R.id.tv_user_name);
            }
        }

        @Override
        public void onClick(View view) {
            int vid = view.getId();
            // bindHolder wires only the cover and like button to this listener.
            switch (vid) {
                case R.id.ltb_like:
                    onLikeClicked(slide, this, quan);
                    break;
                case R.id.cover:
                    // Slides of race "story" open the detail screen; any other race opens the
                    // player with trace data.
                    if ("story".equals(slide.getRace())) {
                        VideoDetailActivity.start(context, slide.getIdInServer(), ColorvPlace.user_detail.name(), false, false);
                    } else {
                        VideoPlayWithCommentActivity_B.LaunchBuilder builder = new VideoPlayWithCommentActivity_B.LaunchBuilder(context,ColorvPlace.user_detail.name(), slide.getIdInServer());
                        builder.setDmTrace(pageSource, pageSourceId, quan.dm_item_id).start();
                    }
                    break;
                case R.id.forward:
                    if (quan.getTarget() instanceof Slide) {
                        Slide target = (Slide) quan.getTarget();
                        // An expired video owned by the current user shows a dialog leading to the
                        // VIP center instead of sharing; expired videos of other users are shared
                        // normally.
                        if (target.getExpired() && target.getUserId() != null && target.getUserId().equals(ServerApi.getCurrentUserId())) {
                            showVideoExpiredDialog(MyApplication.getAppString(R.string.share_again));
                            return;
                        }
                        new NewShareActivity.ShareParams(context, ""+target.getIdInServer(), "video")
                                .setDmTrace(pageSource, pageSourceId, quan.dm_item_id)
                                .share();
                    }
                    break;
                case R.id.send_gift:
                    // Not logged in opens the login screen and shows no dialog.
                    if (!ensureLoggedIn()) {
                        break;
                    }
                    if (quan.getTarget() instanceof Slide) {
                        Slide target = (Slide) quan.getTarget();
                        // Remembered so a later gift event can update this item's counts.
                        selectedQuan = quan;
                        // Created on first use and reused by later gift taps on the same holder.
                        if (giftDialog == null) {
                            giftDialog = new VideoSendGiftDialog(context);
                        }
                        giftDialog.setTarget("type_video", target.getIdInServer());
                        giftDialog.setItemId(quan.getId());
                        giftDialog.show();
                    }
                    break;
                case R.id.comment:
                    Intent intent = new Intent(context, CommentDetailActivity.class);
                    intent.putExtra("id", quan.getId());
                    intent.putExtra("kind", "quan");
                    context.startActivity(intent);
                    break;
                case R.id.food_coupon_more:
                    H5Activity.start(context, quan.food_coupon_history, true);
                    break;
                default:
                    break;
            }
        }
    }

    private void showVideoExpiredDialog(String text) {
        final MessageDialog dialog = new MessageDialog(context);
        // Fills the {text} placeholder of the expired message; the positive button opens the VIP
        // center and the negative one just closes.
        dialog.setContentText(MyApplication.getAppString(R.string.video_expired).replace("{text}", text));
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                VipCenterActivity.start(context, ColorvPlace.user_detail.name());
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    private void onLikeClicked(Slide slide, QuanViewHolder quanViewHolder, final QuanData quan) {
        if (slide == null) {
            return;
        }
        if (!ensureLoggedIn()) {
            return;
        }

        // The like state and count change locally first, so the button shows the new state before
        // the server request runs.
        quan.setLiked(!quan.getLiked());
        // Captured as final for the background request, which sends this new state.
        final boolean liked = quan.getLiked();

        if (liked) {
            quan.setLikeCount(quan.getLikeCount() + 1);
        } else {
            quan.setLikeCount(quan.getLikeCount() - 1);
        }
        if (quanViewHolder != null && quanViewHolder.likeButton != null) {
            quanViewHolder.likeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
        }
        updateLikeView(quanViewHolder, quan);
        // The returned Boolean is not read by this task.
        new AsyncTask<String,Integer,Boolean>(){
            @Override
            protected Boolean doInBackground(String... params) {
                return sendLike(params);
            }
            protected Boolean sendLike(String... params) {
                return ServerApi.likeQuan(quan.getId(), liked,ColorvPlace.user_detail.name(),pageSource,pageSourceId, quan.dm_item_id);
            }
        }.execute();
    }

    private void updateLikeView(QuanViewHolder holder, QuanData quan) {
        // A count of zero shows the do_like text instead of "0".
        if (quan.getLikeCount() == 0) {
            holder.likeButton.setText(context.getString(R.string.do_like));
        } else {
            holder.likeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
        }
        holder.likeButton.setSelect(quan.getLiked());
    }
    /**
     * adapter部分
     */
    public QuanAdapter(Context context, int layoutId) {
        this.context = context;
        // Overrides the default layout given in the field declaration.
        this.layoutId = layoutId;
    }

    public QuanViewHolder createHolderFromView(View view) {
        return new QuanViewHolder(view, false);
    }

    public QuanViewHolder createHolderFromParent(ViewGroup parent, int viewType, boolean isCell) {
        // Always looks up views, unlike views passed in through createHolderFromView.
        return new QuanViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false), true);
    }

    public void bindHolder(QuanViewHolder holder, int position, boolean isCell) {
        QuanData quan = quanList.get(position);
        holder.setQuan(quan);
        Object target = quan.getTarget();
        // Items whose target is not a Slide leave the holder's views as they were and skip the
        // load-more check.
        if (target instanceof Slide) {
            Slide slide = (Slide) target;
            holder.setSlide(slide);
            ViewGroup.LayoutParams lp = holder.coverContainer.getLayoutParams();
            // Cards are half the screen wide with a 4:3 default: on a 1080-wide screen, 540 by
            // 405.
            int screenWidth = MyApplication.getScreenRect().width();
            screenWidth = screenWidth/2;
            lp.width = screenWidth;
            lp.height = screenWidth*3/4;
            if (slide.getRace().equals("video")) {
                lp.width = screenWidth;
                // Video covers are 16:9: 540 wide gives 303 high after integer division.
                lp.height = screenWidth*9/16;
            } else if (slide.getRace().equals("album")) {
                // Album covers are taller than wide: 540 times 1.33 gives 718.
                lp.height = (int) (screenWidth*1.33);
                lp.width = screenWidth;
            } else if (slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
                // Other races use the video's own shape when both sizes are known: 720 by 1280
                // gives a ratio of 0.5625 and a 960-high card.
                float ratio = (float) slide.getMp4Width() / slide.getMp4Height();
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / ratio);
            }
            holder.coverContainer.setLayoutParams(lp);
            holder.nameText.setText(slide.getName());
            holder.timeText.setText(JsonFieldUtils.getMySringTime(quan.getTime()));
            // Header and name are set only when a user is present.
            if (quan.getUser() != null) {
                User u = quan.getUser();
                holder.userHeader.setImages(u.getIcon(), quan.getUser().pendant_path);
                holder.userNameText.setTextColor(Color.parseColor("#4A4A4A"));
                holder.userNameText.setText(u.getName());
            }
            ImageLoader.loadImageDirect(context, slide.getLogoUrl(), R.drawable.placeholder_160_90, holder.coverImage);
            holder.coverImage.postInvalidate();
            updateLikeView(holder, quan);

            holder.coverImage.setOnClickListener(holder);
            holder.likeButton.setOnClickListener(holder);
            // With 30 items, binding position 20 calls onLoadMore once; lists shorter than ten
            // items never trigger it.
            if(!loadMorePositions.contains(position) && position == getAdapterItemCount() - 10){
                loadMorePositions.add(position);
                if(loadMoreListener != null){
                    loadMoreListener.onLoadMore();
                }
            }
        }
    }

    @Override
    public int getAdapterItemCount() {
        return quanList.size();
    }

    public void setQuanList(List<QuanData> list) {
        quanList = list;
        // Clearing the positions lets the load-more trigger fire again for the new list.
        loadMorePositions.clear();
        notifyDataSetChanged();
    }

    public void appendQuanList(List<QuanData> list) {
        int size = quanList.size();
        // list must not be null, and the insert notice starts at the old size.
        quanList.addAll(list);
        notifyItemRangeInserted(size,list.size());
    }

    public void onSendGiftEvent(VideoSendGiftEvent event) {
        if (selectedQuan != null && selectedQuan.getId() == event.itemId) {
            // price must parse as an integer, or parseInt throws NumberFormatException.
            int unit_price = Integer.parseInt(event.videoGiftItem.price);
            // diamond_gift adds to diamond_count and any other kind to food_coupon_count: 3 gifts
            // at price 10 add 30.
            if (event.videoGiftItem.kind.equals("diamond_gift")) {
                selectedQuan.diamond_count += event.num * unit_price;
            } else {
                selectedQuan.food_coupon_count += event.num * unit_price;
            }
            // Shifts the list index by headerCount to redraw the right adapter row.
            notifyItemChanged(quanList.indexOf(selectedQuan)+ headerCount);
        }
    }

    public void setLoadMoreListener(OnLoadMoreListener listener){
        this.loadMoreListener = listener;
    }

    private boolean ensureLoggedIn() {
        // When not logged in, opens the login screen and returns false so the caller stops.
        if (ServerApi.isLoggedIn()) {
            return true;
        }
        RegisterAndLoginActivity.start(context, true, false);
        return false;
    }
}
