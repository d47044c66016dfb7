/*
 * Loads, pages, searches and shows the member list of one post bar in a PostMemberAdapter, and
 * ends the XRefreshView's refresh or load-more state when done. refresh fetches the first page,
 * loadMore asks for the page after the last shown member, and search swaps in keyword results.
 * Each runs its network call in an AsyncTask and applies the result on the main thread. The
 * members list and the searched flag are shared between the three: a search blocks paging until
 * the next successful refresh. It also opens the add menu, the search screen and the invite
 * screen.
 */
package cn.galvivo.ui.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;

import com.andview.refreshview.XRefreshView;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PostUserCollection;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.ColorVUserActivity;
import cn.galvivo.ui.activity.ManagerViewActivity;
import cn.galvivo.ui.activity.PostMemberSearchActivity;
import cn.galvivo.ui.adapter.PostMemberAdapter;
import cn.galvivo.ui.view.ListPopupWindow;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

public class PostMemberManager {

    private Activity activity;
    private PostBar post;
    private PostMemberAdapter adapter;
    private XRefreshView refreshView;

    /**
     * Page size sent with both the first-page and the next-page requests.
     */
    private int pageSize = 20;
    /**
     * The list currently shown in the adapter; refresh and search replace it, and loadMore appends
     * to it.
     */
    private List<User> members = new ArrayList<User>();
    /**
     * True while members holds search results, which loadMore must not page.
     */
    private boolean searched = false;

    public PostMemberManager(Activity activity, PostBar post, PostMemberAdapter adapter, XRefreshView refreshView) {
        this.post = post;
        this.activity = activity;
        this.refreshView = refreshView;
        this.adapter = adapter;
    }

