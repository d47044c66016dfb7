/*
 * Shows a post's members in a refreshable list built on BaseRecyclerAdapter, each row with role
 * icon, counts, follow state and, for managers, an actions menu. Rank strings drive the display: a
 * user ranked "30" gets the creator image and "20" the admin image, while the post's own rank
 * decides whether the menu button appears. Tapping the menu calls showMenu, and the chosen item id
 * goes to performAdminAction. That runs the matching PostApi call in the background, then edits
 * the row's user or the list, or ends the host Activity, and redraws. The context must be an
 * Activity, since the follow listener and the ownership transfer cast it.
 */
package cn.galvivo.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.ListPopupWindow;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PostMemberAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    private Context context;
    private PostBar post;
    /**
     * Replaced wholesale by setMembers; performAdminAction removes from this same list in place.
     */
    private List<User> members = new ArrayList<>();

    public PostMemberAdapter(Context context, PostBar post) {
        this.context = context;
        this.post = post;
    }

    public void setMembers(List<User> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(context).inflate(R.layout.post_member_item, parent, false);
        // Item rows pass true so the holder looks up its child views.
        return new MemberViewHolder(view, true);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        // Holders built here pass false, so all their view fields stay null.
        return new MemberViewHolder(view, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
        final MemberViewHolder mh = (MemberViewHolder) holder;
        final User user = members.get(position);
        if (position == 0) {
            mh.headLine.setVisibility(View.VISIBLE);
        } else {
            mh.headLine.setVisibility(View.GONE);
        }
        mh.headIcon.setHeadIcon(user.getUserId(), user.getIcon(), user.getVip());
        mh.nameMedal.bindUser(user);
        // Read after bindUser so the width reflects this user's name; it places the role icon
        // right after the name.
        final int nameWidth = mh.nameMedal.getNameWidth();
        if ("30".equals(user.getRank())) {
            mh.roleIcon.setVisibility(View.VISIBLE);
            mh.roleIcon.setImageResource(R.mipmap.post_member_creator);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mh.roleIcon.getLayoutParams();
            // The margin is the name width plus 4dp converted to pixels, e.g. a 150px name and 8px
            // of padding give a margin of 158.
            layoutParams.leftMargin = nameWidth + AppUtil.dp2px(4);
            mh.roleIcon.setLayoutParams(layoutParams);
        } else if ("20".equals(user.getRank())) {
            mh.roleIcon.setVisibility(View.VISIBLE);
            mh.roleIcon.setImageResource(R.mipmap.post_member_admin);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mh.roleIcon.getLayoutParams();
            layoutParams.leftMargin = nameWidth + AppUtil.dp2px(4);
            mh.roleIcon.setLayoutParams(layoutParams);
        } else {
            mh.roleIcon.setVisibility(View.GONE);
            mh.menuButton.setVisibility(View.VISIBLE);    // 显示Member栏对应三个点的小图标
        }
        // Menu visibility is recomputed from both ranks and overrides any earlier setting. A
        // viewer whose post rank is "30" or "20" gets the menu on members ranked neither; a "30"
        // viewer also gets it on "20" members. Every other combination, and any viewer of another
        // rank, hides it.
        if ("30".equals(post.getRank())||"20".equals(post.getRank())) {
            if (!("30".equals(user.getRank()) || "20".equals(user.getRank()))) {
                mh.menuButton.setVisibility(View.VISIBLE);    // 显示Member栏对应三个点的小图标
            } else if ("30".equals(post.getRank()) && "20".equals(user.getRank())) {
                mh.menuButton.setVisibility(View.VISIBLE);
            } else {
                mh.menuButton.setVisibility(View.GONE);
            }
        } else {
            mh.menuButton.setVisibility(View.GONE);
        }

        // toString is called on the counts, so the video and scene counts must be non-null.
        mh.videoCountText.setText(context.getString(R.string.video) + user.getVideosCount().toString());
        mh.materialCountText.setText(context.getString(R.string.material) + user.getScenesCount().toString());       //素材
        // applyFollowState sets the icon and reports whether it is tappable. Only then is a
        // FollowClickListener attached, and that listener needs the context to be an Activity.
        if( StateIconHelper.applyFollowState(user.getFollowState(), mh.followIcon,user.getIdInServer().intValue()) ){
            mh.followIcon.setOnClickListener(new FollowClickListener( (Activity) context, user, mh.followIcon, "post_member"));
        }

        // Reassigned on every bind so a recycled row opens the menu for its current user.
        mh.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(user, mh.menuButton);
            }
        });
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        public View headLine;
        public HeadIconView headIcon;
        public NameMedalView nameMedal;
        public ImageView roleIcon;
        public TextView videoCountText;
        public TextView materialCountText;
        public ImageView followIcon;
        public ImageView menuButton;

        /**
         * isItem is true only for rows inflated in onCreateViewHolder; otherwise no views are
         * looked up.
         */
        public MemberViewHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {
                headLine = itemView.findViewById(R.id.head_line);               //head_line
                headIcon = (HeadIconView) itemView.findViewById(R.id.head_icon_view);       //head_icon_view
                nameMedal = (NameMedalView) itemView.findViewById(R.id.name_medal_view);    //name_medal_view
                roleIcon = (ImageView) itemView.findViewById(R.id.role);                    //role
                videoCountText = (TextView) itemView.findViewById(R.id.video_count);         //video_count
                materialCountText = (TextView) itemView.findViewById(R.id.material_count);   //material_count
                followIcon = (ImageView) itemView.findViewById(R.id.follow);                 //follow
                menuButton = (ImageView) itemView.findViewById(R.id.menu);                   //menu
            }
        }
    }

    /**
     * Builds the action list for one member. The first entry toggles admin status by the user's
     * current rank: "20" gives cancel_admin, anything else set_admin. Remove and transfer follow.
     * The item ids are the keys performAdminAction matches on.
     */
    private void showMenu(final User user, ImageView view) {
        List<PopStringItem> items = new ArrayList<>();
        if ("20".equals(user.getRank())) {
            items.add(new PopStringItem("cancel_admin", context.getString(R.string.cancel_admin)));
        } else {
            items.add(new PopStringItem("set_admin", context.getString(R.string.set_admin)));
        }
        items.add(new PopStringItem("remove_post", context.getString(R.string.remove_post)));
        items.add(new PopStringItem("change_top_right", context.getString(R.string.change_top_right)));
        ListPopupWindow listPopupWindow = new ListPopupWindow(context, items, new ListPopupWindow.OnPopItemClickListener() {
            @Override
            public void onClick(PopStringItem item) {
                performAdminAction(user, item.getId());
            }
        });
        // The dropdown is shifted 3dp left and 5dp up from the menu icon and aligned to its end.
        listPopupWindow.showAsDropDown(view, -1*AppUtil.dp2px(3), -1*AppUtil.dp2px(5), Gravity.END);
    }

    /**
     * Runs one admin action in the background and maps success to a code per action: 1 demote, 3
     * promote, 2 remove, 4 ownership transfer, and -1 for a failed call or an unknown id.
     * onPostExecute applies the change locally without reloading. For example, a successful
     * set_admin returns 3, the user's rank becomes "20", and the redraw shows the admin icon, so
     * showMenu offers cancel_admin next time.
     */
    private void performAdminAction(final User user, final String action) {
        new AsyncTask<String, Void, Integer>() {
            Dialog dialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = AppUtil.showProgressDialog(context, context.getString(R.string.submit));
            }

            @Override
            protected Integer doInBackground(String... params) {
                boolean result;
                AppUtil.safeDismiss(dialog);
                if("cancel_admin".equals(action)) {
                    result = PostApi.demoteAdmin(post.getIdInServer(), user.getIdInServer());
                    return result?1:-1;
                } else if ("set_admin".equals(action)) {
                    result = PostApi.approveAdmin(post.getIdInServer(), user.getIdInServer());
                    return result?3:-1;
                } else if ("remove_post".equals(action)) {
                    result = PostApi.banUser(post.getIdInServer(), user.getIdInServer());
                    return result?2:-1;
                } else if ("change_top_right".equals(action)) {
                    result = PostApi.transferOwnership(post.getIdInServer(), user.getIdInServer());
                    return result?4:-1;
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Rank "10" is written after demotion, which falls into the non-creator, non-admin
                // branch when the row is rebound.
                if (result == 1) {
                    user.setRank("10");
                } else if (result == 2) {
                    // Drops this User object from the list; the notifyDataSetChanged at the end
                    // refreshes the remaining positions.
                    members.remove(user);
                } else if (result == 3) {
                    user.setRank("20");
                }else if (result == 4) {
                    ((Activity)context).setResult(Activity.RESULT_OK);
                    ((Activity)context).finish();
                } else {
                    // Any code other than 1 to 4 means failure and only shows a toast; the redraw
                    // below still runs.
                    ToastUtil.showToast(context, MyApplication.getAppString(R.string.conmit_fail_after));
                }
                notifyDataSetChanged();
            }
        }.execute(new String[0]);
    }

    /**
     * Only member rows are counted here.
     */
    @Override
    public int getAdapterItemCount() {return members.size();}

}
