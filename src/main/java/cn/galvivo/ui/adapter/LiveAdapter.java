/*
 * Shows a user's live rooms in a RecyclerView list and lets the user top, untop or delete them.
 * The list base class hands creation and binding to inflateHolder, wrapHolder and bindHolder.
 * bindHolder fills each card from a UserWorks.UserLive and reads the shared editMode flag to
 * choose between opening the room's route and showing an edit menu. A chosen menu item becomes a
 * UserEdit that sendEdit posts through Retrofit; on success the adapter removes deleted items
 * itself and reports through LiveActionListener, which also gets a load-more request when binding
 * nears the end. setLives must run before binding or appending, since lives starts null.
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.main.model.bean.UserEdit;
import cn.galvivo.modules.main.model.bean.UserWorks;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveAdapter extends BaseRecyclerAdapter {
    /**
     * Callbacks to the owning screen: onLoadMore from bindHolder near the list end, onTopChanged
     * after a successful top or un_top edit, and onDeleted after a successful delete has already
     * removed the item locally.
     */
    public interface LiveActionListener {
        void onLoadMore();

        void onTopChanged();

        void onDeleted();
    }

    /**
     * Backing list; setLives stores the caller's list reference itself, so appendLives and the
     * delete path in sendEdit change that same list.
     */
    public List<UserWorks.UserLive> lives;
    /**
     * Layout inflated for every item; the two-argument constructor replaces it, and any
     * replacement must contain every view id LiveViewHolder looks up.
     */
    private int layoutId = R.layout.live_video_item_normal;
    private boolean editMode = false;
    /**
     * Positions that already fired onLoadMore, so rebinding the same item while scrolling back and
     * forth asks for a page only once; setLives clears it and appendLives keeps it.
     */
    private Set<Integer> shownPositions = new HashSet<>();
    private Context context;
    private LiveActionListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        // The cast assumes every holder came from wrapHolder or inflateHolder.
        bindHolder((LiveViewHolder)holder, position, isItem);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return wrapHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return inflateHolder(parent, viewType, isItem);
    }

    public LiveAdapter(Context context) {
        this.context = context;
    }

    //根据不同的布局显示不同的数据
    public LiveAdapter(Context context, int layoutId){
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // A full refresh makes every visible card rebind its elevation and click behavior under
        // the new mode.
        notifyDataSetChanged();
    }

    /**
     * Builds a holder over an existing view without looking up its children, so all its view
     * fields stay null.
     */
    public LiveViewHolder wrapHolder(View view) {
        return new LiveViewHolder(view, false);
    }

    public LiveViewHolder inflateHolder(ViewGroup parent, int viewType, boolean usePool) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new LiveViewHolder(view, true);
    }

    /**
     * Fills one card from lives.get(position): remote images fall back to a placeholder for the
     * cover or to no image for the flag and play icon, a missing title falls back to the generic
     * live string, and the card is lifted by 6dp only in edit mode.
     */
    public void bindHolder(LiveViewHolder holder, int position, boolean usePool) {
        final UserWorks.UserLive live = this.lives.get(position);

        if (EmptyCheckUtil.hasText(live.logo_url)) {
            ImageLoader.loadImageDirect(context, live.logo_url, R.drawable.placeholder_160_90, holder.cover);
        } else {
            holder.cover.setImageResource(R.drawable.placeholder_160_90);
        }
        if (EmptyCheckUtil.hasText(live.tag_img_url)) {
            ImageLoader.loadImageDirect(context, live.tag_img_url, 0, holder.flag);
        } else {
            holder.flag.setImageDrawable(null);
        }
        if (EmptyCheckUtil.hasText(live.desc_img_url)) {
            ImageLoader.loadImageDirect(context, live.desc_img_url, 0, holder.playIcon);
        } else {
            holder.playIcon.setImageDrawable(null);
        }
        if (EmptyCheckUtil.hasText(live.title)) {
            holder.titleText.setText(live.title);
        } else {
            holder.titleText.setText(MyApplication.getResString(R.string.live));
        }
        // The empty-string concatenation converts date to text whatever its declared type.
        holder.timeText.setText(live.date + "");
        holder.playCount.setText(live.watched_count);

        if (!editMode) {
            holder.cardView.setCardElevation(0);
        } else {
            holder.cardView.setCardElevation(AppUtil.dp2px(6.0F));
        }

        // The listener reads editMode when tapped, not when bound, so a mode change takes effect
        // even before a rebind.
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    showPopMenu(live);
                } else {
                    UnifyJumpHandler.INS.jump(context, live.route, false);
                }
            }
        });

        // Ask for the next page once, when the item ten from the end is bound
        if (!shownPositions.contains(position) && position == getAdapterItemCount() - 10) {
            // Example: with 25 items the trigger is position 15; after appendLives adds 20 the
            // count is 45 and position 35 becomes the new trigger. With fewer than 10 items the
            // target position is negative and no request is made.
            shownPositions.add(position);
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    /**
     * Replaces the whole list and clears shownPositions so the load-more threshold can fire again
     * for the new data.
     */
    public void setLives(List<UserWorks.UserLive> lives) {
        this.lives = lives;
        shownPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Requires setLives to have stored a list that supports addAll; oldSize is read before the add
     * so the insert notification starts at the first new position.
     */
    public void appendLives(List<UserWorks.UserLive> lives) {
        int oldSize = this.lives.size();
        this.lives.addAll(lives);
        notifyItemRangeInserted(oldSize, lives.size());
    }

    @Override
    public int getAdapterItemCount() {
        return lives.size();
    }

    /**
     * Offers top when live.top is 0 and untop for any other value, followed by delete and a cancel
     * item drawn in the outstanding color.
     */
    private void showPopMenu(final UserWorks.UserLive live) {
        List<PopStringItem> items = new ArrayList<>();
        if (live.top == 0) {
            items.add(new PopStringItem("top", MyApplication.getResString(R.string.first_top)));
        } else {
            items.add(new PopStringItem("untop", MyApplication.getResString(R.string.cancle_top)));
        }
        items.add(new PopStringItem("delete", MyApplication.getResString(R.string.delete)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), context.getResources().getColor(R.color.v4_outstanding)));

        BottomPopDialog dialog = new BottomPopDialog(context);
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                UserEdit edit = null;
                // The cancel id has no case, so choosing it sends nothing.
                switch (item.getId()) {
                    case "top":
                        edit = new UserEdit();
                        edit.room_id = live.room_id;
                        edit.type = "top";
                        sendEdit(edit, live);
                        break;
                    case "untop":
                        edit = new UserEdit();
                        edit.room_id = live.room_id;
                        edit.type = "un_top";
                        sendEdit(edit, live);
                        break;
                    case "delete":
                        edit = new UserEdit();
                        edit.room_id = live.room_id;
                        edit.type = "delete";
                        sendEdit(edit, live);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Posts the edit for the current user and handles the reply in Retrofit's callback: a null
     * body is ignored, state 200 counts as success, and any other state shows the server's
     * error_msg if it has text.
     */
    private void sendEdit(final UserEdit edit, final UserWorks.UserLive live) {
        RetrofitManager.getInstance().getApi().editRoom(ServerApi.getCurrentUserId(), edit).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                if (response.body() == null) return;
                if (response.body().state == 200) {
                    // Top and un_top leave lives unchanged here; only the listener is told, so the
                    // screen decides how to refresh.
                    if (edit.type.equals("top")) {
                        if (listener != null) {
                            listener.onTopChanged();
                        }
                    } else if (edit.type.equals("un_top")) {
                        if (listener != null) {
                            listener.onTopChanged();
                        }
                    } else if (edit.type.equals("delete")) {
                        // The index is taken before removal so notifyItemRemoved points at the
                        // slot the item occupied.
                        int index = lives.indexOf(live);
                        lives.remove(live);
                        notifyItemRemoved(index);
                        if (listener != null) {
                            listener.onDeleted();
                        }
                    }
                } else {
                    EmptyResponse error_response = response.body().data;
                    if (error_response != null && EmptyCheckUtil.hasText(error_response.error_msg)) {
                        ToastUtil.showToast(context, error_response.error_msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                call.cancel();
            }
        });
    }

    public void setListener(LiveActionListener listener) {
        this.listener = listener;
    }

    /**
     * View fields are filled only when fetchView is true, which is the case for holders made by
     * inflateHolder.
     */
    public class LiveViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public ImageView flag;
        public TextView timeText;
        public TextView playCount;
        public ImageView playIcon;
        public TextView titleText;
        public CardView cardView;

        public LiveViewHolder(View itemView, boolean fetchView) {
            super(itemView);
            if (fetchView) {
                cover = (ImageView) itemView.findViewById(R.id.iv_live_pic);
                flag = (ImageView) itemView.findViewById(R.id.iv_live_flag);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                playCount = (TextView) itemView.findViewById(R.id.tv_play_count);
                playIcon = (ImageView) itemView.findViewById(R.id.iv_play_src);
                titleText = (TextView) itemView.findViewById(R.id.tv_live_title);
                cardView = (CardView)itemView.findViewById(R.id.cv_backg);
            }
        }
    }
}
