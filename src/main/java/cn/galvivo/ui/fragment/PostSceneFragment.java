/*
 * Shows a two-column grid of materials for the hosting PostActivity's post bar, with a sort choice
 * between popularity and latest. loadData runs an AsyncTask that fetches a page from PostApi off
 * the main thread. The page then either replaces or extends the adapter contents. The blank view
 * and top box are switched by whether the adapter holds items. The adapter's load-more callback
 * reaches onResult, which fetches the next page without a dialog. A sort change reloads from the
 * start with a progress dialog.
 */
package cn.galvivo.ui.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.PostActivity;
import cn.galvivo.ui.adapter.PostSceneAdapter;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.ListPopupWindow;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class PostSceneFragment extends BaseFragment implements View.OnClickListener, ResultCallback {

    private RecyclerView recyclerView;
    private View topBox;
    private TextView orderText;
    private String orderKey;
    private TextView orderOption;
    private ListPopupWindow orderPopup;
    private PostSceneAdapter adapter;
    private BlankView blankView;
    private List<PopStringItem> popItems;

    /**
     * Returns null when detached. The cast throws ClassCastException if the host is not a
     * PostActivity.
     */
    private PostBar getPostBar() {
        PostBar postBar = null;
        if (getActivity() != null) {
            postBar = ((PostActivity)getActivity()).getPostBar();
        }
        return postBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_scene, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter reports load-more requests back through onResult.
        adapter = new PostSceneAdapter(getContext(), getPostBar());
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        // Two columns, vertical orientation, not reversed.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, 1, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Forwards scroll-state changes to the hosting activity.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                ((PostActivity)getActivity()).onContributionScrollIdle(recyclerView, newState);
            }
        });

        topBox = view.findViewById(R.id.top_box);
        // Sorting starts by popularity, which is also the first popup entry.
        orderKey = ORDER.popularity.toString();
        orderText = (TextView) view.findViewById(R.id.order_text);
        orderOption = (TextView) view.findViewById(R.id.order_option);
        orderOption.setOnClickListener(this);
        blankView = (BlankView) view.findViewById(R.id.blank_view);

        return view;
    }

    public void hideTopBox() {
        topBox.setVisibility(View.GONE);
    }

    /**
     * The top box stays hidden while the blank view is visible, so it never shows over an empty
     * grid.
     */
    public void showTopBox() {
        if (blankView.getVisibility() != View.VISIBLE) {
            topBox.setVisibility(View.VISIBLE);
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
                        if (item.getId().equals(ORDER.popularity.toString())) {
                            // Picking the order already in effect does nothing. A new order
                            // updates orderKey and the label, then reloads from the first page
                            // with a progress dialog.
                            if (!orderKey.equals(ORDER.popularity.toString())) {
                                orderKey = ORDER.popularity.toString();
                                orderText.setText(MyApplication.getResString(R.string.by_hot));
                                loadData(null, true);
                            }
                        } else if (item.getId().equals(ORDER.latest.toString())) {
                            if (!orderKey.equals(ORDER.latest.toString())) {
                                orderKey = ORDER.latest.toString();
                                orderText.setText(MyApplication.getResString(R.string.by_latest));
                                loadData(null, true);
                            }
                        }
                    }
                });
            }
            // Anchored under the option, shifted 3 dp toward the left and aligned to its end edge.
            orderPopup.showAsDropDown(v, -AppUtil.dp2px(3.0F), 0, Gravity.END);
        }
    }

    /**
     * Base-class entry point. callback and lazyLoad are ignored, and isRefresh only decides
     * whether a progress dialog shows. Loading always starts at the first page.
     */
    @Override
    protected void loadData(ResultCallback callback, boolean isRefresh, boolean lazyLoad) {
        loadData(null, isRefresh);
    }

    /**
     * A null lastContributionId fetches the first page and replaces the grid, while any other id
     * appends the page after it. Returns without loading when detached.
     */
    public void loadData(final Integer lastContributionId, final boolean showProgress) {
        if (getActivity() == null) return;
        AsyncTask<String, Integer, List<Material>> task = new AsyncTask<String, Integer, List<Material>>() {
            private Dialog progressDialog;

            @Override
            protected void onPreExecute() {
                if (showProgress) {
                    progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.load_data));
                }
            }

            @Override
            protected List<Material> doInBackground(String... strings) {
                // Runs on a background thread, and the result reaches onPostExecute on the main
                // thread.
                return loadMaterials(strings);
            }

            @Override
            protected void onPostExecute(List<Material> materials) {
                showResult(materials);
            }

            protected List<Material> loadMaterials(String... strings) {
                // Without a post bar the result is null, which showResult treats like an empty
                // page.
                if (getPostBar() != null) {
                    return PostApi.getPostScenes(getPostBar().getIdInServer(),
                            lastContributionId, Integer.valueOf(20), orderKey);
                }
                return null;
            }

            protected void showResult(List<Material> materials) {
                AppUtil.safeDismiss(progressDialog);
                // An empty or null page leaves the adapter untouched, so a later page that returns
                // nothing keeps the existing items.
                if (EmptyCheckUtil.hasCollectionItems(materials)) {
                    // A new first page scrolls back to the top and clears the adapter's requested
                    // positions.
                    if (lastContributionId == null) {
                        adapter.setMaterials(materials);
                        recyclerView.smoothScrollToPosition(0);
                        adapter.clearRequestedPositions();
                    } else {
                        adapter.appendMaterials(materials);
                    }
                }
                // The choice depends on the total item count, not on this page. For example, an
                // empty first page leaves 0 items, which shows the post_scene_none promote and
                // hides the top box.
                if (adapter.getItemCount() > 0) {
                    blankView.setVisibility(View.GONE);
                    showTopBox();
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.post_scene_none));
                    hideTopBox();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onResult(Object... args) {
        // Loads the page after the id in args[0]. A null id requests nothing.
        if (args[0] != null) {
            loadData((Integer) args[0], false);
        }
    }

    /**
     * The constant names serve both as the sort key sent to PostApi and as the popup item ids.
     */
    public static enum ORDER {
        latest,
        popularity;
    }
}