    public void loadMore() {
        // An empty list has no last member to use as a cursor, so paging waits for a refresh that
        // returns results.
        if (searched || members.isEmpty()) {
            refreshView.stopLoadMore();
            return;
        }
        new AsyncTask<String, Void, Integer>() {

            // Task-local lists. A page is gathered into all in the order creators, admins, users,
            // skipping any group that is null or empty.
            private List<User> all = new ArrayList<User>();
            private List<User> creators = new ArrayList<User>();
            private List<User> admins = new ArrayList<User>();
            private List<User> users = new ArrayList<User>();

            @Override
            protected Integer doInBackground(String... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected Integer fetch(String... params) {
                // The cursor is the seq of the last member shown.
                PostUserCollection collection = PostApi.getPostMembers(post.getIdInServer(), members.get(members.size() - 1).getSeq(), pageSize);
                // A null collection leaves all empty, so the result below is 0.
                if (null != collection) {
                    creators = collection.getCreatorList();
                    admins = collection.getAdminList();
                    users = collection.getUserList();
                    if (EmptyCheckUtil.hasCollectionItems(creators)) {
                        all.addAll(creators);
                    }
                    if (EmptyCheckUtil.hasCollectionItems(admins)) {
                        all.addAll(admins);
                    }
                    if (EmptyCheckUtil.hasCollectionItems(users)) {
                        all.addAll(users);
                    }
                }
                // 1 means at least one user came back in any group; otherwise the result is 0.
                return EmptyCheckUtil.hasCollectionItems(all) ? 1 : 0;
            }

            protected void handleResult(Integer result) {
                super.onPostExecute(result);
                // An empty page leaves members as it was. refreshView.stopLoadMore() still runs for both
                // outcomes.
                if (result.intValue() == 1) {
                    // The whole page is appended, and the adapter is given the same list object
                    // again.
                    members.addAll(all);
                    adapter.setMembers(members);
                }
                refreshView.stopLoadMore();
            }

        }.execute(new String[]{});
    }

    public void refresh() {
        new AsyncTask<String, Void, Integer>() {

            // Progress dialog shown in onPreExecute and dismissed in handleResult, whatever the
            // result.
            Dialog dialog;

            private List<User> creators = new ArrayList<User>();
            private List<User> admins = new ArrayList<User>();
            private List<User> users = new ArrayList<User>();
            private List<User> all = new ArrayList<User>();

            @Override
            protected Integer doInBackground(String... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected void onPreExecute() {
                super.onPreExecute();
                dialog = AppUtil.showProgressDialog(activity,
                        activity.getString(R.string.load_data));
            }

            protected Integer fetch(String... params) {
                // First page, with no cursor, grouped the same way as in loadMore.
                PostUserCollection collection = PostApi.getPostAbout(post.getIdInServer(), pageSize);
                if (null != collection) {
                    creators = collection.getCreatorList();
                    admins = collection.getAdminList();
                    users = collection.getUserList();
                    if (EmptyCheckUtil.hasCollectionItems(creators)) {
                        all.addAll(creators);
                    }
                    if (EmptyCheckUtil.hasCollectionItems(admins)) {
                        all.addAll(admins);
                    }
                    if (EmptyCheckUtil.hasCollectionItems(users)) {
                        all.addAll(users);
                    }
                }
                return EmptyCheckUtil.hasCollectionItems(all) ? 1 : 0;
            }

            protected void handleResult(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(dialog);
                // On an empty or failed fetch the old list and the searched flag stay as they
                // were; stopRefresh runs in either case.
                if (result.intValue() == 1) {
                    // members now refers to this task's own list, which later loadMore calls
                    // extend.
                    members = all;
                    searched = false;
                    adapter.setMembers(members);
                }
                refreshView.stopRefresh();
            }

        }.execute(new String[]{});
    }

    public void showAddMenu(View view) {
        List<PopStringItem> items = new ArrayList<PopStringItem>();

        // Example: rank "30" shows invite even for a friends-only bar, and rank "10" on a bar that
        // is not friends-only shows both items. When neither condition holds, the menu is empty.
        if (post.getRank().equals("30") || !post.getFriendOnly()) {
            items.add(new PopStringItem("invite", MyApplication.getResString(R.string.my_friends)));
        }
        
        if (post.getRank().equals("10")) {
            items.add(new PopStringItem("apply", MyApplication.getResString(R.string.a_m_c)));
        }
        final ListPopupWindow listPopupWindow = new ListPopupWindow(activity, items, new ListPopupWindow.OnPopItemClickListener() {

            @Override
            public void onClick(PopStringItem item) {
                String id = item.getId();
                // Both items need a login; without one the login screen opens, whichever item was
                // picked.
                if (ServerApi.isLoggedIn()) {
                    if (id.equals("invite")) {
                        inviteFriends();
                    } else if (id.equals("apply")) {
                        Intent i = new Intent(activity, ManagerViewActivity.class);
                        i.putExtra("postId", post.getIdInServer());
                        activity.startActivity(i);
                    }
                } else {
                    RegisterAndLoginActivity.start10(activity, true, false);
                }
            }

        });
        // Opens below the anchor view, shifted 3 dp left and 15 dp up, aligned to its end edge.
        listPopupWindow.showAsDropDown(view, -AppUtil.dp2px(3.0F), -AppUtil.dp2px(15.0F), Gravity.END);
    }

    public void openSearch() {
        Intent i = new Intent(activity, PostMemberSearchActivity.class);
        i.putExtra("post", post);
        activity.startActivity(i);
    }

    public void search(final String keyword) {
        new AsyncTask<String, Void, Integer>() {

            Dialog dialog;
            List<User> results;

            @Override
            protected Integer doInBackground(String... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected void onPreExecute() {
                super.onPreExecute();
                dialog = AppUtil.showProgressDialog(activity,
                        activity.getString(R.string.searching));
            }

            protected Integer fetch(String... params) {
                // The keyword goes to the server unchanged and no page size is sent, so the
                // results come as one list.
                results = ServerApi.searchPostMembers(post.getIdInServer(), keyword);
                return EmptyCheckUtil.hasCollectionItems(results) ? 1 : 0;
            }

            protected void handleResult(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(dialog);
                // stopRefresh runs before the result check, so the pull state ends even when
                // nothing is found.
                refreshView.stopRefresh();
                if (result.intValue() == 1) {
                    members = results;
                    searched = true;
                    adapter.setMembers(members);
                } else {
                    // With no results the current list and the searched flag stay as they were;
                    // only a toast is shown.
                    ToastUtil.showToast(activity, activity.getString(R.string.no_post_user));
                }
            }

        }.execute(new String[]{});
    }

    public void inviteFriends() {
        // Records a statistics event before opening the friend list with this post's server id.
        StatService.onEvent(activity, "post_invite_friends", MyApplication.getResString(R.string.my_friends));
        Intent i = new Intent(activity, ColorVUserActivity.class);
        i.putExtra("postId", post.getIdInServer());
        activity.startActivity(i);
    }

}
