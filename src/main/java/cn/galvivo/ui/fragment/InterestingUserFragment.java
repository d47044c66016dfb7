/*
 * Lists recent users in a vertical list, with a header row that opens a contacts-based friends
 * screen, and shows a blank view when no users come back. onCreateView wires listPresenter into
 * the list view, builds the header hidden, and attaches it to the item adapter; loadData then
 * starts a refresh. listPresenter forwards refresh and load-more to listCallback, which fetches
 * users by offset from ServerApi, and setList toggles the header and the blank view after each
 * refresh. Tapping a user opens their detail screen with the server-side id.
 */
package cn.galvivo.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.ContactsFriendsActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.UserAdapter;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.PermissionDialogUtil;

import com.blankj.utilcode.util.PermissionUtils;

import java.util.List;

public class InterestingUserFragment extends BaseFragment {

    private XBaseView<User, UserAdapter.UserViewHolder> listView;
    private View headerView;
    private BlankView blankView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_interesting_user, container, false);
        listView = (XBaseView) root.findViewById(com.moxin.caipai.R.id.list_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        listView.setUnifyListener(listPresenter);

        // The header is inflated against the RecyclerView's parent for its layout params but is
        // not attached, because setHeaderView places it below. It starts hidden until setList sees
        // users.
        headerView = inflater.inflate(R.layout.header_search_user, (ViewGroup) listView.getRecyclerView().getParent(), false);
        headerView.setVisibility(View.GONE);
        headerView.findViewById(R.id.contacts_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contacts screen opens only after the contacts permission group is granted.
                // On denial, a tip asks the user to enable contacts access in settings.
                PermissionUtils.permission(new String[]{"android.permission-group.CONTACTS"}).callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        ContactsFriendsActivity.start(getActivity());
                    }

                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showPermissionTip(getActivity(), "请在设置中打开通讯录权限");
                    }
                }).request();
            }
        });
        listView.getItemAdapter().setHeaderView(headerView, listView.getRecyclerView());

        blankView = (BlankView) root.findViewById(R.id.blank_view);
        return root;
    }

    private BaseListLoader<User,UserAdapter.UserViewHolder> listPresenter = new UserAdapter<UserAdapter.UserViewHolder>() {
        @Override
        public UserViewHolder createHolder(View itemView, boolean isItem) {
            return new UserViewHolder(itemView, isItem);
        }

        @Override
        protected Context getLoaderContext() {
            return getActivity();
        }

        @Override
        public void onItemClick(View view, User item) {
            Intent intent = new Intent(getActivity(), NewUserDetailFontActivity.class);
            // The user's server-side id is passed under the "user_id" extra.
            intent.putExtra("user_id", item.getIdInServer());
            startActivity(intent);
        }

        @Override
        public void onRefresh(boolean b) {
            // The incoming flag is ignored, so every refresh is requested as non-silent.
            listPresenter.reloadData(listView, listCallback, false);
        }

        @Override
        public void onLoadMore(boolean b) {
            listPresenter.loadMore(listView, listCallback);
        }
    };


    BaseListLoader.EmptyDataSource listCallback = new BaseListLoader.EmptyDataSource<User>(){

        @Override
        public List<User> fetchList(boolean b) {
            // The first load always starts at offset 0.
            return ServerApi.getRecentUsers(0);
        }

        @Override
        public void setList(boolean refresh, List<User> list) {
            // The blank view and header change only when refresh is true. The header shows only while
            // there are users, so the contacts entry is hidden together with an empty list.
            if(refresh) {
                if (EmptyCheckUtil.hasCollectionItems(list)) {
                    blankView.setVisibility(View.GONE);
                    headerView.setVisibility(View.VISIBLE);
                } else {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.setInfo(null);
                    headerView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public List<User> loadPage(int i) {
            // Paging goes by offset, not page number, and the page argument is unused. The request
            // starts after the users already shown; for example, 20 loaded users give
            // getRecentUsers(20). With no data yet, the method returns null instead of making a
            // request.
            return EmptyCheckUtil.hasCollectionItems(listView.getData()) ?
                    ServerApi.getRecentUsers(listView.getData().size()) :
                    null;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean isLoadFromLocal, boolean isSilent) {
        super.loadData(resultCallback, isLoadFromLocal, isSilent);
        listView.startRefresh();
    }

}
