/*
 * Shows one kind of message list (comments, new followers, likes or notifications), chosen by the
 * "message_kind" intent extra, with refresh and paged loading. onCreate checks the kind, sets the
 * title, wires the list view to a MessageAdapter, shows the last cached page for the current user
 * and then starts a refresh. loadMessages fetches a page from the server. A refreshed non-empty
 * page replaces the list and is stored in preferences under a key built from the kind and the user
 * id, while any later page is appended. The top-right button, shown only once messages are
 * present, offers marking all messages of this kind as read, after which the list refreshes again.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.model.bean.MessageList;
import cn.galvivo.modules.main.ui.adapter.MessageAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.EmptyCheckUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Number of items requested per page in each getMessages call.
     */
    private int pageSize = 20;
    private boolean isFirstPage = true;
    private MessageAdapter adapter;
    /**
     * Opens the list in the caller's current task; same as startWithTaskOption with openInNewTask
     * false.
     */
    public static void start(Context context, String messageKind) {
        startWithTaskOption(context, messageKind, false);
    }

    public static void startWithTaskOption(Context context, String messageKind, boolean openInNewTask) {
        Intent intent = new Intent(context, MessageListActivity.class);
        // onCreate reads this key back, and it must be one of the four kinds handled there or the
        // activity closes at once.
        intent.putExtra("message_kind", messageKind);
        if (openInNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Set once in onCreate. It selects the server query, the adapter's mode and the cache key, so
     * it must be non-null before any load or cache call.
     */
    private String messageKind;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        // The top bar and its right button come from a different R class than the rest of the
        // layout.
        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        // Hidden until a request returns items, so the read-all dialog cannot be opened on an
        // empty screen.
        rightButton.setVisibility(View.INVISIBLE);
        messageKind = getIntent().getStringExtra("message_kind");

        // A missing or empty kind goes to the outer else and closes the activity without building
        // any views.
        if (EmptyCheckUtil.hasText(messageKind)) {
            if (messageKind.equals("comment")) {
                title = MyApplication.getAppString(R.string.get_comment);
            } else if (messageKind.equals("follow")) {
                title = MyApplication.getAppString(R.string.new_add_fans);
            } else if (messageKind.equals("like")) {
                title = MyApplication.getAppString(R.string.get_like);
            } else if (messageKind.equals("notification")) {
                title = MyApplication.getAppString(R.string.notice);
            } else {
                // finish() does not stop this method, so the return is needed to skip view setup
                // for an unrecognised kind.
                finish();
                return;
            }

            // Every accepted kind sets a title here, but the check keeps the top bar's default if
            // the string resource resolves to empty text.
            if (EmptyCheckUtil.hasText(title)) {
                topBar.setTitle(title);
            }

            blankView = (BlankView) findViewById(R.id.blank_view);
            listView = (XBaseView) this.findViewById(R.id.x_base_view_message);
            listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, 1, false));
            adapter = new MessageAdapter(this, messageKind);
            listView.setUnifyListener(adapter);
            adapter.setRecyclerView(listView);

            // Shows the last saved page straight away so the screen has content while the network
            // refresh runs. With no cache, the blank view gets the "no notifications" promote text
            // instead.
            MessageList messageList = loadCachedMessages();
            if (messageList != null && EmptyCheckUtil.hasCollectionItems(messageList.notices)) {
                listView.getItemAdapter().setItems(messageList.notices);
            } else {
                blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.message_notification_none));
            }
            listView.startRefresh();

        } else {
            finish();
        }

    }

    /**
     * Public and generic over MessageItem and MessageViewHolder. Its item adapter holds the rows
     * that loadMessages replaces or appends.
     */
    public XBaseView<MessageList.MessageItem, MessageAdapter.MessageViewHolder> listView;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            // Back sets RESULT_OK so a caller started for result can tell the list was visited.
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            // The dialog only opens when the list currently holds data. Otherwise the tap does
            // nothing.
            if (EmptyCheckUtil.hasCollectionItems(listView.getData())) {
                List<PopStringItem> popItems = new ArrayList<PopStringItem>();
                popItems.add(new PopStringItem("deleteAll", MyApplication.getAppString(R.string.readall_message)));
                popItems.add(new PopStringItem("cancel", "取消"));
                BottomPopDialog deleteDialog = new BottomPopDialog(this);
                deleteDialog.setItems(popItems);
                deleteDialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        String action = item.getId();
                        switch (action) {
                            case "deleteAll":
                                // The "cancel" item has no case in this switch, so choosing it
                                // only closes the dialog.
                                RetrofitManager.getInstance().getApi().readAllMessages(messageKind)
                                        .enqueue(new Callback<BaseResponse<String>>() {
                                            @Override
                                            public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                                                BaseResponse<String> mDelResponse = response.body();
                                                if (mDelResponse != null) {
                                                    // Only a parsed body whose state is 200 triggers a
                                                    // refresh. A null body or any other state leaves the
                                                    // list as it is.
                                                    if (mDelResponse.state == 200) {
                                                        listView.startRefresh();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResponse<String>> call, Throwable t) {

                                            }
                                        });
                                break;
                        }
                    }
                });
                deleteDialog.show();
            }
        }
    }


    /**
     * isRefresh picks which loading indicator to stop and whether the page replaces or extends the
     * list. pageToken is passed to the server unchanged.
     */
    public void loadMessages(final boolean isRefresh, String pageToken) {
        RetrofitManager.getInstance().getApi().getMessages(messageKind, pageToken, pageSize).enqueue(new Callback<MessageList>() {
            @Override
            public void onResponse(Call<MessageList> call, Response<MessageList> response) {
                if (isRefresh) {
                    listView.stopRefresh();
                } else {
                    listView.stopLoadMore();
                }

                MessageList messageList = response.body();
                // A page counts as usable only when the body parsed and its notices list has at
                // least one item.
                if (messageList != null && EmptyCheckUtil.hasCollectionItems(messageList.notices)) {
                    listView.setVisibility(View.VISIBLE);
                    blankView.setVisibility(View.GONE);
                    rightButton.setVisibility(View.VISIBLE);
                    // Only the first page of a refresh is cached, so the cache always holds the
                    // newest page and never appended ones.
                    if (isRefresh) {
                        cacheMessages(messageList);
                        listView.getItemAdapter().setItems(messageList.notices);
                    } else {
                        listView.getItemAdapter().appendItems(messageList.notices);
                    }
                } else {
                    // 空白
                    if (isRefresh) {
                        // An empty refresh falls back to the cache only to decide visibility. The
                        // adapter keeps whatever items it already shows, which onCreate may have
                        // loaded from this cache.
                        messageList = loadCachedMessages();
                        if (messageList != null
                                && EmptyCheckUtil.hasCollectionItems(messageList.notices)) {
                            listView.setVisibility(View.VISIBLE);
                            blankView.setVisibility(View.GONE);
                            rightButton.setVisibility(View.VISIBLE);
                        } else {
                            // With neither fresh nor cached items, the blank view replaces the
                            // list and the read-all button is hidden again.
                            listView.setVisibility(View.GONE);
                            rightButton.setVisibility(View.INVISIBLE);
                            blankView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<MessageList> call, Throwable t) {
                // On failure only the spinner stops, and the list and blank view keep their
                // current state.
                if (isRefresh) {
                    listView.stopRefresh();
                } else {
                    listView.stopLoadMore();
                }
                call.cancel();
            }
        });
    }

    /**
     * 缓存留言
     */
    public void cacheMessages(MessageList messageList) {
        // A null list writes nothing, so the previous cache stays.
        if (messageList == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(messageList);
        // The key joins kind and current user id, so each kind and each account gets its own
        // cache. For example, kind "like" for user 42 uses "lastmessages" + "like" + 42.
        MyPreference.INSTANCE.setAttributeString("lastmessages" + messageKind + ServerApi.getCurrentUserId(), json);
    }

    private MessageList loadCachedMessages() {
        // Uses the same key as cacheMessages. A missing entry returns null here, which callers
        // treat like an empty list.
        String cacheJson = MyPreference.INSTANCE.getAttributeString("lastmessages" + messageKind + ServerApi.getCurrentUserId(), null);
        if (cacheJson != null) {
            Gson gson = new Gson();
            return gson.fromJson(cacheJson, MessageList.class);
        } else {
            return null;
        }
    }

    private Button rightButton;
    private BlankView blankView;
    private TopBar topBar;
}
