/*
 * Runs the chat overlay of a group live room: the scrolling message list, the text input, the
 * "more" menu and the gift animations. Messages and gifts arrive through public methods, and
 * sending goes to the presenter of the hosting GroupLiveChatActivity, which this fragment casts
 * getActivity() to. A global layout listener on the activity's content root watches the visible
 * window height to tell when the soft keyboard opens or closes, then swaps the input box and the
 * normal controls. The EventBus subscription is registered in onCreateView and removed in
 * onDestroyView, and the layout listener is added in onResume and removed in onPause.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.eventbus.ShareEvent;
import cn.galvivo.modules.av.model.bean.ChatEntity;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.presenter.GiftShowPresenter;
import cn.galvivo.modules.av.presenter.FrameAnimPresenter;
import cn.galvivo.modules.av.presenter.LiveRoomPresenter;
import cn.galvivo.modules.av.ui.chat.BarrageAdapter;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatActivity;
import cn.galvivo.modules.av.ui.activity.LiveReportActivity;
import cn.galvivo.modules.av.ui.dialog.LiveUserInfoDialog;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MaxLengthInputFilter;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 传统的底部的 主播，群聊 显示部分
 */
public class GroupLiveRealViewFragment
        extends BaseFragment
        implements View.OnClickListener,
        View.OnKeyListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        BarrageAdapter.BarrageListener {
    private EditText inputEditText; // 输入聊天
    private BaseRecyclerView<ChatEntity, BarrageAdapter.BarrageViewHolder> barrageList;  // 聊天室
    private View bottomView;
    private View sendMsgBox;// 正在发消息中的输入框，输入完就消失

    private View sendMsgTopView;
    private View liveOptionBox;

    private LinearLayout giftAnimationLayout1;
    private LinearLayout giftAnimationLayout2;
    private LinearLayout seniorGiftTip; // 超级礼物连送提示
    private FrameAnimPresenter fullScreenGiftPlayer;    // 全屏效果
    private GiftShowPresenter giftAnimator;
    private ImageView fullScreenGiftImage;

    /**
     * Set when the keyboard is taken as open, so that onGlobalLayout only reacts when the state
     * actually changes.
     */
    private boolean keyboardShown;
    /**
     * The activity's content root; its visible frame shows how much of the screen the keyboard
     * covers.
     */
    private View contentView;
    /**
     * Stays 0 until the keyboard is first measured, then fixes the input box's bottom margin for
     * as long as this fragment instance lives.
     */
    private int keyboardHeight = 0; //获取键盘高度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_live_real_view, container, false);
        contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        sendMsgTopView = view.findViewById(R.id.send_msg_top_view);
        sendMsgTopView.setOnClickListener(this);
        liveOptionBox = view.findViewById(R.id.live_option_box);
        bottomView = view.findViewById(R.id.live_bottom);
        fullScreenGiftImage = (ImageView) view.findViewById(R.id.iv_full_screen_gift);
        seniorGiftTip = (LinearLayout) view.findViewById(R.id.ll_senior_gift_tip);
        fullScreenGiftPlayer = new FrameAnimPresenter(fullScreenGiftImage);

        view.findViewById(R.id.live_barage).setOnClickListener(this);
        view.findViewById(R.id.live_more).setOnClickListener(this);
        sendMsgBox = view.findViewById(R.id.send_msg_box);
        inputEditText = ((EditText) view.findViewById(R.id.edit_text));
        inputEditText.setOnKeyListener(this);
        // Input length is capped by MaxLengthInputFilter with a limit of 60; that filter decides
        // how characters are counted.
        InputFilter[] filters=new InputFilter[1];
        filters[0]=new MaxLengthInputFilter(getContext(), 60);
        inputEditText.setFilters(filters);
        view.findViewById(R.id.send_msg).setOnClickListener(this);
        barrageList = (BaseRecyclerView<ChatEntity, BarrageAdapter.BarrageViewHolder>) view.findViewById(R.id.live_barrage_list);

        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setScrollEnabled(true);
        barrageList.setLayoutManager(linearLayoutManager);
        BarrageAdapter barrageAdapter = new BarrageAdapter(getContext(), this);
        barrageList.setUnifyListener(barrageAdapter);
        giftAnimationLayout1 = (LinearLayout) view.findViewById(R.id.ll_gift_animation1);
        giftAnimationLayout2 = (LinearLayout) view.findViewById(R.id.ll_gift_animation2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) giftAnimationLayout2.getLayoutParams();
        // The second gift layout is pinned 435 dp above the screen bottom. For example, a 1920 px
        // screen where dp2px(435) returns 1305 gives a top margin of 615.
        params.topMargin = MyApplication.getScreenRect().height() - AppUtil.dp2px(435);
        giftAnimator = new GiftShowPresenter(giftAnimationLayout2, giftAnimationLayout1, seniorGiftTip, true, getContext());

        // Registering here and unregistering in onDestroyView ties the event subscription to the
        // view's lifetime.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adding the listener here and removing it in onPause keeps exactly one registration while
        // the fragment is visible.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * EventBus delivers on the main thread and copies the event's pause count into the activity's
     * pendingJump. It is skipped when the fragment is no longer attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNotPauseCount(ShareEvent event) {
        if(null != getChatActivity()){
            getChatActivity().pendingJump = event.onPauseCount;
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        if (giftAnimator != null) {
            // The gift animator is released before the superclass tears down the view.
            giftAnimator.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_msg_top_view:
                AppUtil.closeKeyBoard(inputEditText);
                break;
            case R.id.live_barage:
                AppUtil.showKeyBoard(inputEditText);
                break;
            case R.id.send_msg:
                sendInputMessage();
                break;
            // The menu always offers share and cancel. Turn camera is added for the host or during
            // a video chat, and report only for viewers who are not the host.
            case R.id.live_more: {
                List<PopStringItem> itemList = new ArrayList<>();
                itemList.add(new PopStringItem("share", MyApplication.getResString(R.string.share)));
                if (GroupLiveInfo.is_host || GroupLiveInfo.onVideoChat) {
                    itemList.add(new PopStringItem("turn_camera", MyApplication.getResString(R.string.turn_camera)));
                }
                if (!GroupLiveInfo.is_host) {
                    itemList.add(new PopStringItem("report", MyApplication.getResString(R.string.report), MyApplication.getContext().getResources().getColor(R.color.v4_outstanding)));
                }
                itemList.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel)));

                BottomPopDialog dialog = new BottomPopDialog(getContext());
                dialog.setItems(itemList);
                dialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        switch (item.getId()) {
                            case "share":
                                new NewShareActivity.ShareParams(getContext(), "" + GroupLiveInfo.room_id, "group_live").share();
                                break;
                            case "turn_camera":
                                if (getChatPresenter() != null) {
                                    getChatPresenter().switchCamera();
                                }
                                break;
                            case "report":
                                LiveReportActivity.launch(getContext(), String.valueOf(GroupLiveInfo.room_id), "group_live");
                                break;
                            // Cancel matches no case and does nothing here.
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both key codes are consumed on down and up so the EditText does not handle them, but the
        // message is sent only on ACTION_UP, so one press sends once.
        if (keyCode == 84 || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                sendInputMessage();
            return true;
        }
        return false;
    }

    /**
     * Whitespace-only input is cleared without being sent. The keyboard is closed in both cases,
     * which in turn makes onGlobalLayout restore the normal controls.
     */
    private void sendInputMessage() {
        String message = inputEditText.getText().toString().trim();
        if (message.length() > 0) {
            ((GroupLiveChatActivity)getActivity()).presenter.sendGroupText(message);
            inputEditText.setText("");
        } else {
            inputEditText.setText("");
        }
        AppUtil.closeKeyBoard(inputEditText);
    }

    private GroupLiveChatActivity getChatActivity() {
        return (GroupLiveChatActivity) getActivity();
    }

    /**
     * Returns null once the fragment is detached, which is why callers such as the camera switch
     * check for null first.
     */
    private LiveRoomPresenter getChatPresenter() {
        if (getChatActivity() != null) {
            return getChatActivity().presenter;
        } else {
            return null;
        }
    }

    /**
     * Hides or shows the barrage list and bottom bar together. The parameter means hidden, so true
     * makes both GONE.
     */
    public void setLiveControlsVisible(boolean hidden) {
        barrageList.setVisibility(hidden?View.GONE:View.VISIBLE);
        bottomView.setVisibility(hidden?View.GONE:View.VISIBLE);
    }

    public void showGift(IMGiftMsg msg) {
        // 分两部分显示礼物：一块是动画，一块是连击和正在播放的全屏动画
        boolean shouldHandleMoreComplexLogic = msg != null && msg.type == 1 && EmptyCheckUtil.hasText(msg.zip_url);

        if (shouldHandleMoreComplexLogic) {
            giftAnimator.addTipGift(msg);
        }

        // The full-screen frame animation is queued only when the gift's download directory
        // already exists. Otherwise the gift falls back to the normal animation, so a missing
        // download still shows something.
        if (shouldHandleMoreComplexLogic && GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(msg.zip_url))) {
            fullScreenGiftPlayer.enqueue(msg);
        } else {
            giftAnimator.addGift(msg);
        }
    }

    public void showSystemMessage(String content, String contentUserId) {
        // System messages use type 1, a localized sender label and no identity. contentUserId
        // names the user that onMessageClicked opens.
        addMessage(null, content, contentUserId, MyApplication.getResString(R.string.group_system_message), 1);
    }

    public void addChatMessage(String identity, String content, String senderName) {
        // Chat messages use type 0 and carry the sender's identity, which onUserClicked receives.
        addMessage(identity, content, null, senderName, 0);
    }

    public void addMessage(String identity, String content, String contentUserId, String senderName, int type) {
        // A null content is silently dropped and a null sender name becomes an empty string, so
        // the list never holds a message without text.
        if (content != null) {
            ChatEntity msg = new ChatEntity();
            msg.setType(type);
            msg.setSenderName(senderName == null ? "" : senderName);
            msg.setContent(content);
            msg.contentUserId = contentUserId;
            msg.identity = identity;
            barrageList.getItemAdapter().addItem(msg);
            trimBarrageList();
        }
    }

    private void trimBarrageList() {
        // Trims in batches: once the list passes 200 items, the first 100 are dropped. For
        // example, 201 items leave indices 100 to 200, which is 101 items.
        if (barrageList.getData().size() > 200) { // 最多保留200个元素
            barrageList.getItemAdapter().setItems(barrageList.getData().subList(100, barrageList.getData().size())); // 移除前100个元素
        }
        if (barrageList.getData().size() > 1) {
            // It scrolls to size, one past the last index, to reach the bottom. It is skipped when
            // the list has one item or none.
            barrageList.scrollToPosition(barrageList.getData().size());
        }
    }

    @Override
    public void onUserClicked(String identity) {
        LiveUserInfoDialog dialog = new LiveUserInfoDialog(getContext());
        dialog.setUserId(identity);
        // Profile actions go to the activity's avFragment, so the host activity must have that
        // field set.
        dialog.setListener(getChatActivity().avFragment);
        dialog.show();
        trimBarrageList();
    }

    @Override
    public void onMessageClicked(ChatEntity msg) {
        // Unlike onUserClicked, this opens the user referenced in the message content
        // (contentUserId), not the sender.
        LiveUserInfoDialog dialog = new LiveUserInfoDialog(getContext());
        dialog.setUserId(msg.contentUserId);
        dialog.setListener(getChatActivity().avFragment);
        dialog.show();
        trimBarrageList();
    }

    @Override
    public void onBarrageTouched() {
    }

    @Override
    public void onGlobalLayout() {
        // The keyboard height is the screen height minus the visible frame height. For example, a
        // 1920 px screen with a visible frame from 0 to 1100 gives 820, which counts as open.
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int displayH = r.bottom - r.top;
        int keyHeight = MyApplication.getScreenRect().height() - displayH; //键盘弹出后设置margin
        // The 300 px threshold is checked against the current state, so only a transition from
        // open to closed, or closed to open, changes any views.
        if (keyboardShown) {
            // On close, the input box and the tap-to-dismiss overlay hide and the options bar and
            // message list return.
            if (keyHeight < 300) {
                keyboardShown = false;
                sendMsgBox.setVisibility(View.GONE);
                sendMsgTopView.setVisibility(View.GONE);
                liveOptionBox.setVisibility(View.VISIBLE);
                barrageList.setVisibility(View.VISIBLE);
                if (getChatActivity() != null)
                    getChatActivity().setMemberLayoutVisible(false);
                trimBarrageList();
            }
        } else if (keyHeight > 300) {
            keyboardShown = true;
            sendMsgBox.setVisibility(View.VISIBLE);
            sendMsgTopView.setVisibility(View.VISIBLE);
            liveOptionBox.setVisibility(View.GONE);
            barrageList.setVisibility(View.GONE);
            // set keyboard margin
            if (keyboardHeight == 0) {
                keyboardHeight = MyApplication.getScreenRect().height() - r.bottom;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sendMsgBox.getLayoutParams();
                params.bottomMargin = keyboardHeight;
                sendMsgBox.requestLayout();
            }
            // While typing, the activity shows its member layout, and the close branch hides it
            // again.
            if (getChatActivity() != null)
                getChatActivity().setMemberLayoutVisible(true);
            trimBarrageList();
        }
    }

}
