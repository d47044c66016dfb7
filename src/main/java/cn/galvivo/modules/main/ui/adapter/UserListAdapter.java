/*
 * Shows a list of users, each row with a head icon, a name and medal view, and a follow button.
 * Tapping a row opens that user's detail screen. The loading-state callbacks from the base loader
 * are passed on to an optional LoadListener.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.UserListItem;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;

public class UserListAdapter extends BaseListLoader<UserListItem, UserListAdapter.UserViewHolder> {

    private Context context;

    private LoadListener listener;

    public UserListAdapter(Context context, LoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Context getLoaderContext() {
        return context;
    }

    @Override
    public void bindItem(UserViewHolder holder, int position, UserListItem data, int viewType) {
        // data.id is parsed as an int for the icon, the follow state and the detail screen, so an
        // id that is not numeric throws NumberFormatException here.
        holder.headIcon.setHeadIcon(Integer.parseInt(data.id), data.icon, data.vip + "");
        holder.nameMedal.bindDetails(data.name, data.gender, null, data.summary, data.intimacy);
        // The time field is part of the shared row layout but is always hidden in this list.
        holder.timeText.setVisibility(View.GONE);
        // The follow click listener is attached only when the helper reports that the follow
        // button should be shown for this user.
        boolean showFollow = StateIconHelper.applyFollowState(data.follow_state, holder.followButton, Integer.parseInt(data.id));
        if (showFollow) {
            // Casts the loader context to Activity, so the adapter must be built with an Activity
            // whenever any row can show the follow button.
            FollowClickListener followClickListener = new FollowClickListener((Activity) getLoaderContext(), data, holder.followButton, null);
            holder.followButton.setOnClickListener(followClickListener);
        }
    }

    @Override
    public UserViewHolder createHolder(View v, boolean needBind) {
        return new UserViewHolder(v, needBind);
    }

    public class UserViewHolder extends ItemViewHolder {

        public HeadIconView headIcon;

        public NameMedalView nameMedal;

        public ImageView followButton;

        public TextView timeText;

        public UserViewHolder(View v, boolean needBind) {
            super(v, needBind);
            if (needBind) {
                headIcon = (HeadIconView) v.findViewById(R.id.logo);
                nameMedal = (NameMedalView) v.findViewById(R.id.name_medal_view);
                followButton = (ImageView) v.findViewById(R.id.user_right_btn);
                timeText = (TextView) v.findViewById(R.id.time);
            }
        }
    }

    @Override
    public void onItemClick(View v, UserListItem data) {
        Intent userIntent = new Intent(context, NewUserDetailFontActivity.class);
        // Passes the id as an int extra under "user_id".
        userIntent.putExtra("user_id", Integer.parseInt(data.id));
        context.startActivity(userIntent);
    }

    @Override
    public void notifyLoadingChanged(boolean visibility) {
        // The listener may be null, in which case loading-state changes are simply dropped.
        if (listener != null) {
            listener.onVisibleChanged(visibility);
        }
    }

    @Override
    public void notifyLoadingFinished(boolean hintVisibility) {
        if (listener != null) {
            listener.onHintChanged(hintVisibility);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.user_item_normal;
    }

    /**
     * Lets the host react to the loader's visibility and hint changes without holding the adapter
     * itself.
     */
    public interface LoadListener {
        void onVisibleChanged(boolean visibility);

        void onHintChanged(boolean hintVisibility);
    }

}
