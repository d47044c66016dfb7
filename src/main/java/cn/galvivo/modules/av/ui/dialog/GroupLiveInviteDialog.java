/*
 * Presents a bottom sheet, half the screen tall, that pages a group's member list in from the
 * server and lets the user invite a member or open their profile. The caller supplies seat data
 * through setMemberInfos and pending invite IDs through setInvitingIds; every row bind reads both,
 * so they must be set before show. show slides the sheet in and starts a reload, and MemberAdapter
 * then fetches pages of 20 through Retrofit into the XBaseView. MemberViewHolder forwards taps to
 * GroupInviteListener, refresh re-binds rows after the caller changes the shared collections, and
 * dismiss plays a slide-out before the window actually closes.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.im.model.bean.GroupMembers;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupLiveInviteDialog extends Dialog {

    /**
     * Kept for loading the animations and the layout manager, and returned by the loader as its
     * context.
     */
    private Context context;
    private XBaseView listView;
    private View rootView;
    private GroupInviteListener listener;

    /**
     * Keyed by seat number. bindMember reads keys 1 through 6 and dereferences each entry's
     * member_id, so all six seats must be present.
     */
    public void setMemberInfos(Map<Integer, GroupLiveInfo.GroupLiveMemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    /**
     * Members whose ID is in this list show the pending-invite label instead of the invite button.
     * A tap on the invite button only changes the row on screen, so the caller has to add the ID
     * here for the label to survive the next re-bind.
     */
    public void setInvitingIds(List<String> invitingIds) {
        this.invitingIds = invitingIds;
    }

    private Map<Integer, GroupLiveInfo.GroupLiveMemberInfo> memberInfos;
    private List<String> invitingIds;

    public void setListener(GroupInviteListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks receive the member bound to the tapped row.
     */
    public interface GroupInviteListener {
        void onInviteClick(GroupMembers.Member member);
        void onAvatarClick(GroupMembers.Member member);
    }

    public GroupLiveInviteDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_group_live_invite);
        rootView = findViewById(R.id.root_view);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The sheet spans the full screen width and half its height, and bottom gravity anchors it
        // to the lower edge.
        lp.width = MyApplication.getScreenRect().width();
        lp.height = MyApplication.getScreenRect().height() / 2;
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);

        listView = (XBaseView) findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        listView.setUnifyListener(new MemberAdapter());
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void show() {
        // super.show runs first because it creates the dialog on the first call, and the lookups
        // in onCreate give rootView and listView their values.
        super.show();
        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        rootView.startAnimation(slideUpAnimation);
        if (listView != null) {
            // Existing rows re-bind with the current seat and invite data right away, and then the
            // list starts a reload from the server.
            listView.getItemAdapter().notifyDataSetChanged();
            listView.startRefresh();
        }
    }

    public void refresh() {
        // While the sheet is hidden nothing is re-bound; show notifies the adapter anyway when it
        // next opens.
        if (isShowing() && listView != null) {
            listView.getItemAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void dismiss() {
        // The real dismissal is deferred until the slide-out ends, so the sheet stays visible
        // while it animates away.
        Animation slideDownAniamtion = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
        rootView.startAnimation(slideDownAniamtion);
        slideDownAniamtion.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The qualified super call reaches Dialog.dismiss directly. A plain dismiss() here
                // would resolve to the override above and start another slide-out.
                GroupLiveInviteDialog.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Supplies XBaseView with the row layout, the holders, the binding and the paging callbacks
     * for the member list.
     */
    public class MemberAdapter extends BaseListLoader {

        @Override
        public int getLayoutId() {
            return R.layout.item_group_list_member;
        }

        @Override
        public Object createHolder(View view, boolean isGridView) {
            return createViewHolder(view, isGridView);
        }

        public MemberViewHolder createViewHolder(View view, boolean isGridView) {
            return new MemberViewHolder(view, isGridView);
        }

        @Override
        public void bindItem(Object holder, int type, Object item, int position) {
            // The casts rely on createHolder producing MemberViewHolder and on loadMembers filling
            // the list with the response's users.
            bindMember((MemberViewHolder) holder, type, (GroupMembers.Member) item, position);
        }

        public void bindMember(MemberViewHolder holder, int type, GroupMembers.Member item, int position) {
            holder.setMember(item);
            holder.avatarView.setHeadIcon(null, item.icon, item.vip);
            holder.nameView.setText(item.name);
            String gender = item.gender;
            // A blank gender hides the icon. Any non-blank value other than "male" gets the second
            // icon.
            holder.genderView.setVisibility(EmptyCheckUtil.hasText(gender) ? View.VISIBLE : View.GONE);
            if (EmptyCheckUtil.hasText(gender)) {
                holder.genderView.setImageResource(gender.equals("male") ? R.drawable.man : R.drawable.woman);
            }
            // Visibility is reset on every bind because holders are recycled, and the default
            // branch below may have hidden the badge for a previous member.
            holder.ageView.setVisibility(View.VISIBLE);
            // Values 1 through 7 each select one badge drawable; any other value, including 0,
            // hides the badge.
            switch (item.age_zone) {
                case 1:
                    holder.ageView.setImageResource(R.drawable.live_tab_00);
                    break;
                case 2:
                    holder.ageView.setImageResource(R.drawable.live_tab_90);
                    break;
                case 3:
                    holder.ageView.setImageResource(R.drawable.live_tab_80);
                    break;
                case 4:
                    holder.ageView.setImageResource(R.drawable.live_tab_70);
                    break;
                case 5:
                    holder.ageView.setImageResource(R.drawable.live_tab_60);
                    break;
                case 6:
                    holder.ageView.setImageResource(R.drawable.live_tab_50);
                    break;
                case 7:
                    holder.ageView.setImageResource(R.drawable.live_tab_40);
                    break;
                default:
                    holder.ageView.setVisibility(View.GONE);
                    break;
            }
            // A pending invite takes priority over seat status, and the early return skips the
            // seat scan.
            if (invitingIds.contains(item.id)) {
                setStatusText(holder, "邀请连麦中...");
                return;
            }
            // Look up the member's status among seats 1 to 6
            boolean hasStatus = false;
            for (int i = 1; i < 7; i++) {
                GroupLiveInfo.GroupLiveMemberInfo memberInfo = memberInfos.get(i);
                if (memberInfo.member_id.equals(item.id)) {
                    hasStatus = true;
                    // Statuses 0 and 2 share one label and status 1 shows another. The break after
                    // the switch stops the scan at the first seat holding this member.
                    switch (memberInfo.status) {
                        case 0:
                            setStatusText(holder, "已连麦");
                            break;
                        case 1:
                            setStatusText(holder, "连麦中...");
                            break;
                        case 2:
                            setStatusText(holder, "已连麦");
                            break;
                    }
                    break;
                }
            }
            // No seat holds this member, so the null text brings back the invite button.
            if (!hasStatus) {
                setStatusText(holder, null);
            }
        }

        /**
         * Non-empty text shows the label and hides the invite button, and null or empty text does
         * the reverse. Both views are set in every case, so a recycled row never keeps the
         * previous member's state.
         */
        private void setStatusText(MemberViewHolder holder, String statusText) {
            if (EmptyCheckUtil.hasText(statusText)) {
                holder.inviteButton.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(statusText);
            } else {
                holder.inviteButton.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);
            }
        }

        public class MemberViewHolder extends ItemViewHolder implements View.OnClickListener{

            private GroupMembers.Member member;
            private HeadIconView avatarView;
            private TextView nameView;
            private ImageView genderView;
            private ImageView ageView;
            private ImageView inviteButton;
            private TextView statusView;

            public void setMember(GroupMembers.Member member) {
                this.member = member;
            }

            public MemberViewHolder(View v, boolean isGridView) {
                super(v, isGridView);
                // Every child view lookup and listener happens only in this branch, which also
                // stretches the row to the full screen width.
                if(isGridView) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.width = MyApplication.getScreenRect().width();
                    v.setLayoutParams(layoutParams);
                    avatarView = (HeadIconView) v.findViewById(R.id.item_user_icon);
                    avatarView.setOnClickListener(this);
                    nameView = (TextView) v.findViewById(R.id.item_user_name);
                    genderView = (ImageView) v.findViewById(R.id.item_user_gender);
                    ageView = (ImageView) v.findViewById(R.id.item_user_age);
                    inviteButton = (ImageView) v.findViewById(R.id.invite_up_mai);
                    inviteButton.setOnClickListener(this);
                    statusView = (TextView) v.findViewById(R.id.cur_status_text);
                }
            }

            @Override
            public void onClick(View v) {
                // Taps are ignored until a member has been bound and a listener has been set.
                if (listener != null && member != null) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.item_user_icon:
                            listener.onAvatarClick(member);
                            break;
                        case R.id.invite_up_mai:
                            // The label switches immediately but only on screen; the next bind
                            // takes its state from invitingIds.
                            setStatusText(this, "邀请连麦中...");
                            listener.onInviteClick(member);
                            break;
                    }
                }
            }
        }

        @Override
        public void onItemClick(View v, Object item) {
            GroupMembers.Member member = (GroupMembers.Member) item;
            onMemberClick(v, member);
        }

        public void onMemberClick(View v, GroupMembers.Member item) {

        }

        @Override
        protected Context getLoaderContext() {
            return context;
        }

        @Override
        public void onRefresh(boolean isFristPage) {
            // Offset 0 tells the callback to replace the whole list rather than append.
            loadMembers(0);
        }

        @Override
        public void onLoadMore(boolean isFristPage) {
            // The next offset is the number of members already loaded. With 40 loaded, the request
            // asks for members from index 40, 20 at most.
            loadMembers(listView.getData().size());
        }

        private void loadMembers(final int start) {
            RetrofitManager.getInstance().getApi()
                    .getGroupMemberList(GroupLiveInfo.group_id, "list", start, 20)
                    .enqueue(new Callback<GroupMembers>() {

                        @Override
                        public void onResponse(Call<GroupMembers> call, Response<GroupMembers> response) {
                            // Both indicators are stopped on every response, so whichever of
                            // refresh or load-more started the call ends.
                            listView.stopRefresh();
                            listView.stopLoadMore();

                            if (response != null && response.body() != null) {
                                // The captured start value chooses between replacing the list on
                                // the first page and appending on later pages.
                                if (start == 0) {
                                    listView.getItemAdapter().setItems(response.body().users);
                                } else {
                                    listView.getItemAdapter().appendItems(response.body().users);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GroupMembers> call, Throwable t) {
                            // A failed request only stops the indicators and leaves the loaded
                            // members unchanged.
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }
                    });
        }

    };
}
