/*
 * Lists the posts a user has joined, requested with the "joined" type, in a pull-to-refresh list
 * with an empty view for an empty first page. An anonymous PostListAdapter handles item clicks,
 * refresh and load-more. Refresh reloads with no cursor, load-more passes the last post's seq, and
 * loadPosts replaces or appends accordingly. In share mode within a PostAndGroupActivity, a tap
 * sends the post id through a SelectGroupOrUserPostEvent and finishes the activity instead of
 * opening the post.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.model.bean.PostList;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.PostListAdapter;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostJoinFragment extends BaseFragment {
    /**
     * Bundle key for the user id, written by newInstance and read in onCreate.
     */
    private static final String ARG_USER_ID = "user_id";

    private Integer userId;
    /**
     * Taken from the "share" argument and honoured only when activity is set.
     */
    private boolean shareMode;

    private XBaseView<PostBar, PostListAdapter.PostViewHolder> listView;
    private BlankView emptyView;

    /**
     * Non-null only when the fragment sits in a PostAndGroupActivity, which the share-mode branch
     * needs to finish.
     */
    private PostAndGroupActivity activity;
    protected int pageSize = 20;
    /**
     * Reported to the adapter by getListType.
     */
    protected String postType = "followed";

    protected PostListAdapter.STYLE style = PostListAdapter.STYLE.normal;

    /**
     * Acts as the single listener for clicks, pulls and load-more after setUnifyListener in
     * onCreateView.
     */
    PostListAdapter<PostListAdapter.PostViewHolder> adapter = new PostListAdapter() {

        @Override
        public void onItemClick(View v, Object item) {
            PostBar post = (PostBar) item;
            onPostClick(v, post);
        }

        @Override
        public Object createHolder(View view, boolean addHeaderItem) {
            return newViewHolder(view, addHeaderItem);
        }

        @Override
        protected Context getLoaderContext() {
            return PostJoinFragment.this.getActivity();
        }

        public PostViewHolder newViewHolder(View convertView, boolean addHeaderItem) {
            return new PostViewHolder(convertView, addHeaderItem);
        }

        @Override
        protected PostListAdapter.STYLE getStyle() {
            return style;
        }

        @Override
        protected String getListType() {
            return postType;
        }

        public void onPostClick(View v, PostBar post) {
            if (activity != null && shareMode) {
                // Wraps the tapped post's server id as a one-element string list.
                SelectGroupOrUserPostEvent event = new SelectGroupOrUserPostEvent("");
                event.postIds = new ArrayList<>();
                event.postIds.add("" + post.getIdInServer());
                EventBus.getDefault().post(event);
                // Finishing right after the post closes the picking screen once a post is chosen.
                activity.finish();
            } else {
                ActivityDispatchManager.INS.startPostActivity(PostJoinFragment.this.getActivity(), post, 0);
            }
        }

        @Override
        public void onRefresh(boolean addHeaderItem) {
            loadPosts(null);
        }

        @Override
        public void onLoadMore(boolean addHeaderItem) {
            // Pages from the seq of the last post shown; an empty list requests nothing, so
            // load-more cannot turn into a full reload.
            List<PostBar> list = listView.getData();
            if (EmptyCheckUtil.hasCollectionItems(list)) {
                loadPosts(list.get(list.size() - 1).getSeq());
            }
        }
    };

    public static PostJoinFragment newInstance(Integer userId, boolean shareMode) {
        PostJoinFragment fragment = new PostJoinFragment();
        Bundle args = new Bundle();
        // The id is unboxed by putInt, so null is rejected here.
        args.putInt(ARG_USER_ID, userId);
        args.putBoolean("share", shareMode);
        fragment.setArguments(args);
        return fragment;
    }

    public PostJoinFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys give 0 for the id and false for share mode.
        userId = args.getInt(ARG_USER_ID);
        shareMode = args.getBoolean("share");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_creatorjoin, container, false);
        if (getContext() != null && getContext() instanceof PostAndGroupActivity) {
            activity = (PostAndGroupActivity) getContext();
        }

        listView = (XBaseView) view.findViewById(R.id.xbv_post_creat_join);
        emptyView = (BlankView) view.findViewById(R.id.blank_view);

        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), MyLinearLayoutManager.VERTICAL, false));
        listView.setPullRefreshEnable(true);
        // Connects the list to the adapter so that startRefresh in loadData ends in onRefresh and
        // loadPosts(null).
        listView.setUnifyListener(adapter);
        return view;
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean swipeRefresh, boolean fromCache) {
        // Unlike the created-posts list, the parent's loadData is not called; starting the list
        // refresh is the whole reload.
        listView.startRefresh();
    }

    /**
     * 网络请求
     * @param seq 分页游标，为 null 时重新加载
     */
    public void loadPosts(final String seq) {
        // Requests 20 joined posts for this user as a string id, starting after seq or from the
        // first page when seq is null.
        RetrofitManager.getInstance().getApi().getUserPosts("" + userId, seq, 20, "joined").enqueue(new Callback<PostList>() {
            @Override
            public void onResponse(Call<PostList> call, Response<PostList> response) {
                // Stopping both indicators covers a reply to either a refresh or a load-more.
                listView.stopRefresh();
                listView.stopLoadMore();
                if (response.body() != null) {
                    PostList postList = response.body();
                    // Only the first page, with seq null, replaces the items and decides the empty
                    // view; later pages are appended without touching it.
                    if (seq == null) {
                        listView.getItemAdapter().setItems(postList.posts);
                        toggleEmptyView(EmptyCheckUtil.isEmptyCollection(postList.posts));
                    } else {
                        listView.getItemAdapter().appendItems(postList.posts);
                    }
                } else {
                    // A reply without a body shows the empty view whatever page was asked for.
                    toggleEmptyView(true);
                }
            }

            @Override
            public void onFailure(Call<PostList> call, Throwable t) {
                // On failure only the indicators stop, and the list keeps its items.
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }

    /**
     * Shows the blank view with the prompt text stored under join_post_none, or hides it.
     */
    public void toggleEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.join_post_none));
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
