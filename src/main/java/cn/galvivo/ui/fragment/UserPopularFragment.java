/*
 * Shows a ranked, load-more list of users for one channel, sub type and date, where each user row
 * has a follow button. onCreate reads the query parameters from the arguments, and onCreateView
 * wires the list view to the inner UserListAdapter. loadData then starts the first load through
 * dataLoader, and later pages come through onLoadMore. The adapter binds each row's rank, avatar,
 * name and follow state, and a tap opens that user's detail screen.
 */
package cn.galvivo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.Channel;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.List;

public class UserPopularFragment extends BaseFragment {
    /**
     * Packs all three query parameters into the arguments, because onCreate reads them from there
     * and not from constructor state.
     */
    public static UserPopularFragment newInstance(String subType, int channelId, String date) {
        UserPopularFragment fragment = new UserPopularFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sub_type", subType);
        bundle.putInt("channel_id", channelId);
        bundle.putString("date", date);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String subType;
    private int channelId;
    /**
     * Can be null, either from the initializer or when newInstance was given a null date; it is
     * passed to the server as given.
     */
    private String date = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        subType = bundle.getString("sub_type");
        channelId = bundle.getInt("channel_id");
        date = bundle.getString("date");
    }

    private XBaseView<User, UserListAdapter.UserViewHolder> listView;
    private UserListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_slide_popular, container, false);
        // The list view calls back into the adapter for layout, holder creation, binding, clicks
        // and load-more, once it is registered with setUnifyListener below.
        listView = (XBaseView) root.findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Pull-to-refresh is turned off, so new data only arrives through loadData and load-more.
        listView.setPullRefreshEnable(false);

        adapter = new UserListAdapter();
        listView.setUnifyListener(adapter);

        return root;
    }


    @Override
    protected void loadData(ResultCallback callback, boolean refresh, boolean fromUser) {

        // Ignores the callback and both flags. Every call asks the adapter to reload from
        // dataLoader with the load_data message and a 0 argument.
        adapter.refreshData(listView, getActivity(), R.string.load_data, 0, dataLoader, false);
    }

    public class UserListAdapter extends BaseListLoader {

        @Override
        protected Context getLoaderContext() {
            return UserPopularFragment.this.getContext();
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_user_popular;
        }

        @Override
        public Object createHolder(View root, boolean isItem) {
            // The holder only looks up its child views when isItem is true, so non-item holders
            // have null fields.
            return newViewHolder(root, isItem);
        }

        @Override
        public void bindItem(Object holder, int index, Object item, int itemCount) {
            renderItem((UserViewHolder) holder, index, (User) item, itemCount);
        }

        @Override
        public void onItemClick(View view, Object item) {
            openUserDetail(view, (User) item);
        }

        @Override
        public void onLoadMore(boolean isLoadMore) {
            // Goes through the outer adapter field, which is this same instance, and pulls the
            // next page from dataLoader.
            adapter.loadMore(listView, dataLoader);
        }

        public void openUserDetail(View view, User user) {

            // Passes the user's server id as the "user_id" extra so the detail screen knows which
            // user to show.
            Intent intent = new Intent(getLoaderContext(), NewUserDetailFontActivity.class);
            intent.putExtra("user_id", user.getIdInServer());
            UserPopularFragment.this.startActivity(intent);
        }

        public void renderItem(UserViewHolder holder, int index, User user, int itemCount) {
            // Only the first row shows the top block, and every other row hides it explicitly
            // because holders are recycled.
            if (index == 0) {
                holder.topBlock.setVisibility(View.VISIBLE);
            } else {
                holder.topBlock.setVisibility(View.GONE);
            }

            //排名处理
            if (index < 3) {
                holder.rankImage.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.GONE);
                if (index == 0) {
                    holder.rankImage.setImageResource(R.drawable.rank1);
                } else if (index == 1) {
                    holder.rankImage.setImageResource(R.drawable.rank2);
                } else {
                    holder.rankImage.setImageResource(R.drawable.rank3);
                }
            } else {
                holder.rankImage.setVisibility(View.GONE);
                holder.rankText.setVisibility(View.VISIBLE);
                holder.rankText.setText((index + 1) + "");
            }

            //头像和名字
            holder.headIcon.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());
            holder.nameMedal.bindUser(user);

            //关注按钮
            if (StateIconHelper.applyFollowState(user.getFollowState(), holder.followButton, user.getIdInServer().intValue())) {
                FollowClickListener followClickListener = new FollowClickListener((Activity) getLoaderContext(), user, holder.followButton, subType);
                holder.followButton.setOnClickListener(followClickListener);
            }
        }

        public UserViewHolder newViewHolder(View root, boolean isItem) {
            return new UserViewHolder(root, isItem);
        }

        public class UserViewHolder extends ItemViewHolder {
            public View topBlock;
            public ImageView rankImage;
            public TextView rankText;
            public HeadIconView headIcon;
            public NameMedalView nameMedal;
            public ImageView followButton;

            /**
             * Only item views contain these child ids, so the lookups are skipped for other
             * holders.
             */
            public UserViewHolder(View root, boolean isItem) {
                super(root, isItem);
                if (isItem) {
                    topBlock = root.findViewById(R.id.top_block);
                    rankImage = (ImageView) root.findViewById(R.id.rank_image);
                    rankText = (TextView) root.findViewById(R.id.rank_text);
                    headIcon = (HeadIconView) root.findViewById(R.id.head_icon_view);
                    nameMedal = (NameMedalView) root.findViewById(R.id.name_medal_view);
                    followButton = (ImageView) root.findViewById(R.id.follow);
                }
            }
        }
    }


    /**
     * Pages through the channel 20 users at a time. The first load sends a null offset and later
     * pages send an explicit offset. A null channel from the server becomes a null list.
     */
    public BaseListLoader.EmptyDataSource dataLoader = new BaseListLoader.EmptyDataSource<User>() {

        @Override
        public List<User> fetchList(boolean pull) {
            Channel channel = ServerApi.getChannel(channelId, null, 20, subType, date);
            // The channel's feeds are cast unchecked to users, which relies on the server
            // returning user entries for this channel.
            return channel != null ? (List<User>) channel.getFeeds() : null;
        }

        @Override
        public List<User> loadPage(int offset) {

            Channel channel = ServerApi.getChannel(channelId, offset, 20, subType, date);
            return channel == null ? null : (List<User>) channel.getFeeds();
        }

        @Override
        public boolean isEmpty() {
            // Always reports empty, whatever has been loaded.
            return true;
        }
    };

}
