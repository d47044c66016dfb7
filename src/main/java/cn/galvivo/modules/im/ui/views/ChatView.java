/*
 * A chat screen view that shows a one-to-one ("C2C") or group conversation in a RecyclerView and
 * sends text, voice, image, face, forwarded and custom messages through a ChatPresenter. The
 * constructor used decides setup. The peer constructor first fetches the peer's profile and builds
 * the view only in that callback, while the room constructors build it at once. initView then
 * creates the adapter and presenter for the chat type, and initListeners wires paging, touch and
 * per-message actions. History batches arrive through onMessagesLoaded and are prepended, live
 * messages arrive through onNewMessage and are appended, and both write the messageList the
 * adapter reads. The host activity must forward onActivityResult, onPause and onDestroy; onDestroy
 * stops the presenter and unregisters from EventBus.
 */
package cn.galvivo.modules.im.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.DialogListItem;
import cn.galvivo.modules.av.presenter.GroupLiveEnterPresenter;
import cn.galvivo.modules.im.listener.ChatInputListener;
import cn.galvivo.modules.im.presenter.ChatManager;
import cn.galvivo.modules.im.presenter.ChatPresenter;
import cn.galvivo.modules.im.presenter.ConversationObservable;
import cn.galvivo.modules.im.model.bean.CheckMessageInfo;
import cn.galvivo.modules.im.model.bean.CustomMessage;
import cn.galvivo.modules.im.model.bean.Face;
import cn.galvivo.modules.im.model.bean.FollowEvent;
import cn.galvivo.modules.im.model.bean.ImageMessage;
import cn.galvivo.modules.im.model.bean.Message;
import cn.galvivo.modules.im.model.bean.PassWordInputEvent;
import cn.galvivo.modules.im.model.bean.RedBagPushListener;
import cn.galvivo.modules.im.model.bean.RefreshPassWordBagEvent;
import cn.galvivo.modules.im.model.bean.RefreshRedBagEvent;
import cn.galvivo.modules.im.model.bean.TextMessage;
import cn.galvivo.modules.im.model.bean.VoiceMessage;
import cn.galvivo.modules.im.ui.activity.ImagePreviewActivity;
import cn.galvivo.modules.im.ui.activity.MaterialMessageSelectActivity;
import cn.galvivo.modules.im.ui.activity.SendRedBagActivity;
import cn.galvivo.modules.im.ui.activity.VideoMessageSelectActivity;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.modules.im.util.AudioPlayer;
import cn.galvivo.modules.im.util.FileUtil;
import cn.galvivo.modules.im.util.MessageConverter;
import cn.galvivo.modules.im.util.VoiceRecorder;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.ContactActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.activity.slide.ChatAlbumListActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.ReportVideoDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.UriUtils;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMElem;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMImageElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatView extends RelativeLayout implements ChatInputListener {
    private Activity activity;
    private View rootView;
    /**
     * The same list instance is handed to every MessageAdapter built here, so code edits this list
     * directly and then notifies the adapter.
     */
    private List<Message> messageList = new ArrayList<>();
    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    private ChatInput chatInput;
    /**
     * Stays null until a conversation is set up: in initView for C2C or for a flagged group, or
     * after loadRoomInfo gets a room id. Callers check it for null before use.
     */
    private ChatPresenter messageSender;
    private VoiceRecorder voiceRecorder = new VoiceRecorder();
    private VoiceSendingView voiceSendingView;
    /**
     * imageUri and imagePath are set by openCamera and read when request code 100 returns;
     * imagePath is what gets previewed.
     */
    private Uri imageUri;
    private String imagePath;
    private Handler handler;
    /**
     * Despite its name, this flag also gates every normal C2C send in sendMessage, not only typing
     * notices.
     */
    private boolean canSendTyping = false;
    private String peerId;
    private String faceUrl;
    /**
     * Stays true until 400 ms after the first history batch is shown; while true, scrolling does
     * not request older pages.
     */
    private boolean isFirstLoad = true;
    /**
     * Every raw message seen in history batches, kept for duplicate checks. Each entry is inserted
     * at the front, so index 0 is the last one recorded, which becomes the paging anchor.
     */
    private List<TIMMessage> receivedMessages = new ArrayList<>();
    private ResultCallback typingListener;
    /**
     * Anchor passed to loadMessages when the user scrolls near the top, so the next page is
     * requested from it.
     */
    private TIMMessage lastMessage;
    /**
     * Server text explaining why a C2C send is blocked; when non-empty, sendMessage shows it
     * instead of sending.
     */
    private String showMsg;
    private boolean showFollowAlert;
    /**
     * Defaults to "C2C", which the peer constructor relies on because it never sets a type.
     */
    private String chatType = "C2C";
    private InitListener initListener;
    private BlankView blankView;
    /**
     * Set only by the four-argument constructor; without it initView does not open a group
     * conversation and loadRoomInfo must do it.
     */
    private boolean isGroupFlag;
    /**
     * Id given to the three-argument constructor; loadRoomInfo sends it to the server to learn the
     * real room id.
     */
    private String groupId;
    private ShowListener showListener;
    /**
     * Id given to the four-argument constructor. enterLiveRoom and sendRedBag also take the text
     * after its last "_" from it. The local roomId inside loadRoomInfo is a different variable.
     */
    private String roomId;
    /**
     * A copy of the long-pressed message, made before the contact picker opens and sent when
     * request code 4015 returns.
     */
    private TIMMessage forwardMessage;
    private boolean isGroupLive;
    private int memberCount;
    public LinearLayout passwordLayout;
    public TextView passwordText;

    /**
     * Adapter positions last seen by the scroll listener; the red bag refresh handler limits its
     * work to this range.
     */
    private int firstVisiblePos,lastVisiblePos;

    /**
     * C2C constructor. Nothing is inflated until the profile callback succeeds. With an empty or
     * null peerId no view is built, handler stays null and scrollToBottom returns early.
     */
    public ChatView(Activity activity, String peerId) {
        super(activity);
        this.activity = activity;
        this.peerId = peerId;
        if(EmptyCheckUtil.hasText(peerId)) {
            loadUserProfile(activity, peerId);
        }
    }

    /**
     * Group constructor. isGroupFlag stays false, so initView inflates the layout but creates no
     * adapter or presenter; loadRoomInfo must be called to open the room.
     */
    public ChatView(Activity activity, String roomId, String chatType) {
        super(activity);
        this.activity = activity;
        this.groupId = roomId;
        this.chatType = chatType;
        initView(activity);
    }

    /**
     * With type "Group", isGroup true and a non-empty id, the group conversation is opened at once
     * in initView.
     */
    public ChatView(Activity activity, String conversationId, String type, boolean isGroup) {
        super(activity);
        this.activity = activity;
        this.roomId = conversationId;
        this.chatType =type;
        this.isGroupFlag = isGroup;
        initView(activity);
    }

    /**
     * Passed on to SendRedBagActivity by sendRedBag.
     */
    public void setMemberCount(int memberCount){
        this.memberCount = memberCount;
    }

    /**
     * Ids without "tapi_" are parsed with Integer.parseInt and mapped through
     * ChatOpener.integerToString, so such a peerId must be a decimal int or parseInt throws
     * NumberFormatException. initView uses the same mapping.
     */
    private void loadUserProfile(Activity activity, String peerId) {
        List<String> users = new ArrayList<String>();
        if (!users.contains(peerId)) {
            users.add(peerId.contains("tapi_")?peerId: ChatOpener.integerToString(Integer.parseInt(peerId)));
        }
        // On error, the user sees a toast and initListener.onInit runs, but no view is built. On
        // success, the nickname goes to typingListener as a String result, the same listener that
        // later receives true for typing, and then the view is built.
        TIMFriendshipManager.getInstance().getUsersProfile(users, new TIMValueCallBack<List<TIMUserProfile>>() {//获取好友信息
            @Override
            public void onError(int i, String s) {
                ToastUtil.showToast(activity, activity.getString(R.string.load_user_fail));
                if (initListener != null) {
                    initListener.onInit();
                }
            }

            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                // faceUrl must be set before initView runs, because the C2C adapter receives it at
                // construction.
                faceUrl = timUserProfiles.get(0).getFaceUrl();
                String nickName = timUserProfiles.get(0).getNickName();
                if (typingListener != null && EmptyCheckUtil.hasText(nickName)) {
                    typingListener.onResult(nickName);
                }
                initView(activity);
            }
        });
    }

    /**
     * Has no effect and stores nothing until chatInput exists. sendRedBag needs isGroupLive to be
     * true.
     */
    public void setIsGroupLive(boolean isGroupLive) {
        if (chatInput != null) {
            chatInput.setIsGroup(isGroupLive);
            this.isGroupLive = isGroupLive;
        }
    }

    public interface InitListener {
        void onInit();
    }

    public void onResume() {

    }

    public interface ShowListener {
        void onShow(boolean blank);
    }

    private void initView(Activity activity) {
        // Inflates chat_view into this layout itself, because attachToRoot is true.
        rootView = LayoutInflater.from(activity).inflate(R.layout.chat_view, this, true);
        // scrollToBottom checks this handler for null to tell whether the view has been built yet.
        handler = new Handler();
        blankView = (BlankView) rootView.findViewById(R.id.blank_view);
        chatInput = (ChatInput) rootView.findViewById(R.id.input_panel);
        chatInput.setChatView(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        MyLinearLayoutManager manager = new MyLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        if ("C2C".equals(chatType)) {
            blankView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            chatInput.setVisibility(VISIBLE);
            // Uses the same "tapi_" or integer id mapping as loadUserProfile to pick the C2C
            // conversation.
            TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, peerId.contains("tapi_") ? peerId : ChatOpener.integerToString(Integer.parseInt(peerId)));
            messageAdapter = new MessageAdapter(activity, R.layout.item_message, messageList, faceUrl, peerId);
            messageSender = new ChatPresenter(this, conversation);
            initListeners(rootView);
        } else if ("Group".equals(chatType)) {
            // Without the flag or a room id, the group branch leaves adapter and presenter null
            // until loadRoomInfo succeeds.
            if (isGroupFlag && EmptyCheckUtil.hasText(roomId)) {
                TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, roomId);
                messageAdapter = new MessageAdapter(activity, R.layout.item_message, messageList);
                messageSender = new ChatPresenter(this, conversation);
                blankView.setVisibility(GONE);
                recyclerView.setVisibility(VISIBLE);
                chatInput.setVisibility(VISIBLE);
                initListeners(rootView);
            }
        }
        // Password banner: tapping it hides it and copies its text into the input box; it stays
        // hidden until a PassWordInputEvent arrives.
        passwordLayout = (LinearLayout) findViewById(R.id.ll_password);
        passwordText = (TextView) findViewById(R.id.tv_password);
        passwordLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordLayout.setVisibility(View.GONE);
                chatInput.setText(passwordText.getText().toString());
            }
        });
        passwordLayout.setVisibility(View.GONE);
        // Registers for the three @Subscribe handlers below; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs each time a conversation is set up, including after every successful loadRoomInfo.
     */
    private void initListeners(View rootView) {
        // Does nothing for group chats; for C2C it refreshes the send gate.
        loadCheckInfo();
        // swapAdapter with true also recycles the views of any previous adapter.
        recyclerView.swapAdapter(messageAdapter,true);
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch down on the list collapses the input panel. Returning false leaves the
                // event to the RecyclerView, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    chatInput.setInputMode(ChatInput.InputMode.NONE);
                }
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int firstVisible;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Requests an older page whenever the scroll state changes while the first fully
                // visible item is below 10. For example, a top item at position 5 passes, and so
                // does -1 when no item is fully visible. The null anchor with an empty list
                // requests from the newest message.
                if (!isFirstLoad && firstVisible < 10) {
                    messageSender.loadMessages(messageList.size() > 0 ? lastMessage : null);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Cached so that onScrollStateChanged, which has no position of its own, can test
                // it.
                firstVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                firstVisiblePos = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisiblePos = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        voiceSendingView = (VoiceSendingView) rootView.findViewById(R.id.voice_sending);
        if (messageSender != null) {
            messageSender.start();
        }
        messageAdapter.setOnMessageActionListener(new MessageAdapter.OnMessageActionListener() {
            @Override
            public void onResendClick(final Message message) {
                List<DialogListItem> dataList = new ArrayList<>();

                final DialogListItem deleteItem = new DialogListItem("delete", activity.getString(R.string.delete));
                final DialogListItem resendItem = new DialogListItem("resend", activity.getString(R.string.chat_resend));
                dataList.add(deleteItem);
                dataList.add(resendItem);

                ReportVideoDialog chatSettingsDialog = new ReportVideoDialog(activity, dataList);
                chatSettingsDialog.setListener(new ReportVideoDialog.ReportItemListener() {
                    @Override
                    public void onClick(String id, int subItemId) {
                        if (id.equals("delete")) {
                            // message.remove() deletes the stored message; the list entry is also
                            // removed so the adapter stops showing it.
                            message.remove();
                            messageList.remove(message);
                            messageAdapter.notifyDataSetChanged();
                        } else if (id.equals("resend")) {
                            // The failed entry is dropped and its TIMMessage goes back through
                            // sendMessage, so the C2C send gate applies to resends too.
                            messageList.remove(message);
                            sendMessage(message.getMessage());
                        }
                    }
                });
                AppUtil.safeShow(chatSettingsDialog);
            }

            @Override
            public void onMessageLongClick(View view, final Message message) {
                final PopupWindow popWindow = new PopupWindow(activity);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View partyInfoView = inflater.inflate(R.layout.chat_item_popup_window, null);

                TextView transmitTv = (TextView) partyInfoView.findViewById(R.id.forward);
                TextView deleteTv = (TextView) partyInfoView.findViewById(R.id.delete);
                TextView copyTv = (TextView) partyInfoView.findViewById(R.id.copy);
                // Forwarding is hidden for voice messages and red bag custom messages; copying is
                // offered only for text messages.
                if (message instanceof VoiceMessage || (message instanceof CustomMessage && ((CustomMessage) message).redBag != null)) {
                    transmitTv.setVisibility(View.GONE);
                } else {
                    transmitTv.setVisibility(View.VISIBLE);
                }
                if (message instanceof TextMessage) {
                    copyTv.setVisibility(View.VISIBLE);
                } else {
                    copyTv.setVisibility(View.GONE);
                }
                transmitTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ContactActivity.class);
                        intent.putExtra("byUserId", ServerApi.getCurrentUserId());
                        intent.putExtra("topTitle", activity.getString(R.string.select_friend));
                        intent.putExtra("forward", true);
                        // A copy is kept in forwardMessage because the target is chosen in
                        // ContactActivity, and onActivityResult sends it when request code 4015
                        // returns.
                        forwardMessage = new TIMMessage();
                        forwardMessage.copyFrom(message.getMessage());
                        activity.startActivityForResult(intent, 4015);
                        popWindow.dismiss();
                    }
                });

                deleteTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        message.remove();
                        messageList.remove(message);
                        messageAdapter.notifyDataSetChanged();
                        popWindow.dismiss();
                    }
                });
                copyTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager myClipboard;
                        myClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        List<TIMElem> timElemList = new ArrayList<>();
                        // Collects every element of the message so FileUtil.getElementsText can
                        // join their text for the clipboard.
                        for (int i = 0; i < message.getMessage().getElementCount(); i++) {
                            timElemList.add(message.getMessage().getElement(i));
                        }
                        myClipboard.setPrimaryClip(ClipData.newPlainText("message", FileUtil.getElementsText(timElemList)));
                        popWindow.dismiss();
                    }
                });
                popWindow.setContentView(partyInfoView);
                popWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                popWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popWindow.setOutsideTouchable(true);
                popWindow.setFocusable(true);
                popWindow.update();
                popWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                // getHeight returns the value given to setHeight, WRAP_CONTENT (-2), not a
                // measured size. So a 120 px anchor gives a y offset of -(120 - 2) = -118, drawing
                // the popup near the anchor's top edge.
                popWindow.showAsDropDown(view, 0, -(view.getHeight() + popWindow.getHeight()));
            }
        });
    }

    public void loadRoomInfo() {
        // A one-to-one chat has no room: it asks the send check again, as after following the peer.
        loadCheckInfo();
        if ("Group".equals(chatType)) {
            if (EmptyCheckUtil.hasText(groupId)) {
                // Fetches room info off the main thread while a progress dialog is shown;
                // onPostExecute runs back on the main thread.
                new AsyncTask<String, Void, Map<String, String>>() {
                    Dialog dialog;

                    @Override
                    protected Map<String, String> doInBackground(String... params) {
                        return ServerApi.getPostRoomInfo(groupId);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        dialog = AppUtil.showProgressDialog(activity, activity.getString(R.string.init_chat_room));
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> roomInfo) {
                        AppUtil.safeDismiss(dialog);
                        String roomId = roomInfo.get("room_id");
                        String errorMsg = roomInfo.get("error_msg");
                        // A server error hides the list and input and shows the message in the
                        // blank view.
                        if (EmptyCheckUtil.hasText(errorMsg)) {
                            blankView.setVisibility(VISIBLE);
                            recyclerView.setVisibility(INVISIBLE);
                            messageList.clear();
                            blankView.setInfo(errorMsg);
                            chatInput.setVisibility(GONE);
                        } else if (EmptyCheckUtil.hasText(roomId)) {
                            TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, roomId);
                            messageAdapter = new MessageAdapter(activity, R.layout.item_message, messageList);
                            if(showListener!=null){
                                // The listener receives true when the conversation has no last
                                // message, so the host can show an empty state.
                                showListener.onShow(EmptyCheckUtil.isEmptyCollection(conversation.getLastMsgs(1)));
                            }
                            messageSender = new ChatPresenter(ChatView.this, conversation);
                            blankView.setVisibility(GONE);
                            recyclerView.setVisibility(VISIBLE);
                            chatInput.setVisibility(VISIBLE);
                            // Wires the new adapter and presenter the same way initView does for a
                            // flagged group.
                            initListeners(rootView);
                        }
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onNewMessage(final TIMMessage tim) {
        // A null message is used only to redraw the current list.
        if (tim == null) {
            messageAdapter.notifyDataSetChanged();
            return;
        }
        // Messages the converter cannot map come back null and are ignored.
        Message message = MessageConverter.convert(tim);
        if(message == null) {
            return;
        }
        if (message instanceof CustomMessage) {
            CustomMessage customMessage = (CustomMessage) message;
            CustomMessage.Type type = customMessage.getType();
            switch (type) {
                // A typing notice is never listed. In C2C it reports true to typingListener so the
                // host can show a typing hint.
                case TYPING:
                    if (chatType.equals("C2C")) {
                        if (typingListener != null) {
                            typingListener.onResult(true);
                        }
                    }
                    break;
                case COLORV:
                    // A red bag tip shows a push for this conversation's peer and is not listed.
                    if(customMessage.redBagTipPush != null){
                        new RedBagPushListener(customMessage.redBagTipPush.code, message.getMessage().getConversation()
                                .getPeer(), "open").showPush();
                        return;
                    }
                    // The previous last message, or null for an empty list, is passed to
                    // setHasTime, as for ordinary messages below.
                    if (messageList.size() == 0) {
                        message.setHasTime(null);
                    } else {
                        message.setHasTime(messageList.get(messageList.size() - 1).getMessage());
                    }
                    messageList.add(message);
                    messageAdapter.notifyDataSetChanged();
                    scrollToBottom();
                    break;
                // Custom messages of any other type are dropped without being listed.
                default:
                    break;
            }
        } else {
            if (messageList.size() == 0) {
                message.setHasTime(null);
            } else {
                message.setHasTime(messageList.get(messageList.size() - 1).getMessage());
            }
            messageList.add(message);
            messageAdapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    @Override
    public void onMessagesLoaded(List<TIMMessage> tims) {
        if (EmptyCheckUtil.isEmptyCollection(tims)) {
            return;
        }

        int addedCount = 0;
        for (int i = 0; i < tims.size(); i++) {
            // Duplicates are checked against every raw message seen before. A message is recorded
            // even when it is skipped below, so deleted, typing and invalid entries are also never
            // examined twice.
            if (!receivedMessages.contains(tims.get(i))) {
                receivedMessages.add(0, tims.get(i));
            } else {
                continue;
            }
            Message message = MessageConverter.convert(tims.get(i));
            if (message != null) {
                if(tims.get(i).status() == TIMMessageStatus.HasDeleted) {
                    continue;
                }
                if (message instanceof CustomMessage) {
                    if (((CustomMessage) message).getType() == CustomMessage.Type.TYPING || ((CustomMessage) message).getType() == CustomMessage.Type.INVALID) {
                        continue;
                    }
                }
                addedCount++;
                // setHasTime gets the next, older message in the batch, even one that is skipped.
                // The batch's oldest gets null. For a batch [m3, m2, m1], the list becomes m1, m2,
                // m3, with m3 given m2 and m1 given null.
                if (i != tims.size() - 1) {
                    message.setHasTime(tims.get(i + 1));
                    messageList.add(0, message);
                } else {
                    message.setHasTime(null);
                    messageList.add(0, message);
                }
            }
        }
        if (isFirstLoad) {
            messageAdapter.notifyDataSetChanged();
            // On the first batch the list is fully redrawn. After 400 ms it jumps to the newest
            // item and only then clears isFirstLoad, so paging cannot start before that jump.
            recyclerView.scrollToPosition(addedCount);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.scrollToPosition(messageAdapter.getItemCount()-1);
                    } catch (Exception e) {
                        System.out.println("------------------------RecyclerViewInvalid target position");
                        e.printStackTrace();
                    }
                    isFirstLoad = false;
                }
            }, 400);
        } else {
            if (addedCount != 0) {
                // Later pages are inserted as a range at the top, so the adapter keeps the rows
                // already on screen.
                messageAdapter.notifyItemRangeInserted(0, addedCount);
            }
        }
        if (EmptyCheckUtil.hasCollectionItems(receivedMessages)) {
            // The last new message of this batch, the oldest one, becomes the anchor; for [m3, m2,
            // m1] that is m1. A batch made only of duplicates leaves the anchor unchanged.
            lastMessage = receivedMessages.get(0);
        }
    }

    @Override
    public void clearMessages() {
        messageList.clear();
    }

    @Override
    public void onSendFailed(int code, String desc, TIMMessage timMessage) {
        // Looks up the failed message by unique id and checks every entry. Only code 80001 sets a
        // description, taken from chat_content_bad; other codes change nothing here.
        long msgId = timMessage.getMsgUniqueId();
        for (Message msg : messageList) {
            if (msg.getMessage().getMsgUniqueId() == msgId) {
                if (code == 80001) {
                    msg.setDesc(activity.getString(R.string.chat_content_bad));
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void openAlbum() {
        Intent intent = new Intent(activity, ChatAlbumListActivity.class);
        activity.startActivityForResult(intent, 200);
    }

    @Override
    public void openCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // If no file can be created, imageUri and imagePath keep their earlier values. The
            // capture result, request code 100, leads to a preview, which returns as 400 and is
            // sent.
            File fileUri = FileUtil.createFile(FileUtil.FileType.IMG);
            if (fileUri != null) {
                imageUri = UriUtils.file2Uri(fileUri);
                imagePath = fileUri.getPath();
            }
            System.out.println("-------------fileUri------------------" + imageUri);
            captureIntent = IntentUtils.getCaptureIntent(imageUri);
            activity.startActivityForResult(captureIntent, 100);
        }
    }

    @Override
    public void sendText() {
        // The input is cleared even when sendMessage refuses to send.
        sendMessage(new TextMessage(chatInput.getText()).getMessage());
        chatInput.setText("");
    }

    @Override
    public void startVoiceRecord() {
        voiceSendingView.setVisibility(VISIBLE);
        voiceSendingView.startVoiceAnimation();
        voiceRecorder.startRecording();
    }

    @Override
    public void onVoiceStopped(boolean canceled) {
        voiceSendingView.stopVoiceAnimation();
        voiceSendingView.setVisibility(GONE);
        voiceRecorder.stopRecording();
        if (!canceled) {
            if (voiceRecorder.getDuration() < 1) {
                ToastUtil.showToast(activity, MyApplication.getAppString(R.string.chat_audio_too_short));
            } else {
                sendMessage(new VoiceMessage(voiceRecorder.getDuration(), voiceRecorder.getPath()).getMessage());
            }
        }
    }

    @Override
    public void onVoiceStateChanged(boolean cancelWillBeOn) {
        // voiceSendingView is found only in initListeners, so it can still be null here.
        if(voiceSendingView != null) {
            voiceSendingView.updateTip(cancelWillBeOn);
        }
    }

    @Override
    public void sendTyping() {
        // Only C2C chats send typing notices, and only while the send gate is open. They go as
        // online messages through the presenter.
        if (messageSender != null && !chatType.equals("Group")) {
            if (canSendTyping) {
                Message msg = new CustomMessage(CustomMessage.Type.TYPING, "", "");
                messageSender.sendOnlineMessage(msg.getMessage());
            }
        }
    }

    @Override
    public void openVideoSelect() {
        Intent intent = new Intent(activity, VideoMessageSelectActivity.class);
        activity.startActivityForResult(intent, 4003);
    }

    @Override
    public void openMaterialSelect() {
        // Handled like the video picker, under request code 4004.
        Intent intent = new Intent(activity, MaterialMessageSelectActivity.class);
        activity.startActivityForResult(intent, 4004);
    }

    @Override
    public void enterLiveRoom() {
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(activity, MyApplication.getAppString(R.string.no_net));
            return;
        }
        if (EmptyCheckUtil.hasText(roomId)) {
            // Takes the text after the last "_". For "abc_123", lastIndexOf gives 3, so id is 4
            // and the text is "123". An id ending in "_" gives null, and an id without "_" gives
            // the whole string.
            int id = roomId.lastIndexOf("_") + 1;
            String svText = id < roomId.length() ? roomId.substring(id) : null;
            new GroupLiveEnterPresenter(activity).startPublish(svText, false);
        }
    }

    @Override
    public void sendRedBag() {
        // Logged-out users are sent to login instead. A red bag needs a room id, group-live mode
        // and a non-empty suffix after the last "_".
        if (ServerApi.isLoggedIn()) {
            if (EmptyCheckUtil.hasText(roomId) && isGroupLive) {
                int id = roomId.lastIndexOf("_") + 1;
                if (id < roomId.length()) {
                    String svText = roomId.substring(id);
                    SendRedBagActivity.start(activity, svText, memberCount, true, false);
                    StatUtils.recordEvent(10060);
                }
            }
        } else {
            RegisterAndLoginActivity.start10(activity, true, false);
        }
    }

    @Override
    public void sendFace(Face face) {
        // A null face sends nothing.
        if (face != null) {
            sendMessage(new CustomMessage(face).getMessage());
        }
    }

    /**
     * The host activity must call this from its own onActivityResult; the request codes match the
     * ones launched in this class.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && imageUri != null) {
                showImagePreview(imagePath);
            }
        } else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    sendImageFromIntent(data);
                }
            }
        } else if (requestCode == 400) {
            if (resultCode == Activity.RESULT_OK) {
                sendImageFromIntent(data);
            }
        } else if (requestCode == 4003) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns its object id as a String in the "data" extra; the custom
                // message carries that id.
                String objectId = (String) data.getSerializableExtra("data");
                Message customMessage = new CustomMessage(CustomMessage.Type.COLORV, objectId, "视频");
                System.out.println("------------------------------------" + objectId);
                sendMessage(customMessage.getMessage());
            }
        } else if (requestCode == 4004) {
            if (resultCode == Activity.RESULT_OK) {
                String objectId = (String) data.getSerializableExtra("data");
                Message customMessage = new CustomMessage(CustomMessage.Type.COLORV, objectId, "素材");
                System.out.println("------------------------------------" + objectId);
                sendMessage(customMessage.getMessage());
            }
        } else if (requestCode == 4015) {
            if (resultCode == Activity.RESULT_OK) {
                String identifier = data.getStringExtra("identify");
                if (EmptyCheckUtil.hasText(identifier) && forwardMessage != null) {
                    // The contact id is compared with peerId without its "tapi_" prefix. For
                    // peerId "tapi_42" and contact "42", the message is sent in this chat through
                    // the presenter.
                    if (peerId != null && identifier.equals(peerId.replace("tapi_", ""))) {
                        messageSender.sendMessage(forwardMessage);
                    } else {
                        // Other targets use the same id mapping as loadUserProfile. onNewMessage
                        // fires right away, without waiting for the send callback.
                        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, !identifier.contains("tapi_")? ChatOpener.integerToString(Integer.parseInt(identifier)):identifier);
                        conversation.sendMessage(forwardMessage, new TIMValueCallBack<TIMMessage>() {
                            @Override
                            public void onError(int i, String s) {
                                ToastUtil.showToast(activity, activity.getString(R.string.forward_fail));
                            }

                            @Override
                            public void onSuccess(TIMMessage timMessage) {
                                ToastUtil.showToast(activity, activity.getString(R.string.forward_success));
                            }
                        });
                        // Other listeners are told about the forwarded message right away, so the
                        // conversation list can update.
                        ConversationObservable.getInstance().onNewMessage(forwardMessage);
                    }
                } else {
                    ToastUtil.showToast(activity, activity.getString(R.string.forward_fail));
                }
            }
        }
    }

    private void sendImageFromIntent(Intent data) {
        boolean isOriginalSize = data.getBooleanExtra("isOri", false);
        String path = data.getStringExtra("path");
        File file = new File(path);
        // Files over 10 * 1024 * 1024 = 10485760 bytes are refused with a dialog, and a missing
        // file shows a toast.
        if(file.exists()) {
            if(file.length() > 10 * 1024 * 1024) { // 10M
                showTooLargeDialog();
            } else {
                // GIFs are sent as a bare TIMImageElem with the file's own path. If addElement
                // returns non-zero, nothing is sent. Other images go through ImageMessage with the
                // "isOri" original-size flag.
                if (path.endsWith(".gif")) {
                    TIMMessage timMessage = new TIMMessage();
                    TIMImageElem imageElem = new TIMImageElem();
                    imageElem.setPath(path);
                    if (timMessage.addElement(imageElem) != 0) {
                        return;
                    }
                    sendMessage(timMessage);
                } else {
                    sendMessage(new ImageMessage(path, isOriginalSize).getMessage());
                }
            }
        } else {
            ToastUtil.showToast(activity, MyApplication.getAppString(R.string.chat_file_not_exist));
        }
    }

    private void showTooLargeDialog() {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog3);

        TextView titleTv = (TextView) dialog.findViewById(R.id.title);
        titleTv.setText(MyApplication.getAppString(R.string.hint));

        TextView contentTv = (TextView) dialog.findViewById(R.id.content);
        contentTv.setText(MyApplication.getAppString(R.string.chat_file_too_large));

        final TextView btn = (TextView) dialog.findViewById(R.id.btn);
        btn.setText(MyApplication.getAppString(R.string.i_see));
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AppUtil.safeShow(dialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshRedBagStatus(RefreshRedBagEvent event){
        // The range ends are inclusive, while subList's end is exclusive, so the end is raised by
        // one when possible. Visible 3 to 7 in a list of 20 gives subList(3, 8). Only red bag
        // messages whose custom int is above 0 are redrawn.
        if(lastVisiblePos  >= firstVisiblePos) {
            if(lastVisiblePos < messageList.size()) {
                lastVisiblePos++;
            }
            List<Message> messages = messageList.subList(firstVisiblePos, lastVisiblePos);
            for(Message message:messages){
                if((message instanceof CustomMessage) && ((CustomMessage) message).redBag != null
                        && (message.getMessage() != null && message.getMessage().getCustomInt() > 0)){
                    recyclerView.getAdapter().notifyItemChanged(messageList.indexOf(message));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshRedBagStatus(RefreshPassWordBagEvent event){
        // Events need a code and a positive action. The first red bag with that code stores the
        // action as its custom int, which the handler above tests, and is redrawn.
        if(event.code == null || event.action <= 0) return;
        if(EmptyCheckUtil.hasCollectionItems(messageList)) {
            for(Message message:messageList){
                if((message instanceof CustomMessage) && ((CustomMessage) message).redBag != null
                        && (message.getMessage() != null && event.code.equals(((CustomMessage) message).redBag.code))){
                    message.getMessage().setCustomInt(event.action);
                    recyclerView.getAdapter().notifyItemChanged(messageList.indexOf(message));
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshRedBagStatus(PassWordInputEvent event){
        // Shows the banner only when it is hidden, so a second password event while it is shown is
        // ignored.
        if(passwordLayout != null && passwordLayout.getVisibility() == View.GONE) {
            passwordLayout.setVisibility(View.VISIBLE);
            passwordText.setText(event.password);
        }
    }

    private void showImagePreview(String path) {
        System.out.println("-------------showImagePreview------------------" + path);
        // A null path, meaning the camera file was never created, shows nothing. The preview
        // answers with request code 400.
        if (path == null) {
            return;
        }
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, 400);
    }

    public void onPause() {
        // Marks the conversation read through the presenter and stops any voice playback.
        if (messageSender != null) {
            messageSender.markRead();
        }
        AudioPlayer.getInstance().stop();
    }

    public void onDestroy() {
        // Calls ChatManager.onRefresh and stops the presenter before this view leaves EventBus.
        ChatManager.getInstance().onRefresh();
        if (messageSender != null) {
            messageSender.stop();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only for C2C. canSendTyping gates both typing notices and every normal send in sendMessage.
     * It starts false and stays false on failure or a null body, so C2C sends stay blocked until a
     * response arrives without show_msg. A failed request leaves the no-network notice as show_msg.
     */
    public void loadCheckInfo() {
        if ("C2C".equals(chatType)) {
            // The check sends the raw peerId, not the mapped id used for the IM conversation.
            RetrofitManager.getInstance().getApi().checkMessage(peerId).enqueue(new Callback<CheckMessageInfo>() {
                @Override
                public void onResponse(Call<CheckMessageInfo> call, Response<CheckMessageInfo> response) {
                    if (response.body() != null) {
                        CheckMessageInfo checkInfo = response.body();
                        // showFollowAlert is read by sendFollowEvent when a send is blocked.
                        showFollowAlert = checkInfo.show_follow_alert;
                        showMsg = checkInfo.show_msg;
                        if (showMsg != null && showMsg.length() > 0) {
                            canSendTyping = false;
                        } else {
                            canSendTyping = true;
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckMessageInfo> call, Throwable t) {
                    // canSendTyping is not touched here, so a gate opened by an earlier response
                    // stays open.
                    showMsg = MyApplication.getAppString(R.string.no_net);
                }
            });
        }
    }

    private void sendFollowEvent() {
        // Posts a FollowEvent with an empty string only when the last check asked for a follow
        // prompt.
        if (showFollowAlert) {
            EventBus.getDefault().post(new FollowEvent(""));
        }
    }

    public void sendMessage(final TIMMessage message) {
        if (messageSender != null) {
            // Group messages always pass. C2C messages pass only once loadCheckInfo has opened the
            // gate. A blocked send with an empty showMsg, such as while the check is still
            // pending, is dropped without a toast.
            if (chatType.equals("Group") || canSendTyping) {
                messageSender.sendMessage(message);
            } else {
                if (EmptyCheckUtil.hasText(showMsg)) {
                    ToastUtil.showToast(activity, showMsg);
                    sendFollowEvent();
                }
            }
        }
        // Runs even when nothing was sent.
        scrollToBottom();
    }

    public void deleteAllMessages() {
        new AsyncTask<String, Void, Boolean>() {
            // The dialog is created when the task object is built, on the calling thread. The
            // removal runs on a background thread, while the list is cleared and redrawn only in
            // onPostExecute.
            Dialog dialog = AppUtil.showProgressDialog(activity, "正在删除中");

            @Override
            protected Boolean doInBackground(String... params) {
                boolean succ = false;
                // With an empty list the result is false, so only the dialog is dismissed and no
                // toast is shown.
                if (EmptyCheckUtil.hasCollectionItems(messageList)) {
                    for (Message msg : messageList) {
                        msg.remove();
                    }
                    succ = true;
                }
                return succ;
            }

            @Override
            protected void onPostExecute(Boolean booleans) {
                super.onPostExecute(booleans);
                AppUtil.safeDismiss(dialog);
                if (booleans) {
                    clearMessages();
                    messageAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(activity, "删除成功");
                }
            }
        }.execute();
    }

    /**
     * The listener receives the peer's nickname as a String after the profile loads, and Boolean
     * true when a typing notice arrives.
     */
    public void setCallBack(ResultCallback listener) {
        this.typingListener = listener;
    }

    public void setInitListener(InitListener listener) {
        this.initListener = listener;
    }

    /**
     * After 300 ms it jumps to the last item only when the item count minus layoutManager.findFirstVisibleItemPosition() is
     * at most 15. For example, 100 items with 90 jumps (10), while 100 with 80 stays (20).
     */
    public void scrollToBottom() {
        // Returns early while the view is not built yet, for example before the profile callback
        // in the C2C constructor.
        if (handler == null || messageAdapter == null || recyclerView == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter.getItemCount() > 0) {
                    MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) recyclerView.getLayoutManager();
                    // Despite its name, this holds the first visible position, which the rule
                    // above measures from.
                    int lastVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
                    if ((messageAdapter.getItemCount()) - lastVisibleItemIndex <= 15) {
                        recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
                    }
                }
            }
        }, 300);
    }

    public void refreshList() {
        // Only stops any fling in progress; the data is not reloaded.
        if (recyclerView != null) {
            recyclerView.stopScroll();
        }
    }

    public void setShowListener(ShowListener listener) {
        showListener  = listener;
    }

    public void setInputMargin(int margin) {
        // Sets only the input panel's bottom margin, and does nothing until the view has been
        // inflated.
        if(chatInput == null) return;
        RelativeLayout.LayoutParams params = (LayoutParams) chatInput.getLayoutParams();
        params.setMargins(0,0,0,margin);
        chatInput.requestLayout();
    }
}
