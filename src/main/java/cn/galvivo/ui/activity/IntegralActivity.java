/*
 * Lists the users tied to a post's integral, for a PostBar passed as the post extra, with
 * pull-down refresh and automatic paging. loadData fetches the first page on a background task and
 * replaces the users list. When rendering reaches ten rows before the end, the adapter's getUser
 * starts loadMore, and that task appends the next page. When the first page comes back empty, the
 * blank view shows a promote message. The top-bar button opens the contribution rules page.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PullToRefreshView;
import cn.galvivo.ui.view.SlideListView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IntegralActivity extends BaseActivity implements View.OnClickListener {
    private BlankView blankView;
    private PostBar post;
    private PullToRefreshView refreshView;
    private UserListAdapter adapter;
    private Dialog progressDialog;
    /**
     * Number of users requested for every page, the first one and each later one.
     */
    private Integer pageSize = 20;
    /**
     * Replaced wholesale by each first-page load and appended to by loadMore; the adapter reads it
     * directly.
     */
    private List<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_integral);
        post = (PostBar) getIntent().getSerializableExtra("post");
        // Without a post there is nothing to query, so the screen closes before any view is bound.
        if (post == null) {
            finish();
            return;
        }
        refreshView = (PullToRefreshView) findViewById(R.id.pull_view);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        refreshView = (PullToRefreshView) findViewById(R.id.pull_view);
        SlideListView listView = (SlideListView) findViewById(com.moxin.caipai.R.id.list_view);
        adapter = new UserListAdapter();
        refreshView.setHeaderRefreshEnabled(true);
        // Footer refresh is off because paging is driven from getUser, not by pulling up.
        refreshView.setFooterRefreshEnabled(false);
        refreshView.setOnHeaderRefreshListener(adapter);
        listView.setAdapter(adapter);
        blankView = (BlankView) findViewById(R.id.blank_view);
        // The initial load passes false so a progress dialog is shown; pull-down refreshes pass
        // true and rely on the header indicator instead.
        loadData(false);
    }

    private void loadData(final boolean refresh) {
        if (!refresh) {
            progressDialog = AppUtil.showProgressDialog(IntegralActivity.this, getString(R.string.load_data));
        }
        new AsyncTask() {

            List<User> fetched;

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            protected Integer fetchInBackground(String... params) {
                // A null offset requests the first page.
                fetched = ServerApi.getPostIntegralUsers(post.getIdInServer(), null, pageSize);

                if (EmptyCheckUtil.hasCollectionItems(fetched)) {
                    return 1;
                }

                return 0;
            }

            protected void handleResult(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(progressDialog);
                refreshView.headerRefreshComplete();
                // On success the list reference is swapped for the fetched one, which also makes
                // any loadMore still running against the old list discard its page. On an empty
                // result the old users are kept and the blank view is shown.
                if (result == 1) {
                    blankView.setVisibility(View.GONE);
                    users = fetched;
                    adapter.notifyDataSetChanged();
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.integral_none));
                }
            }

        }.execute(new String[0]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            H5Activity.start(this, WebUrls.contributionRulesUrl, true);
        }
    }


    class UserListAdapter extends BaseAdapter implements PullToRefreshView.HeaderRefreshListener {
        /**
         * Positions that have already started loadMore, so a row rendered repeatedly while
         * scrolling does not request the same page twice. Cleared on refresh.
         */
        private Set<Integer> loadedPositions = new HashSet<>();

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        public User getUser(int position) {
            // Paging starts when the position equals count minus 10: with 20 users, rendering row
            // 10 requests offset 20. With fewer than ten users the trigger index is negative, so
            // no further page is requested.
            if (!loadedPositions.contains(position)) {
                if (position == getCount() - 10) {
                    loadedPositions.add(position);
                    loadMore();
                }
            }
            return users.get(position);
        }

        private void loadMore() {
            new AsyncTask() {

                private List<User> fetched = new ArrayList<User>();
                // target and offset capture the list and its size at launch; handleResult appends
                // only if users is still that same list, so a page fetched before a refresh is
                // dropped instead of being mixed into the new data.
                private final List<User> target = users;
                private final int offset = users.size();

                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchInBackground((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    handleResult((Integer) result);
                }

                protected Integer fetchInBackground(String... params) {
                    // The offset is the user count when the load started.
                    fetched = ServerApi.getPostIntegralUsers(post.getIdInServer(), offset, pageSize);

                    if (EmptyCheckUtil.hasCollectionItems(fetched)) {
                        return 1;
                    }

                    return 0;
                }

                protected void handleResult(Integer result) {
                    super.onPostExecute(result);
                    if (result == 1 && users == target) {
                        users.addAll(fetched);
                        adapter.notifyDataSetChanged();
                    }
                }

            }.execute(new String[0]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User user = getUser(position);
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                // Inflated against the parent without attaching, so the item's layout params
                // apply; the holder caches the child views on the row's tag.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.integral_list_item, parent, false);

                vh.nameView = (TextView) convertView.findViewById(R.id.name);
                vh.descriptionView = (TextView) convertView.findViewById(R.id.des);
                vh.timeView = (TextView) convertView.findViewById(R.id.time);
                vh.integralView = (TextView) convertView.findViewById(R.id.integral);
                vh.headIconView = (HeadIconView) convertView.findViewById(R.id.head_icon_view);
                vh.topBlock = convertView.findViewById(R.id.top_block);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Only the first row shows the top block; the else branch resets it on recycled views
            // that were once row 0.
            if (position == 0) {
                vh.topBlock.setVisibility(View.VISIBLE);
            } else {
                vh.topBlock.setVisibility(View.GONE);
            }
            vh.nameView.setText(user.getName());
            vh.descriptionView.setText(user.getRecommendation());
            vh.timeView.setText(user.getIntegralTime());
            vh.integralView.setText(user.getIntegral());
            vh.headIconView.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());
            return convertView;
        }


        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // Clearing loadedPositions lets paging start again at the same indexes once the
            // refreshed list arrives.
            loadedPositions.clear();
            loadData(true);
        }

        class ViewHolder {
            private TextView nameView;
            private TextView descriptionView;
            private TextView timeView;
            private TextView integralView;
            private HeadIconView headIconView;
            private View topBlock;
        }
    }
}
