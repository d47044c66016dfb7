/*
 * A chat panel for quiz group conversations: a RecyclerView of messages above an input field whose
 * text goes to an AnswerCallback instead of into the conversation. The constructor inflates the
 * layout and calls setupGroupChat. That method creates the MessageAdapter and a ChatPresenter only
 * for "Group" chats that have an id. The presenter then calls back into onNewMessage, which
 * appends live messages, and onMessagesLoaded, which prepends history pages. These callbacks share
 * the messages list behind the adapter, the timMessages list used to skip repeats, the
 * oldestMessage paging anchor and the firstLoad flag. The host activity must forward
 * onActivityResult, onResume, onPause and release to this view.
 */
package cn.galvivo.modules.im.ui.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.DialogListItem;
import cn.galvivo.modules.im.listener.ChatInputListener;
import cn.galvivo.modules.im.model.bean.CustomMessage;
import cn.galvivo.modules.im.model.bean.Face;
import cn.galvivo.modules.im.model.bean.Message;
import cn.galvivo.modules.im.model.bean.TextMessage;
import cn.galvivo.modules.im.presenter.ChatPresenter;
import cn.galvivo.modules.im.presenter.ConversationObservable;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.modules.im.util.FileUtil;
import cn.galvivo.modules.im.util.MessageConverter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.ContactActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.view.ReportVideoDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class QuizChatView extends RelativeLayout implements ChatInputListener {

    /**
     * inflate with attachToRoot true returns the root passed in, so this holds this view itself;
     * hideKeyboard takes its window token from it.
     */
    private View rootView;

    private RecyclerView messageList;
    private LinearLayout inputPanel;
    private EditText inputEdit;
    private ImageView quizTipView;

    /**
     * adapter and chatManager are created only in setupGroupChat, so they stay null for any other
     * chat type or a missing id.
     */
    private MessageAdapter adapter;
    private ChatPresenter chatManager;

    /**
     * This default is overwritten by the constructor argument before anything reads it.
     */
    private String chatType = "C2C";
    private String conversationId;

    private AnswerCallback answerInterface;

    /**
     * Holds the adapter's items, oldest at index 0. onMessagesLoaded inserts at the front and
     * addMessage appends at the end.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Every raw message received from history loads, including ones that are filtered out of
     * display. It is used to skip repeats, and index 0 is the oldest message seen so far.
     */
    private List<TIMMessage> timMessages = new ArrayList<>();
    /**
     * The anchor passed to loadMessages when the user scrolls near the top, so that the next page
     * comes from before it.
     */
    private TIMMessage oldestMessage;

    /**
     * Stays true until the delayed scroll after the first history batch has run. Until then,
     * scroll events do not request older pages.
     */
    private boolean firstLoad = true;

    /**
     * A copy of the message chosen for forwarding. It is kept between the long-press menu and the
     * contact picker's result.
     */
    private TIMMessage forwardMessage;

    private Activity activity;

    public QuizChatView(Activity activity, String conversationId, String chatType) {
        super(activity);
        this.activity = activity;

        this.conversationId = conversationId;
        this.chatType = chatType;

        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.quiz_chat_view, this, true);

        quizTipView = (ImageView) rootView.findViewById(R.id.iv_quiz_tip);
        inputEdit = (EditText) rootView.findViewById(R.id.et_input);


        messageList = (RecyclerView) rootView.findViewById(R.id.rcv_message_list);
        inputPanel = (LinearLayout) rootView.findViewById(R.id.input_panel);

        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);

        // The tip is shown only once, because the preference is cleared at the moment it is
        // displayed.
        if (MyPreference.INSTANCE.isShowQuizTip()){
            quizTipView.setVisibility(VISIBLE);
            MyPreference.INSTANCE.setShowQuizTip(false);
        }else{
            quizTipView.setVisibility(GONE);
        }

        inputEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter submits the text. Returning true stops the EditText from
            // also handling it as a newline.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                //处理事件
                sendInputText();
                return true;
            }
                return false;
            }
        });
        inputPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard();
            }
        });

        setupGroupChat();
    }

    public void setAnswerInterface(AnswerCallback answerInterface) {
        this.answerInterface = answerInterface;
    }

    private void setupGroupChat() {
        // Any other chat type, or a blank id, leaves the list without an adapter and the view
        // without a presenter.
        if ("Group".equals(chatType) && EmptyCheckUtil.hasText(conversationId)) {

            TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, conversationId);

            adapter = new MessageAdapter(activity, R.layout.item_message, messages);
            chatManager = new ChatPresenter(this, conversation);
            // swapAdapter with true removes and recycles any views the list already holds.
            messageList.swapAdapter(adapter, true);

            messageList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A touch on the list dismisses the keyboard. Returning false leaves the
                    // RecyclerView free to scroll.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        hideKeyboard();
                    }
                    return false;
                }
            });

            messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Updated on every scroll with the first completely visible position. That call
                // returns -1 when no item is fully visible, which also counts as being near the
                // top.
                private int lastVisibleItem;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // On any scroll-state change after the first load, when the first fully
                    // visible item is below position 10, an older page is requested from
                    // oldestMessage, or from null when nothing is shown.
                    if (!firstLoad && lastVisibleItem < 10) {
                        chatManager.loadMessages(messages.size() > 0 ? oldestMessage : null);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                }
            });
            // The presenter is given this view as its listener. It is started only after the
            // adapter and listeners are wired, because its callbacks use them.
            chatManager.start();

            adapter.setOnMessageActionListener(new MessageAdapter.OnMessageActionListener() {
                @Override
                public void onResendClick(final Message message) {
                    List<DialogListItem> reportItems = new ArrayList<>();
                    DialogListItem itemDel = new DialogListItem("delete", QuizChatView.this.activity.getString(R.string.delete));
                    DialogListItem itemResend = new DialogListItem("resend", QuizChatView.this.activity.getString(R.string.chat_resend));
                    reportItems.add(itemDel);
                    reportItems.add(itemResend);
                    ReportVideoDialog dialog = new ReportVideoDialog(activity, reportItems);
                    dialog.setListener(new ReportVideoDialog.ReportItemListener() {
                        @Override
                        public void onClick(String itemName, int reportId) {
                            // These names match the keys given to the DialogListItem entries built
                            // above.
                            if (itemName.equals("delete")) {
                                message.remove();
                                messages.remove(message);
                                adapter.notifyDataSetChanged();
                            } else if (itemName.equals("resend")) {
                                messages.remove(message);
                                if (chatManager != null) {
                                    chatManager.sendMessage(message.getMessage());
                                }
                            }
                        }
                    });
                    AppUtil.safeShow(dialog);
                }

                @Override
                public void onMessageLongClick(View view, final Message msg) {
                    final PopupWindow popupWindow = new PopupWindow(activity);
                    LayoutInflater inflater = (LayoutInflater) activity
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View contentView = inflater.inflate(R.layout.chat_item_popup_window, null);
                    TextView forward = (TextView) contentView.findViewById(R.id.forward);
                    TextView delete = (TextView) contentView.findViewById(R.id.delete);
                    TextView copy = (TextView) contentView.findViewById(R.id.copy);
                    if (msg instanceof TextMessage) {
                        copy.setVisibility(View.VISIBLE);
                    } else {
                        copy.setVisibility(View.GONE);
                    }
                    forward.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendIntent = new Intent(activity, ContactActivity.class);
                            sendIntent.putExtra("byUserId", ServerApi.getCurrentUserId());
                            sendIntent.putExtra("topTitle", QuizChatView.this.activity.getString(R.string.select_friend));
                            sendIntent.putExtra("forward", true);
                            // Forwarding sends a fresh TIMMessage copied from the original, not
                            // the original object itself.
                            forwardMessage = new TIMMessage();
                            forwardMessage.copyFrom(msg.getMessage());
                            // Request code 4015 is the one onActivityResult checks before it sends
                            // the stored forwardMessage.
                            QuizChatView.this.activity.startActivityForResult(sendIntent, 4015);
                            popupWindow.dismiss();
                        }
                    });
                    delete.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            msg.remove();
                            messages.remove(msg);
                            adapter.notifyDataSetChanged();
                            popupWindow.dismiss();
                        }
                    });
                    copy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) QuizChatView.this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            List list = new ArrayList<>();
                            // Collects every element of the message so that
                            // FileUtil.getElementsText can build the text placed on the clipboard.
                            for (int i = 0; i < msg.getMessage().getElementCount(); i++) {
                                list.add(msg.getMessage().getElement(i));
                            }
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", FileUtil.getElementsText(list)));
                            popupWindow.dismiss();
                        }
                    });

                    popupWindow.setContentView(contentView);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.update();
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
                    // The negative y offset moves the popup up from below the anchor by the
                    // anchor's height plus the popup's configured height.
                    popupWindow.showAsDropDown(view, 0, -(view.getHeight() + popupWindow.getHeight()));
                }
            });
        }
    }

    /**
     * Handles the contact picker started by forward. If the chosen identify equals this
     * conversation's id with "tapi_" removed, the message goes through the presenter so that it
     * appears in this chat. Otherwise it is sent to a C2C conversation, and the result is shown as
     * a toast. ConversationObservable is told of the message at once, before the send completes. A
     * missing identify or no stored message gives the failure toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4015 && resultCode == Activity.RESULT_OK) {
            String identify = data.getStringExtra("identify");
            if (EmptyCheckUtil.hasText(identify) && forwardMessage != null) {
                if ((conversationId != null && identify.equals(conversationId.replace("tapi_", "")))) {
                    chatManager.sendMessage(forwardMessage);
                } else {
                    // 非 tapi_ 开头的是用户 id，需要转换成会话标识
                    TIMManager.getInstance()
                            .getConversation(TIMConversationType.C2C,
                            !identify.contains("tapi_")
                            ? ChatOpener.integerToString(Integer.valueOf(Integer.parseInt(identify)))
                            : identify).sendMessage(forwardMessage, new TIMValueCallBack<TIMMessage>() {
                        @Override
                        public void onSuccess(TIMMessage message) {
                            ToastUtil.showToast(activity, QuizChatView.this.activity.getString(R.string.forward_success));
                        }

                        @Override
                        public void onError(int code, String desc) {
                            ToastUtil.showToast(activity, QuizChatView.this.activity.getString(R.string.forward_fail));
                        }
                    });
                    ConversationObservable.getInstance().onNewMessage(forwardMessage);
                }
            } else {
                ToastUtil.showToast(activity, activity.getString(R.string.forward_fail));
            }
        }
    }

    public void clearInput() {
        inputEdit.setText("");
    }

    public void setQuizTipState(boolean show){
        if (show) {
            quizTipView.setVisibility(VISIBLE);
        } else {
            quizTipView.setVisibility(GONE);
        }
    }

    public void showKeyboard() {
        inputEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        inputEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    @Override
    public void onNewMessage(TIMMessage msg) {
        if (msg == null) {
            adapter.notifyDataSetChanged();
            return;
        }

        Message message = MessageConverter.convert(msg);
        if (message != null) {
            //自定义消息处理
            if (message instanceof CustomMessage) {
                CustomMessage customMessage = (CustomMessage) message;
                CustomMessage.Type type = customMessage.getType();
                switch (type) {
                    case COLORV:
                        addMessage(message);
                        //答题中断和答题终止，都执行终止答题
                        if (customMessage.quizMessage != null) {
                            // The quiz end is reported after the message has been added, so the
                            // final quiz message is already in the list when onQuizEnded runs.
                            if (customMessage.quizMessage.answerEnd != null ||
                                    customMessage.quizMessage.answerOut != null) {
                                if (null != answerInterface)
                                    answerInterface.onQuizEnded();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                //其他普通文本，语音等消息处理
                addMessage(message);
            }
        }
    }

    /**
     * setHasTime gets the TIMMessage shown just before the new one, or null for the very first.
     * This is the same neighbour rule onMessagesLoaded applies.
     */
    private void addMessage(Message msg) {
        if (messages.size() == 0) {
            msg.setHasTime(null);
        } else {
            msg.setHasTime(messages.get(messages.size() - 1).getMessage());
        }
        messages.add(msg);
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    @Override
    public void onMessagesLoaded(List<TIMMessage> list) {
        if (EmptyCheckUtil.isEmptyCollection(list)) {
            return;
        }
        int addCount = 0;
        for (int i = 0; i < list.size(); i++) {
            // Repeats are detected with contains on timMessages. Even a message that is then
            // skipped for display is recorded, so it is never reconsidered.
            if (!timMessages.contains(list.get(i))) {

                timMessages.add(0, list.get(i));
                Message message = MessageConverter.convert(list.get(i));
                // Messages that cannot be converted or are marked HasDeleted are recorded but not
                // shown and not counted.
                if (message == null || list.get(i).status() == TIMMessageStatus.HasDeleted) {
                    continue;
                }
                if (message instanceof CustomMessage) {
                    //不显示正在输入
                    CustomMessage customMessage = (CustomMessage) message;
                    if (customMessage.getType() == CustomMessage.Type.TYPING) {
                        continue;
                    }
                    //消息计数不增加
                    if (customMessage.getType() == CustomMessage.Type.INVALID) {
                        continue;
                    }
                }
                addCount++;
                // Each message gets the next batch entry, the one displayed just above it, as its
                // neighbour. The batch's last entry, the oldest, gets null. A skipped entry can
                // still serve as that neighbour.
                if (i != list.size() - 1) {
                    message.setHasTime(list.get(i + 1));
                    messages.add(0, message);
                } else {
                    message.setHasTime(null);
                    messages.add(0, message);
                }
            }
        }

        // The first batch refreshes the whole list and jumps to addCount. 400 ms later it scrolls
        // to the last item and clears firstLoad, which allows paging from then on.
        if (firstLoad) {
            adapter.notifyDataSetChanged();
            messageList.scrollToPosition(addCount);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                    } catch (Exception e) {
                        //adapter.getItemCount()为零时至，不应-1。
                        System.out.println("------------------------RecyclerViewInvalid target position");
                        e.printStackTrace();
                    }
                    firstLoad = false;
                }
            }, 400);
        } else if (addCount != 0) {
            // Later pages only insert addCount rows at the top, which matches the number of
            // messages inserted at index 0 above.
            adapter.notifyItemRangeInserted(0, addCount);
        }

        // timMessages[0] is the oldest message ever received, because each batch's oldest entry is
        // inserted last at the front.
        if (EmptyCheckUtil.hasCollectionItems(timMessages)) {
            oldestMessage = timMessages.get(0);
        }
    }

    @Override
    public void clearMessages() {
        messages.clear();
    }

    /**
     * Non-empty text goes only to answerInterface and is not sent to the conversation. The field
     * keeps its text until clearInput is called.
     */
    private void sendInputText() {
        if (inputEdit.getText() != null && inputEdit.getText().length() > 0) {

            if (null != answerInterface)
                answerInterface.onTextSubmitted(inputEdit.getText().toString());

        }
    }

    @Override
    public void sendFace(Face face) {

    }

    @Override
    public void openAlbum() {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openVideoSelect() {

    }

    @Override
    public void sendText() {

    }

    @Override
    public void onVoiceStateChanged(boolean down) {

    }

    @Override
    public void startVoiceRecord() {

    }

    @Override
    public void onVoiceStopped(boolean cancel) {

    }

    @Override
    public void sendTyping() {

    }

    @Override
    public void openMaterialSelect() {

    }

    @Override
    public void onSendFailed(int code, String desc, TIMMessage msg) {

    }

    @Override
    public void enterLiveRoom() {

    }

    @Override
    public void sendRedBag() {

    }

    /**
     * Receives text submitted with the Enter key, and the quiz-end signal raised in onNewMessage
     * when a COLORV message carries answerEnd or answerOut.
     */
    public interface AnswerCallback {
        void onTextSubmitted(String text);

        void onQuizEnded();
    }

    /**
     * The cast requires the input panel's parent in quiz_chat_view to be a LinearLayout.
     * setMargins also sets the other three margins to 0.
     */
    public void setInputPanelBottomMargin(int margin){
        if(inputPanel == null){
            return;
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inputPanel.getLayoutParams();
        params.setMargins(0,0,0, margin);
        inputPanel.requestLayout();
    }

    /**
     * The item count is read when the runnable runs 300 ms later. Items added in between are
     * therefore included, and an empty list is skipped.
     */
    public void scrollToBottom(){
        if(adapter != null && messageList != null){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter.getItemCount() > 0) {
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }, 300);
        }
    }

    /**
     * setupGroupChat has already started the presenter once, so a resume right after construction
     * calls start a second time.
     */
    public void onResume() {
        if (chatManager != null) {
            chatManager.start();
        }
    }

    public void onPause() {
        if (chatManager != null) {
            chatManager.stop();
        }
    }

    public void onShown() {
        scrollToBottom();
    }

    /**
     * Only stops any scroll in progress. Stopping the presenter is left to onPause.
     */
    public void release(){
        if(messageList!= null) {
            messageList.stopScroll();
        }
    }
}
