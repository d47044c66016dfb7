/*
 * Shows a vertical feed of posts for the hosting PostActivity's post bar. The order comes from the
 * creation argument and can be changed through a popup or changeOrder. For its whole lifetime the
 * fragment is registered with EventBus. On the main thread it applies comment, like and gift
 * events to the adapter and reloads after a VIP purchase. loadData fetches a page with an
 * AsyncTask and replaces or appends adapter data. The adapter's near-end callback drives paging by
 * its last id.
 */
package cn.galvivo.ui.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.CommentEvent;
import cn.galvivo.bean.eventbus.LikeEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.ui.adapter.PostAdapter;
import cn.galvivo.modules.main.ui.adapter.QuanAdapter2;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.PostActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.ListPopupWindow;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PostWorkFragment extends BaseFragment implements View.OnClickListener, QuanAdapter2.NearEndListener {

    private RecyclerView recyclerView;
    private PostAdapter adapter;
    private BlankView blankView;
    private View topBox;
    private TextView orderText;
    /**
     * Holds one of the ORDER names. It is set from the "order" argument and later changed only by
     * changeOrder.
     */
    private String orderKey;
    private List<PopStringItem> popItems;
    private ListPopupWindow orderPopup;
    private TextView orderOption;

    /**
     * order must be non-null, because onCreateView calls equals on it.
     */
    public static PostWorkFragment newInstance(PostBar postBar, String order) {
        PostWorkFragment fragment = new PostWorkFragment();
        Bundle args = new Bundle();
        args.putSerializable("post", postBar);
        args.putString("order", order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, outliving the view. The handlers below use
        // adapter, which is created in onCreateView.
        EventBus.getDefault().register(this);
        Bundle arguments = getArguments();
        orderKey = arguments.getString("order");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommentEvent type) {
        adapter.addComment(type.getComment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LikeEvent type) {
        adapter.refreshCurrentItem();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // A VIP purchase reloads the first page without a progress dialog.
        loadData(null, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        adapter.onGiftSent(event);
    }

    private PostBar getPostBar() {
        PostBar postBar = null;
        // The cast comes first, so a host that is not a PostActivity throws, while a detached
        // fragment yields null.
        PostActivity activity = (PostActivity)getActivity();
        if (activity != null) {
            postBar = activity.getPostBar();
        }
        return postBar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_work, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new PostAdapter(getContext());
        adapter.setPostBar(getPostBar());
        adapter.setNearEndListener(this);
        MyLinearLayoutManager myLinearLayoutManager = new MyLinearLayoutManager(getContext(), 1, false);
        recyclerView.setLayoutManager(myLinearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Forwards scroll-state changes to the hosting activity.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                ((PostActivity)getActivity()).onContributionScrollIdle(recyclerView, newState);
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        blankView = (BlankView) view.findViewById(R.id.blank_view);
        topBox = view.findViewById(R.id.top_box);
        orderText = (TextView) view.findViewById(R.id.order_text);
        // The label follows the initial order. For mine neither branch matches, and the label
        // keeps whatever the layout sets.
        if (orderKey.equals(ORDER.popularity.toString())) {
            orderText.setText(MyApplication.getResString(R.string.by_hot));
        } else if (orderKey.equals(ORDER.latest.toString())) {
            orderText.setText(MyApplication.getResString(R.string.by_latest));
        }
        orderOption = (TextView) view.findViewById(R.id.order_option);
        orderOption.setOnClickListener(this);
        // For mine the top box stays hidden only until showResult finds items and calls
        // showTopBox.
        if (orderKey.equals(ORDER.mine.toString())) {
            topBox.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Pushes the activity's current post bar into the adapter. Does nothing before onCreateView
     * has created the adapter.
     */
    public void rebindPostBar() {
        if (adapter != null) {
            adapter.setPostBar(getPostBar());
        }
    }

    public void hideTopBox() {
        topBox.setVisibility(View.GONE);
    }

    /**
     * The top box stays hidden while the blank view is visible.
     */
    public void showTopBox() {
        if (blankView.getVisibility() != View.VISIBLE) {
            topBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isTop forces a reload even when the order is unchanged, and unknown orders are ignored. For
     * example, with orderKey latest, changeOrder(latest, false) does nothing, and
     * changeOrder(latest, true) reloads the first page with a progress dialog.
     */
    public void changeOrder(String order, boolean isTop) {
        if (order.equals(ORDER.popularity.toString())) {
            if (!orderKey.equals(ORDER.popularity.toString()) || isTop) {
                orderKey = ORDER.popularity.toString();
                orderText.setText(MyApplication.getResString(R.string.by_hot));
                loadData(null, true);
            }
        } else if (order.equals(ORDER.latest.toString())) {
            if (!orderKey.equals(ORDER.latest.toString()) || isTop) {
                orderKey = ORDER.latest.toString();
                orderText.setText(MyApplication.getResString(R.string.by_latest));
                loadData(null, true);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == orderOption) {
            // The popup items and the popup are built on the first click and reused afterward.
            if (popItems == null) {
                popItems = new ArrayList<>();
                popItems.add(new PopStringItem(ORDER.popularity.toString(), MyApplication.getResString(R.string.by_hot)));
                popItems.add(new PopStringItem(ORDER.latest.toString(), MyApplication.getResString(R.string.by_latest)));
            }
            if (orderPopup == null) {
                orderPopup = new ListPopupWindow(getContext(), popItems, new ListPopupWindow.OnPopItemClickListener() {
                    @Override
                    public void onClick(PopStringItem item) {
                        // Popup choices never force a reload of the order already in effect.
                        changeOrder(item.getId(), false);
                    }
                });
            }
            orderPopup.showAsDropDown(v, -AppUtil.dp2px(3.0F), 0, Gravity.END);
        }
    }

    /**
     * Base-class entry point. callback and lazyLoad are ignored, and isRefresh only decides
     * whether a progress dialog shows.
     */
    @Override
    protected void loadData(ResultCallback callback, boolean isRefresh, boolean lazyLoad) {
        loadData(null, isRefresh);
    }

    /**
     * A null lastContributionId replaces the feed and scrolls to the top. Any other id appends the
     * page after it.
     */
    public void loadData(final Integer lastContributionId, final boolean showProgress) {
        AsyncTask<String, Integer, List<QuanData>> task = new AsyncTask<String, Integer, List<QuanData>>() {
            Dialog progressDialog;

            @Override
            protected void onPreExecute() {
                if (showProgress) {
                    progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.load_data));
                }
            }

            @Override
            protected List<QuanData> doInBackground(String... strings) {
                return loadPosts(strings);
            }

            @Override
            protected void onPostExecute(List<QuanData> quanDatas) {
                showResult(quanDatas);
            }

            protected List<QuanData> loadPosts(String... strings) {
                // Without a post bar the result is null, which showResult treats like an empty
                // page.
                if (getPostBar() != null) {
                    return PostApi.getPostFeeds(getPostBar().getIdInServer(), orderKey,
                            lastContributionId, Integer.valueOf(20), true);
                }
                return null;
            }

            protected void showResult(List<QuanData> quanDatas) {
                AppUtil.safeDismiss(progressDialog);
                // An empty or null page leaves the adapter untouched, so existing items stay.
                if (EmptyCheckUtil.hasCollectionItems(quanDatas)) {
                    if (lastContributionId == null) {
                        adapter.setDataList(quanDatas);
                        recyclerView.smoothScrollToPosition(0);
                        adapter.clearShownPositions();
                    } else {
                        adapter.appendData(quanDatas);
                    }
                }
                // Depends on the total item count. For example, an empty first page leaves 0
                // items, which shows the post_item_none promote and hides the top box.
                if (adapter.getItemCount() > 0) {
                    blankView.setVisibility(View.GONE);
                    showTopBox();
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.post_item_none));
                    hideTopBox();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onNearEnd() {
        // Pages forward from the adapter's last id without a progress dialog.
        loadData(adapter.getLastId(), false);
    }

    /**
     * The names double as order keys passed to PostApi. The popup offers only latest and
     * popularity, so mine comes only from the "order" argument.
     */
    public static enum ORDER {
        latest, popularity, mine;
    }

}
