package cn.galvivo.modules.main.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.main.ui.views.MineHeaderView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The "mine" tab of MainActivity: the user's header (MineHeaderView with its entry grid and
 * banners) above the list of entries the server configures for the user; each entry opens its
 * route. Logged out, the header asks to log in and the entries are empty.
 */
public class MineFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private MineHeaderView headerView;
    private ListView listView;
    private final List<MineHeaderView.MineItem> listItems = new ArrayList<>();
    private MineListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_mine, container, false);
        headerView = new MineHeaderView(getContext());
        listView.addHeaderView(headerView, null, false);
        adapter = new MineListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        EventBus.getDefault().register(this);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadUser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        loadUser();
    }

    /**
     * Shows the stored user at once, then the server's copy of it with its counts and entries.
     */
    private void loadUser() {
        if (headerView == null) return;
        if (!ServerApi.isLoggedIn()) {
            headerView.bindUser(null);
            listItems.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        headerView.bindUser(ServerApi.getCurrentUser());
        final Integer userId = ServerApi.getCurrentUserId();
        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... params) {
                return ServerApi.fetchUser(userId, null, null);
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null || headerView == null || !ServerApi.isLoggedIn()) return;
                headerView.bindUser(user);
                headerView.bindConfig(user.userConfig);
                listItems.clear();
                if (user.userConfig != null && user.userConfig.listItems != null) {
                    listItems.addAll(user.userConfig.listItems);
                }
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MineHeaderView.MineItem) {
            UnifyJumpHandler.INS.jump(getActivity(), ((MineHeaderView.MineItem) item).route, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        headerView = null;
    }

    private class MineListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine_list, parent, false);
            }
            MineHeaderView.MineItem item = listItems.get(position);
            ImageLoader.loadImage(parent.getContext(), item.icon_url, 0, (ImageView) view.findViewById(R.id.item_img));
            ((TextView) view.findViewById(R.id.item_desc)).setText(item.desc);
            ((TextView) view.findViewById(R.id.item_info)).setText(item.info);
            TextView newCount = (TextView) view.findViewById(R.id.item_tv_new_count);
            newCount.setVisibility(EmptyCheckUtil.isNotEmpty(item.new_count) ? View.VISIBLE : View.GONE);
            newCount.setText(item.new_count);
            return view;
        }
    }
}
