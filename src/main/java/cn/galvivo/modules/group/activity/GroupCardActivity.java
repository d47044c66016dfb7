/*
 * Shows a group's card: on create and on each new intent it fetches card data for the "groupid"
 * extra through Retrofit, keeps it in groupCardInfo and binds it into the header, tag row, member
 * and zone strips, description and option button. Clicks are routed by view id to other screens,
 * to the join or chat path, or to a bottom menu whose entries depend on groupCardInfo.role. The
 * menu's message-receive entry reads and flips receiveOpt through the Tencent IM group manager,
 * and shieldText caches its label. EventBus events for description edits and member deletion
 * trigger a reload, so the registration in onCreate is paired with unregistration in onDestroy.
 * dispatchTouchEvent also stretches the logo as the user drags down and animates it back on
 * release.
 */
package cn.galvivo.modules.group.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.im.model.bean.ExitGroupEvent;
import cn.galvivo.modules.im.model.bean.GroupCardInfo;
import cn.galvivo.modules.im.ui.adapter.GroupMemberAdapter;
import cn.galvivo.modules.im.ui.activity.EditGroupDescActivity;
import cn.galvivo.modules.main.model.bean.GroupListResponse;
import cn.galvivo.modules.main.ui.activity.JoinGroupActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.animation.AnimatorEndListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.TIMCallBack;
import com.tencent.TIMGroupBaseInfo;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so that one onClick, switching on view id, serves every view
 * registered in initViews.
 */
public class GroupCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the first card response arrives, and replaced whole on each reload. Every click
     * branch checks it, so taps made before loading finishes do nothing.
     */
    private GroupCardInfo groupCardInfo;

    private ImageView logoView, tagImageView;
    private TextView groupNameView, groupIdView, descEditView;

    private AutoLinefeedLayout tagsLayout;

    private TextView noTagView, optionView, noZoneView;

    private TextView activeCountView, descContentView, memberCountView, createTimeView;

    /**
     * Item listener for the horizontal member strip; memberList builds and binds its rows through
     * it.
     */
    private GroupMemberAdapter memberClickListener;
    private ZoneAdapter zoneAdapter;

    private BaseRecyclerView memberList;
    private BaseRecyclerView zoneList;

    /**
     * Read from the "groupid" extra; onNewIntent overwrites it, and every API call, screen launch
     * and share below uses the current value.
     */
    private String groupId;

    /**
     * Resting logo height in pixels, converted from 211dp. The drag code adds the drag offset to
     * it, and the spring-back animation returns to it.
     */
    private int EXPANDED_LOGO_WIDTH = AppUtil.dp2px(211);

    /**
     * Cached on the first ACTION_DOWN that happens while the logo is on screen; both the drag and
     * the animation change this same object and reapply it to logoView.
     */
    private ViewGroup.LayoutParams logoLayoutParams;

    /**
     * dragOffset is reset to -1 on every ACTION_DOWN, so a tap with no downward movement never
     * triggers the spring-back; touchStartY is the Y of that down event.
     */
    private float dragOffset, touchStartY;

    /**
     * Built lazily on the first release and reused. animating is set when a run starts and cleared
     * by the end listener, so a release during the 100 ms run does not restart it.
     */
    private ValueAnimator heightAnimator;
    private boolean animating;

    /**
     * Cap on dragOffset: screen width minus resting height, so the stretched logo is never taller
     * than the screen is wide. Example: a 1080 px wide screen with a 633 px resting height gives a
     * cap of 447 px and a maximum height of 1080 px.
     */
    private int maxDragDistance = MyApplication.getScreenRect().width() - EXPANDED_LOGO_WIDTH;

    /**
     * Null until loadReceiveOption finds this group in the IM list. The toggle treats null like
     * any value other than NotReceive, so the first toggle sets NotReceive.
     */
    private TIMGroupReceiveMessageOpt receiveOpt;

    /**
     * Label for the message-receive menu entry. It stays null until receiveOpt is known, and the
     * entry is left out of the menu while it has no text.
     */
    private String shieldText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_card);

        groupId = getIntent().getStringExtra("groupid");

        memberClickListener = new GroupMemberAdapter();

        // Registered before the first load so that edit or delete events posted later reach this
        // screen; onDestroy unregisters.
        EventBus.getDefault().register(this);

        initViews();

        // The request is asynchronous, so the views show their layout defaults until the response
        // is bound.
        loadGroupCard();
    }

    private void initViews() {
        logoView = (ImageView) findViewById(R.id.group_logo);
        groupIdView = (TextView) findViewById(R.id.tv_group_id);
        groupNameView = (TextView) findViewById(R.id.tv_group_name);

        tagImageView = (ImageView) findViewById(R.id.img_group_tag);
        tagsLayout = (AutoLinefeedLayout) findViewById(R.id.tags_feed_layout);
        noTagView = (TextView) findViewById(R.id.tv_no_tag);

        findViewById(R.id.tv_active).setOnClickListener(this);
        activeCountView = (TextView) findViewById(R.id.tv_active_count);
        activeCountView.setOnClickListener(this);
        descContentView = (TextView) findViewById(R.id.desc_content);
        descEditView = (TextView) findViewById(R.id.desc_edit);
        descEditView.setOnClickListener(this);

        memberCountView = (TextView) findViewById(R.id.member_count);
        memberList = (BaseRecyclerView) findViewById(R.id.member_list);
        // Horizontal, non-reversed strip; the zone list below uses the same setup.
        memberList.setLayoutManager(new MyLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        memberClickListener = new GroupMemberAdapter();
        // setUnifyListener supplies the row layout, holders and binding; bindGroupInfo later fills
        // the rows through getItemAdapter().
        memberList.setUnifyListener(memberClickListener);
        findViewById(R.id.members_next).setOnClickListener(this);
        // A click on the strip itself opens the full member list, the same as the arrow next to
        // it.
        memberList.setOnClickListener(this);

        findViewById(R.id.zones_next).setOnClickListener(this);
        zoneList = (BaseRecyclerView) findViewById(R.id.zone_list);
        zoneList.setOnClickListener(this);
        zoneList.setLayoutManager(new MyLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        zoneAdapter = new ZoneAdapter(activity);
        // ZoneAdapter binds each zone entry as an image URL.
        zoneList.setUnifyListener(zoneAdapter);

        createTimeView = (TextView) findViewById(R.id.create_time);
        optionView = (TextView) findViewById(R.id.tv_option);
        optionView.setOnClickListener(this);

        findViewById(R.id.nav_back).setOnClickListener(this);
        findViewById(R.id.nav_setting).setOnClickListener(this);

        noZoneView = (TextView) findViewById(R.id.tv_no_zone);
    }

    /**
     * This refreshes the card when the activity is delivered again. The reload uses the groupId
     * the new intent carries.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        groupId = intent.getStringExtra("groupid");
        // The previously bound card stays on screen until the new response replaces it.
        loadGroupCard();
    }

    private void loadGroupCard() {
        RetrofitManager.getInstance().getApi().getGroupCard(groupId)
                .enqueue(new Callback<GroupCardInfo>() {
                    @Override
                    public void onResponse(Call<GroupCardInfo> call, Response<GroupCardInfo> response) {
                        // Retrofit gives a null body for a non-2xx reply, so such a reply leaves
                        // the earlier card as it was.
                        if (response != null && response.body() != null) {
                            groupCardInfo = response.body();
                            bindGroupInfo();
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupCardInfo> call, Throwable throwable) {
                        // Nothing is shown to the user on failure; the screen keeps whatever was
                        // bound before.
                        call.cancel();
                    }
                });
    }

    private void bindGroupInfo() {
        ImageLoader.loadImage(activity, groupCardInfo.group_icon_url, 0, logoView);
        groupNameView.setText(groupCardInfo.title);
        groupIdView.setText(groupCardInfo.group_id_text);
        // The tag image is loaded only when the URL has text; otherwise tagImageView keeps what it
        // showed before.
        if (EmptyCheckUtil.hasText(groupCardInfo.tag_url)) {
            ImageLoader.loadImage(activity, groupCardInfo.tag_url, 0, tagImageView);
        }
        if (EmptyCheckUtil.hasCollectionItems(groupCardInfo.tags)) {
            noTagView.setVisibility(View.GONE);
            tagsLayout.setVisibility(View.VISIBLE);
            // Cleared before rebuilding, so that a reload does not append a second copy of every
            // tag.
            tagsLayout.removeAllViews();
            for (int index = 0; index < groupCardInfo.tags.size(); index++) {
                final GroupListResponse.GroupTagItem item = groupCardInfo.tags.get(index);
                final TextView tagView = new TextView(activity);
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                // The background comes from a shape resource, so it can be cast to
                // GradientDrawable and tinted per tag. Color.parseColor throws on a malformed
                // color string, for the background and the text color alike.
                tagView.setBackgroundResource(R.drawable.shape_group_list_tag);
                ((GradientDrawable) tagView.getBackground()).setColor(Color.parseColor(item.background_color));
                tagView.setText(item.desc);
                tagView.setTextColor(Color.parseColor(item.foreground_color));
                // Glide refuses to start a load for a destroyed activity, so the icon request is
                // skipped once this activity is gone.
                if (EmptyCheckUtil.hasText(item.left_icon_url) && !isDestroyed()) {
                    Glide.with(activity)
                            .load(item.left_icon_url)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                                    // setCompoundDrawables draws nothing for a drawable without
                                    // bounds, so an 11dp square is set to match the 11dp text
                                    // size.
                                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                    drawable.setBounds(0, 0, AppUtil.dp2px(11), AppUtil.dp2px(11));
                                    tagView.setCompoundDrawables(drawable, null, null, null);
                                }
                            });
                } else {
                    // A tag with no icon URL gets no left icon.
                    tagView.setCompoundDrawables(null, null, null, null);
                }
                tagsLayout.addView(tagView);
            }
        } else {
            noTagView.setVisibility(View.VISIBLE);
            tagsLayout.setVisibility(View.GONE);
        }

        activeCountView.setText(groupCardInfo.active_text);
        // Falls back to a fixed placeholder text when the description is empty.
        descContentView.setText(EmptyCheckUtil.hasText(groupCardInfo.desc) ? groupCardInfo.desc : "暂无介绍");
        memberCountView.setText(groupCardInfo.count);
        // setItems on the adapters that setUnifyListener created; the zone strip's visibility is
        // chosen just after from whether zone_icons has items.
        memberList.getItemAdapter().setItems(groupCardInfo.members);
        zoneList.getItemAdapter().setItems(groupCardInfo.zone_icons);
        if (EmptyCheckUtil.hasCollectionItems(groupCardInfo.zone_icons)) {
            noZoneView.setVisibility(View.GONE);
            zoneList.setVisibility(View.VISIBLE);
        } else {
            noZoneView.setVisibility(View.VISIBLE);
            zoneList.setVisibility(View.GONE);
        }
        createTimeView.setText(groupCardInfo.created_time);
        // The option button is hidden when option_text is empty; its tap action is chosen in
        // onClick from role.
        if (EmptyCheckUtil.hasText(groupCardInfo.option_text)) {
            optionView.setVisibility(View.VISIBLE);
            optionView.setText(groupCardInfo.option_text);
        } else {
            optionView.setVisibility(View.GONE);
        }

        // Role 3 never gets the receive-option lookup, so shieldText stays unset for it; its
        // settings menu has no message-receive entry anyway.
        if (groupCardInfo.role != 3) {
            loadReceiveOption();
        }

        //隐藏按钮
        if (groupCardInfo.role == 0) {
            // Only role 0 sees the description edit button.
            descEditView.setVisibility(View.VISIBLE);
        } else {
            descEditView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editGroupDescEvent(EditGroupDescActivity.EditGroupDescEvent event) {
        loadGroupCard();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deleteGroupMemberEvent(GroupMemberListActivity.DeleteGroupMemberEvent event) {
        loadGroupCard();
    }

    /**
     * Holds the single image view of a zone row so binding need not look it up again.
     */
    private static class ZoneViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ZoneViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.item_zone_img);
        }
    }

    /**
     * Row handler for the zone strip; each item is a String passed to ImageLoader as the image to
     * show.
     */
    private static class ZoneAdapter implements BaseRecyclerView.ItemViewListener<String, ZoneViewHolder> {

        private Context context;

        public ZoneAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_group_card_zone;
        }

        @Override
        public ZoneViewHolder onNewViewHolder(View view) {
            return new ZoneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ZoneViewHolder holder, int position, String zone, int extra) {
            ImageLoader.loadImage(context, zone, 0, holder.imageView);
        }

        @Override
        public void onItemClick(View view, String zone) {

        }
    }

    private void exitGroup() {
        // Asks for confirmation first; the quit request is sent only from onPositive, and
        // cancelling does nothing.
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setContentText("是否要退出群组");
        dialog.setLeftText("取消");
        dialog.setRightText("确认");
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {
                RetrofitManager.getInstance().getApi().quitGroup(groupId)
                        .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                // Success requires a body, a non-null data object and state 200; a
                                // body without data gets the generic failure toast.
                                if (response != null && response.body() != null && response.body().data != null) {
                                    if (response.body().state == 200) {
                                        // Posts an ExitGroupEvent carrying this groupId for other
                                        // subscribers, then closes the card.
                                        ExitGroupEvent event = new ExitGroupEvent("");
                                        event.groupId = groupId;
                                        EventBus.getDefault().post(event);
                                        ToastUtil.showToast(GroupCardActivity.this, "退出群组成功");
                                        finish();
                                    } else {
                                        EmptyResponse data = response.body().data;
                                        // The server's error_msg is shown when present, otherwise
                                        // the generic failure text.
                                        if (EmptyCheckUtil.hasText(data.error_msg)) {
                                            ToastUtil.showToast(GroupCardActivity.this, data.error_msg);
                                        } else {
                                            ToastUtil.showToast(GroupCardActivity.this, "退出群组失败");
                                        }
                                    }
                                } else {
                                    ToastUtil.showToast(GroupCardActivity.this, "退出群组失败");
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable throwable) {
                                // Network failure shows the same generic failure toast as an
                                // unusable reply.
                                ToastUtil.showToast(GroupCardActivity.this, "退出群组失败");
                                call.cancel();
                            }
                        });
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_back:
                finish();
                break;
            // Both the active label and its count open active_route through UnifyJumpHandler.
            case R.id.tv_active_count:
            case R.id.tv_active:
                if (groupCardInfo != null) {
                    UnifyJumpHandler.INS.jump(activity, groupCardInfo.active_route, false);
                }
                break;
            case R.id.tv_option:
                if (groupCardInfo != null) {
                    // Role 3 takes the join path, blocked with a toast when full_flag is set; any
                    // other role opens the IM chat by im_group_id and title.
                    if (groupCardInfo.role == 3) {
                        if (groupCardInfo.full_flag) {
                            ToastUtil.showToast(activity, "群组已满员，暂时不可加入");
                        } else {
                            JoinGroupActivity.start(activity, groupId, false);
                        }
                    } else {
                        new ChatOpener(activity).openGroupChatOfKind(groupCardInfo.im_group_id, groupCardInfo.title, false);
                    }
                }
                break;
            case R.id.desc_edit:
                if (groupCardInfo != null) {
                    EditGroupDescActivity.start(activity, groupId, groupCardInfo.desc, false);
                }
                break;
            case R.id.members_next:
            case R.id.member_list:
                if (groupCardInfo != null) {
                    // The member list receives two flags derived from role: whether role is 0 and
                    // whether role is 1.
                    GroupMemberListActivity.start(activity, groupId, groupCardInfo.role == 0,
                            groupCardInfo.role == 1, false);
                }
                break;
            case R.id.zones_next:
            case R.id.zone_list:
                if (groupCardInfo != null) {
                    // The zone screen receives whether role is 3.
                    GroupZoneActivity.start(activity, groupId, groupCardInfo.role == 3, false);
                }
                break;
            case R.id.nav_setting:
                if (groupCardInfo != null) {
                    final List<PopStringItem> items = new ArrayList<>();
                    // The menu depends on role. Example: role 1 with shieldText set gives share,
                    // message-receive, exit, then cancel, which makes four items; role 3 gives
                    // share and cancel; a role outside 0 to 3 gets only cancel.
                    switch (groupCardInfo.role) {
                        case 0:
                            items.add(new PopStringItem("set_manager", "设置副群主"));
                            items.add(new PopStringItem("share_group", "分享群名片"));
                            if (EmptyCheckUtil.hasText(shieldText)) {
                                items.add(new PopStringItem("shield_chat", shieldText));
                            }
                            break;
                        case 1:
                        case 2:
                            items.add(new PopStringItem("share_group", "分享群名片"));
                            if (EmptyCheckUtil.hasText(shieldText)) {
                                items.add(new PopStringItem("shield_chat", shieldText));
                            }
                            items.add(new PopStringItem("exit_group", "退出群组"));
                            break;
                        case 3:
                            items.add(new PopStringItem("share_group", "分享群名片"));
                            break;
                    }
                    // Cancel is always last and grey; its id matches no case in onItemClick, so
                    // choosing it runs nothing there.
                    items.add(new PopStringItem("cancel", "取消", Color.parseColor("#999999")));

                    BottomPopDialog dialog = new BottomPopDialog(activity);
                    dialog.setItems(items);
                    dialog.show();
                    dialog.setListener(new PopStringDialog.PopItemListener() {

                        @Override
                        public void onItemClick(PopStringItem item) {
                            switch (item.getId()) {
                                case "set_manager":
                                    GroupManagerSettingListActivity.start(activity, groupId,
                                            groupCardInfo.role == 0, false);
                                    break;
                                case "share_group":
                                    new NewShareActivity.ShareParams(activity, groupId, "group_card").share();
                                    break;
                                case "shield_chat":
                                    // Requests the opposite of the current option: NotReceive
                                    // becomes ReceiveAndNotify, and anything else, null included,
                                    // becomes NotReceive.
                                    TIMGroupManager.getInstance().modifyReceiveMessageOpt(
                                            groupCardInfo.im_group_id,
                                            TIMGroupReceiveMessageOpt.NotReceive.equals(receiveOpt) ?
                                                    TIMGroupReceiveMessageOpt.ReceiveAndNotify : TIMGroupReceiveMessageOpt.NotReceive,
                                            new TIMCallBack() {
                                                @Override
                                                public void onError(int code, String msg) {
                                                    ToastUtil.showToast(activity, "提交失败");
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    // The local state flips only on success, and
                                                    // shieldText is refreshed so that the next menu
                                                    // shows the other label.
                                                    ToastUtil.showToast(activity, MyApplication.getResString(R.string.submit_success));
                                                    if (TIMGroupReceiveMessageOpt.NotReceive.equals(receiveOpt)) {
                                                        receiveOpt = TIMGroupReceiveMessageOpt.ReceiveAndNotify;
                                                        updateShieldText(receiveOpt);
                                                    } else {
                                                        receiveOpt = TIMGroupReceiveMessageOpt.NotReceive;
                                                        updateShieldText(receiveOpt);
                                                    }
                                                }
                                            });
                                    break;
                                case "exit_group":
                                    exitGroup();
                                    break;
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The "groupid" extra key must match the one read in onCreate and onNewIntent. When newTask
     * is true, the launch goes through PushHelper.openInNewTask instead of startActivity.
     */
    public static void start(Context context, String groupId, boolean newTask) {
        Intent intent = new Intent(context, GroupCardActivity.class);
        intent.putExtra("groupid", groupId);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    // Reads this user's message receive option for the group from the IM SDK.
    private void loadReceiveOption() {
        // With a blank IM id the lookup is skipped, leaving receiveOpt and shieldText null.
        if (EmptyCheckUtil.isBlankText(groupCardInfo.im_group_id)) return;
        // Fetches every group this user has joined and scans it for the current one.
        TIMGroupManager.getInstance().getGroupList(new TIMValueCallBack() {
            @Override
            public void onSuccess(Object groupList) {
                // The untyped callback delivers an Object, which is cast to the group info list.
                findSelfGroup((List<TIMGroupBaseInfo>) groupList);
            }

            @Override
            public void onError(int code, String msg) {
            }

            private void findSelfGroup(List<TIMGroupBaseInfo> groups) {
                for (TIMGroupBaseInfo info : groups) {
                    // The first group whose id contains im_group_id supplies this user's receive
                    // option; the scan stops there.
                    if (info.getGroupId().contains(groupCardInfo.im_group_id)) {
                        receiveOpt = info.getSelfInfo().getRecvMsgOption();
                        updateShieldText(receiveOpt);
                        break;
                    }
                }
            }
        });
    }

    private void updateShieldText(TIMGroupReceiveMessageOpt opt) {
        // A null option leaves the previous label in place.
        if (opt == null) return;
        if (TIMGroupReceiveMessageOpt.NotReceive.equals(opt)) {
            shieldText = MyApplication.getResString(R.string.cancel_close_message);
        } else {
            shieldText = MyApplication.getResString(R.string.close_message);
        }
    }

    // Pulling down while the logo is on screen stretches it; on release it springs back.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is still passed to super afterwards, so scrolling and clicks keep working
        // during a stretch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragOffset = -1;
                // The stretch only starts if the logo's top is on screen at touch-down; the layout
                // params are cached then.
                if (isLogoOnScreen()) {
                    if (logoLayoutParams == null)
                        logoLayoutParams = logoView.getLayoutParams();
                    touchStartY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a release after a downward drag springs back; an upward or zero drag leaves
                // the height alone.
                if (dragOffset > 0) {
                    restoreLogoHeight();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isLogoOnScreen()) {
                    // Example: down at Y 500 and move to Y 620 gives an offset of 120, so a 633 px
                    // logo becomes 753 px; an offset above maxDragDistance is clamped to it.
                    dragOffset = ev.getY() - touchStartY;
                    if (dragOffset >= maxDragDistance) dragOffset = maxDragDistance;
                    // logoLayoutParams is null if no down event found the logo on screen, so
                    // nothing is resized then.
                    if (dragOffset > 0 && logoLayoutParams != null) {
                        logoLayoutParams.height = (int) (EXPANDED_LOGO_WIDTH + dragOffset);
                        logoView.setLayoutParams(logoLayoutParams);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Animates the stretched logo back to its normal height.
    private void restoreLogoHeight() {
        if (heightAnimator == null) {
            // Created once, with both listeners writing into the shared logoLayoutParams.
            heightAnimator = ValueAnimator.ofInt(logoLayoutParams.height, EXPANDED_LOGO_WIDTH);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    logoLayoutParams.height = (int) animation.getAnimatedValue();
                    logoView.setLayoutParams(logoLayoutParams);
                }
            });
            heightAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            });
            heightAnimator.setInterpolator(new LinearInterpolator());
            // A short 100 ms linear run back to the resting height.
            heightAnimator.setDuration(100);
        }
        if (!animating) {
            animating = true;
            // The start value is refreshed on every run, because each release leaves a different
            // stretched height.
            heightAnimator.setIntValues(logoLayoutParams.height, EXPANDED_LOGO_WIDTH);
            heightAnimator.start();
        }
    }

    private boolean isLogoOnScreen() {
        int[] location = new int[2];
        logoView.getLocationOnScreen(location);
        // True while the logo's top edge is at or below the top of the screen; once it has
        // scrolled above it, dragging no longer stretches.
        return location[1] >= 0;
    }
}
