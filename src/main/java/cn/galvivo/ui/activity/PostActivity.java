/*
 * Shows one post (a group-like bar) with a collapsing header, a contributor strip and paged tabs
 * for works, discussion and an optional "mine" works tab. The PostBar comes either from a
 * background load by the "post_id" extra or from a serialized "post" extra. initViews only runs
 * once postBar is set; it then refreshes the post from the server through fetchPostFromServer, and
 * bindPostInfo fills the header from the result. The followed and followedChanged fields record
 * whether the follow state has changed, and the discussion tab reads that flag. The group's
 * Tencent IM receive-message option is read from the IM group list, flipped through a server room
 * id, and carried on postBar.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.bean.eventbus.DeletePostMaterialEvent;
import cn.galvivo.bean.eventbus.JoinPostEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.fragment.PostDiscussFragment;
import cn.galvivo.ui.fragment.PostWorkFragment;
import cn.galvivo.ui.view.ListPopupWindow;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;

import com.baidu.mobstat.StatService;
import com.tencent.TIMCallBack;
import com.tencent.TIMGroupBaseInfo;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMManager;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener, View.OnClickListener, LiveEventListener {
    /**
     * Boxed from getIntExtra with a default of 0, so 0 means no id was passed and the activity
     * falls back to the serialized post.
     */
    private Integer postId;
    private List<String> tabTitles;
    private List<BaseFragment> fragments;
    private PostBar postBar;
    private Context context;

    private PostDiscussFragment discussFragment;
    private PostWorkFragment workFragment;
    private PostWorkFragment mineWorkFragment;

    //顶部
    private AppBarLayout appBarLayout;
    private View topBarView;
    private View topBox;
    private ImageView backButton;
    private TextView titleView;
    private ImageView postCardButton;
    private ImageView settingButton;

    private ImageView logoImage;
    private TextView nameView, infoView;
    private TextView integralView, memberCountView, sceneCountView, worksCountView;

    private CommonFragmentPagerAdapter pagerAdapter;
    private V4TopPagerView<String> topPagerView;
    private ViewPager viewPager;

    private View sendWorkBox;
    private TextView sendWorkView;
    private View sendMaterialBox;
    private TextView sendMaterialView;

    private View contributionBox;
    private TextView contributionNoneView;
    private RecyclerView contributionRecyclerView;
    private ContributionAdapter contributionAdapter;

    /**
     * Optional intent extra; when present, the first server refresh opens LocalVideoActivity with
     * it once and then clears it.
     */
    private String slideCode;
    private LoginPresenter groupPresenter;
    /**
     * Set by ensureLoggedIn: true when the login comes from startGroupPresenter, false from the
     * invite menu item; read after a LoginEvent to decide whether to retry the IM group login.
     */
    private boolean pendingFollow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        setContentView(R.layout.activity_post);
        context = this;
        postId = getIntent().getIntExtra("post_id", 0);
        if (postId != 0) {
            loadPost(postId);
        } else {
            postBar = (PostBar) getIntent().getSerializableExtra("post");
            if (postBar == null || postBar.getIdInServer() == null) {
                finish();
                return;
            }
            initViews();
        }
    }

    @Override
    protected JSONObject getResumeStatData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("post_id", postId != null ? postId : postBar != null ? "" + postBar.getIdInServer() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Binds the header, tab and footer views. It must run after postBar is assigned because both
     * fragments are created from it and the refresh at the end reads its server id.
     */
    private void initViews() {
        this.slideCode = getIntent().getStringExtra("slideCode");
        topBarView = findViewById(com.moxin.caipai.R.id.top_bar);

        topBox = findViewById(R.id.top_box);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        postCardButton = (ImageView) findViewById(R.id.post_card);
        postCardButton.setOnClickListener(this);
        settingButton = (ImageView) findViewById(R.id.setting);
        settingButton.setOnClickListener(this);

        logoImage = (ImageView) findViewById(R.id.first_page);
        nameView = (TextView) findViewById(R.id.post_name);
        infoView = (TextView) findViewById(R.id.post_info);
        integralView = (TextView) findViewById(R.id.integral);
        integralView.setOnClickListener(this);
        memberCountView = (TextView) findViewById(R.id.member_count);
        memberCountView.setOnClickListener(this);
        sceneCountView = (TextView) findViewById(R.id.scene_count);
        worksCountView = (TextView) findViewById(R.id.works_count);

        topPagerView = (V4TopPagerView<String>) findViewById(R.id.top_pager_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // tabTitles and fragments are kept index-aligned: title i labels page i, and the "mine"
        // menu item appends to both together.
        tabTitles = new ArrayList<>();
        tabTitles.add(MyApplication.getResString(R.string.zuopin));
        tabTitles.add(MyApplication.getResString(R.string.talk_part));

        fragments = new ArrayList<>();
        workFragment = PostWorkFragment.newInstance(postBar, "popularity");
        fragments.add(workFragment);
        discussFragment = PostDiscussFragment.newInstance(postBar);
        fragments.add(discussFragment);

        pagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps every page alive, including the optional third "mine" tab, so their
        // fragments keep state while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
        topPagerView.adjustNavigator();
        topPagerView.setViewPager(viewPager);
        // Tab titles are plain strings, so the provider returns each title unchanged.
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String s) {
                return s;
            }
        });
        topPagerView.setObjectList(tabTitles);

        topBarView = findViewById(com.moxin.caipai.R.id.top_bar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        sendWorkBox = findViewById(R.id.send_work_box);
        sendWorkBox.setOnClickListener(this);
        // Page 0 (works) is selected first, so its footer button starts visible; onPageSelected
        // swaps the footer buttons later.
        sendWorkBox.setVisibility(View.VISIBLE);
        sendWorkView = (TextView) findViewById(R.id.send_work);
        sendMaterialBox = findViewById(R.id.send_material_box);
        sendMaterialBox.setOnClickListener(this);
        sendMaterialView = (TextView) findViewById(R.id.send_material);

        contributionBox = findViewById(R.id.contribution_box);
        contributionBox.setOnClickListener(this);
        contributionNoneView = (TextView) findViewById(R.id.contribution_none);
        contributionRecyclerView = (RecyclerView) findViewById(R.id.contribution_recycler_view);
        contributionRecyclerView.setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        contributionAdapter = new ContributionAdapter();
        contributionRecyclerView.setAdapter(contributionAdapter);

        // Both calls are asynchronous: the IM group list and the server refresh may finish in
        // either order, and each writes into postBar.
        syncGroupMessageOpt();
        fetchPostFromServer();
    }

    /**
     * Last receive option read from the IM group list; it is also copied into postBar, which the
     * menu and toggle read.
     */
    private TIMGroupReceiveMessageOpt messageOpt = null;

    /**
     * Loads the post by id on a background thread behind a progress dialog. On a null result the
     * screen finishes; otherwise the loaded post replaces postBar and the views are built.
     */
    private void loadPost(final Integer postId) {
        new AsyncTask<String, Void, PostBar>() {
            Dialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(PostActivity.this, getString(R.string.load_data));
            }

            @Override
            protected PostBar doInBackground(String... params) {
                return PostApi.getPostBar(postId);
            }

            @Override
            protected void onPostExecute(PostBar postBar) {
                super.onPostExecute(postBar);
                AppUtil.safeDismiss(progressDialog);
                if (postBar != null) {
                    PostActivity.this.postBar = postBar;
                    initViews();
                } else
                    finish();
            }
        }.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread after a login: it refreshes the post, since follow and rank data may
     * differ for the signed-in user. It retries the IM group login only when the login came from
     * startGroupPresenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final LoginEvent event) {
        if (event.getMsg().equals("login")) {
            fetchPostFromServer();
            if (pendingFollow) startGroupPresenter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final JoinPostEvent event) {
        postBar.setFollowed(true);
        updateFollowState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final DeletePostMaterialEvent event) {
    }

    /**
     * Refreshes postBar from the server in the background and binds it on the main thread. The
     * slideCode check runs whether or not the refresh succeeded.
     */
    private void fetchPostFromServer() {
        new AsyncTask<String, Void, ServerResponse>() {

            @Override
            protected ServerResponse doInBackground(String... params) {
                return fetchPost(params);
            }

            @Override
            protected void onPostExecute(ServerResponse response) {
                handleResponse(response);
            }

            protected ServerResponse fetchPost(String... params) {
                return PostApi.getPostInfo(postBar.getIdInServer(), false, true);
            }

            protected void handleResponse(final ServerResponse response) {
                if (response.getSuccess()) {
                    // Only a PostBar payload replaces the current post; a success without one
                    // keeps the old data and binds nothing.
                    if (response.getObject() != null && response.getObject() instanceof PostBar) {
                        postBar = (PostBar) response.getObject();
                        if (PostActivity.this != null && !PostActivity.this.isFinishing())
                            bindPostInfo();
                    }
                } else {
                    if (EmptyCheckUtil.hasText(response.getMsg())) {
                        ToastUtil.showToast(context, response.getMsg());
                    }
                }

                // slideCode is cleared right after use so later refreshes (for example after a
                // login) do not reopen the video screen. Request code 1043 makes the upload result
                // reorder the works tab in onActivityResult.
                if (EmptyCheckUtil.hasText(slideCode)) {
                    Intent i = new Intent(context, LocalVideoActivity.class);
                    i.putExtra("postId", postBar.getIdInServer());
                    i.putExtra("slideCode", slideCode);
                    startActivityForResult(i, 1043);
                    slideCode = null;
                }
            }

        }.execute();
    }

    /**
     * Copies the refreshed post into the header, counters, contributor strip and works fragment.
     */
    private void bindPostInfo() {
        // A post flagged as first-time clears the flag locally and opens the same user-picker
        // screen as the invite menu item, so the refreshed copy does not trigger it again.
        if (postBar.getFirst()) {
            postBar.setFirst(false);
            Intent i = new Intent(context, ColorVUserActivity.class);
            i.putExtra("postId", postBar.getIdInServer());
            startActivity(i);
        }

        if (EmptyCheckUtil.hasCollectionItems(postBar.getContributeUsers())) {
            contributionNoneView.setVisibility(View.GONE);
            contributionRecyclerView.setVisibility(View.VISIBLE);
            contributionAdapter.setContributors(postBar.getContributeUsers());
        } else {
            contributionNoneView.setVisibility(View.VISIBLE);
            contributionRecyclerView.setVisibility(View.GONE);
        }

        workFragment.rebindPostBar();
        // followed is synced before updateFollowState, so a bind on its own leaves followedChanged
        // false; only a later local follow change sets it.
        followed = postBar.getFollowed();
        updateFollowState();
        titleView.setText(postBar.getName());
        ImageLoader.loadImageFromServer(context, postBar.getLogoPath(), R.drawable.placeholder_160_90, logoImage);
        nameView.setText(postBar.getName());
        infoView.setText(postBar.getInfo());
        memberCountView.setText(getResources().getString(R.string.member) + " " + TextFormatUtil.formatCount(postBar.getFollowersCount()));
        integralView.setText(MyApplication.getResString(R.string.integral) + " " + TextFormatUtil.formatCount(postBar.getPostPoints()));
        sceneCountView.setText(MyApplication.getResString(R.string.material) + " " + TextFormatUtil.formatCount(postBar.getScenesCount()));
        worksCountView.setText(MyApplication.getResString(R.string.video) + " " + TextFormatUtil.formatCount(postBar.getVideosCount()));
    }

    /**
     * Recomputes followedChanged by comparing the previous followed value with postBar's current
     * one, then sets the footer labels. Example: followed false, and the user joins so
     * getFollowed() is true; followedChanged becomes true and the buttons show the send/upload
     * labels. A repeated call with no change resets followedChanged to false.
     */
    private void updateFollowState() {
        followedChanged = followed;
        followed = postBar.getFollowed();
        if (followedChanged != followed) {
            followedChanged = true;
        } else {
            followedChanged = false;
        }
        if (!postBar.getFollowed()) {
            // Non-members see either an apply label when the post needs admin approval or a plain
            // join label; both footer buttons get the same text.
            if (postBar.getAdminAgree()) {
                sendWorkView.setText(MyApplication.getResString(R.string.apply_join));
                sendMaterialView.setText(MyApplication.getResString(R.string.apply_join));
            } else {
                sendWorkView.setText(MyApplication.getResString(R.string.join));
                sendMaterialView.setText(MyApplication.getResString(R.string.join));
            }
        } else {
            sendWorkView.setText(MyApplication.getResString(R.string.send_work));
            sendMaterialView.setText(MyApplication.getResString(R.string.upload_));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == postCardButton) {
            Intent i = new Intent(this, PostCardActivity.class);
            i.putExtra("post", postBar);
            i.putExtra("isPost", true);
            startActivityForResult(i, 3011);
        } else if (v == settingButton) {
            showPopMenu();
        } else if (v == integralView) {
            Intent i = new Intent(context, IntegralActivity.class);
            i.putExtra("post", postBar);
            startActivity(i);
        } else if (v == memberCountView) {
            Intent i = new Intent(context, PostUserListActivity.class);
            i.putExtra("postBar", postBar);
            startActivity(i);
        } else if (v == sendWorkBox) {
            // Members go straight to uploading a video; non-members first go through the join
            // flow, which may ask for login or an application.
            if (postBar.getFollowed()) {
                Intent i = new Intent(context, LocalVideoActivity.class);
                i.putExtra("postId", postBar.getIdInServer());
                i.putExtra("post", postBar);
                startActivityForResult(i, 1043);
            } else {
                followPost(true);
            }
        } else if (v == sendMaterialBox) {
            // For members, the material button does nothing here.
            if (!postBar.getFollowed()) {
                followPost(true);
            }
        } else if (v == contributionBox) {
            Intent i = new Intent(this, PostHonorActivity.class);
            i.putExtra("post_id", postBar.getIdInServer());
            startActivity(i);
        }
    }

    /**
     * Guards the "mine" menu item so the extra tab and fragment are added at most once per
     * activity instance.
     */
    private boolean mineAdded = false;

    /**
     * Builds the settings menu from the post's rank string and follow state, then shows it under
     * the settings button. Rank "30" gets the edit item instead of exit. Rank "30" or "20" also
     * gets the applications item with its pending count.
     */
    private void showPopMenu() {
        List<PopStringItem> items = new ArrayList<>();
        if ("30".equals(postBar.getRank())) {
            items.add(new PopStringItem("update", MyApplication.getResString(R.string.change_post_info)));
        } else if (postBar.getFollowed()) {
            items.add(new PopStringItem("unfollow", MyApplication.getResString(R.string.exit_post)));
        }
        if (postBar.getFollowed()) {
            if (!mineAdded)
                items.add(new PopStringItem("mine", MyApplication.getResString(R.string.add_mine)));
            items.add(new PopStringItem("invite", MyApplication.getResString(R.string.my_colorv_friends)));
        }
        items.add(new PopStringItem("member", MyApplication.getResString(R.string.member_list)));
        if ("30".equals(postBar.getRank()) || "20".equals(postBar.getRank())) {
            items.add(new PopStringItem("apply", 0, MyApplication.getResString(R.string.apply_message), postBar.getNewAppliesCount()));
        }
        // The message toggle item appears only when the option is NotReceive or ReceiveAndNotify;
        // any other value, including none synced yet, leaves it out.
        if (TIMGroupReceiveMessageOpt.NotReceive.equals(postBar.getMessageOpt())) {
            String msgHint = MyApplication.getResString(R.string.cancel_close_message);
            items.add(new PopStringItem("message_opt", msgHint));
        } else if (TIMGroupReceiveMessageOpt.ReceiveAndNotify.equals(postBar.getMessageOpt())) {
            String msgHint = MyApplication.getResString(R.string.close_message);
            items.add(new PopStringItem("message_opt", msgHint));

        }

        ListPopupWindow pop = new ListPopupWindow(this, items, new ListPopupWindow.OnPopItemClickListener() {
            @Override
            public void onClick(PopStringItem item) {
                if (item.getId().equals("unfollow")) {
                    followPost(false);
                } else if (item.getId().equals("update")) {
                    Intent i = new Intent(context, EditPostActivity.class);
                    i.putExtra("post", postBar);
                    startActivityForResult(i, 1046);
                } else if (item.getId().equals("member")) {
                    Intent i = new Intent(context, PostUserListActivity.class);
                    i.putExtra("postBar", postBar);
                    startActivity(i);
                } else if (item.getId().equals("mine")) {
                    // Adds the third tab: the title and fragment are appended together so their
                    // indexes stay aligned. The adapter is notified before the tab strip is
                    // refreshed, and then the pager jumps to the new last page.
                    mineAdded = true;
                    tabTitles.add(MyApplication.getResString(R.string.mine));
                    mineWorkFragment = PostWorkFragment.newInstance(postBar, "mine");
                    fragments.add(mineWorkFragment);
                    pagerAdapter.notifyDataSetChanged();
                    topPagerView.setObjectList(tabTitles);
                    viewPager.setCurrentItem(tabTitles.size() - 1);
                } else if (item.getId().equals("invite")) {
                    StatService.onEvent(context, "invite_colorv_friends", "");
                    // Invite requires a server login. If there is none, the login screen opens
                    // with pendingFollow false, so the later LoginEvent does not start the IM
                    // group login.
                    if (!ensureLoggedIn(false)) {
                        return;
                    }
                    Intent i = new Intent(context, ColorVUserActivity.class);
                    i.putExtra("postId", postBar.getIdInServer());
                    startActivity(i);
                } else if (item.getId().equals("apply")) {
                    Intent i = new Intent(context, PostApplyActivity.class);
                    i.putExtra("postBar", postBar);
                    // The pending count is cleared locally before the screen opens, so the next
                    // menu build shows no count.
                    postBar.setNewAppliesCount(0);
                    startActivity(i);
                } else if (item.getId().equals("message_opt")) {
                    toggleMessageOpt(postBar);
                }
            }
        });
        pop.showAsDropDown(settingButton, -AppUtil.dp2px(8), -AppUtil.dp2px(8), Gravity.END);
    }

    /**
     * Flips the IM receive option for the post's group. The room id comes from the server first;
     * the option is flipped on the bar before the IM call and flipped back in onError. Example:
     * with NotReceive, the bar becomes ReceiveAndNotify, and on success the discussion view is
     * restored. With ReceiveAndNotify, the bar becomes NotReceive, and success does nothing more.
     */
    private void toggleMessageOpt(final PostBar bar) {
        new AsyncTask<String, Void, Map<String, String>>() {
            Dialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(context, context.getString(R.string.loading_data));
            }

            @Override
            protected Map<String, String> doInBackground(String... params) {
                return requestMessageOpt(params);
            }

            @Override
            protected void onPostExecute(Map<String, String> map) {
                handleRoomResult(map);
            }

            protected Map<String, String> requestMessageOpt(String... params) {
                return ServerApi.getPostRoomInfo(bar.getIdInServer().toString());
            }

            protected void handleRoomResult(final Map<String, String> map) {
                AppUtil.safeDismiss(progressDialog);
                super.onPostExecute(map);
                final String roomId = map.get("room_id");
                // A non-empty error message wins over a room id; without either, nothing changes
                // and no toast is shown.
                if (EmptyCheckUtil.hasText(map.get("error_msg"))) {
                    ToastUtil.showToast(PostActivity.this, getString(R.string.submit_fail));
                } else if (EmptyCheckUtil.hasText(roomId)) {
                    if (TIMGroupReceiveMessageOpt.NotReceive.equals(bar.getMessageOpt())) {
                        bar.setMessageOpt(TIMGroupReceiveMessageOpt.ReceiveAndNotify);
                    } else {
                        bar.setMessageOpt(TIMGroupReceiveMessageOpt.NotReceive);
                    }
                    TIMGroupManager.getInstance().modifyReceiveMessageOpt(roomId, bar.getMessageOpt(), new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {
                            ToastUtil.showToast(PostActivity.this, getString(R.string.submit_fail));
                            if (TIMGroupReceiveMessageOpt.NotReceive.equals(bar.getMessageOpt())) {
                                bar.setMessageOpt(TIMGroupReceiveMessageOpt.ReceiveAndNotify);
                            } else {
                                bar.setMessageOpt(TIMGroupReceiveMessageOpt.NotReceive);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            if (!TIMGroupReceiveMessageOpt.NotReceive.equals(bar.getMessageOpt()))
                                discussFragment.restoreDiscussView();
                        }
                    });
                }

            }
        }.execute();
    }

    /**
     * Follows or unfollows the post for a logged-in user. Without a server login it only opens the
     * login screen. A follow on a post that needs admin approval opens the application screen
     * instead of calling the API.
     */
    private void followPost(final boolean follow) {
        if (ServerApi.isLoggedIn()) {
            if (postBar.getAdminAgree() && follow) {
                Intent i = new Intent(context, ApplyJoinPostActivity.class);
                i.putExtra("postId", postBar.getIdInServer());
                startActivity(i);
            } else
                new AsyncTask<String, Void, Boolean>() {
                    private Dialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = AppUtil.showProgressDialog(PostActivity.this, MyApplication.getResString(R.string.submit));
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        return runFollowRequest(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onFollowResult(result);
                    }

                    protected Boolean runFollowRequest(String... params) {
                        boolean result = false;
                        if (follow) {
                            result = PostApi.followPost(postBar.getIdInServer());
                        } else {
                            result = PostApi.unfollowPost(postBar.getIdInServer());
                        }
                        return result;
                    }

                    protected void onFollowResult(Boolean result) {
                        AppUtil.safeDismiss(progressDialog);
                        // Only a true result changes state; on failure the dialog closes and the
                        // screen stays as it was.
                        if (result) {
                            postBar.setFollowed(follow);
                            // After any successful follow or unfollow the local rank becomes "10",
                            // which removes the rank-dependent edit and applications menu items.
                            postBar.setRank("10");
                            updateFollowState();
                            // An unfollow ends the screen and returns operation "unfollow" so the
                            // caller can update its list.
                            if (!follow) {
                                Intent i = new Intent();
                                i.putExtra("operation", "unfollow");
                                setResult(RESULT_OK, i);
                                finish();
                            }
                        }
                    }
                }.execute();
        } else {
            RegisterAndLoginActivity.start10(this, true, false);
        }
    }

    /**
     * Asks the IM SDK for the user's group list and copies the receive option of the first group
     * whose id contains the post's server id text. If that fails, the option on postBar is left
     * unchanged.
     */
    private void syncGroupMessageOpt() {
        TIMGroupManager.getInstance().getGroupList(new TIMValueCallBack() {
            @Override
            public void onSuccess(Object object) {
                handleGroupList((List<TIMGroupBaseInfo>) object);

            }
            @Override
            public void onError(int i, String s) {
                //获取群列表失败
            }

            public void handleGroupList(List<TIMGroupBaseInfo> groups) {
                for (TIMGroupBaseInfo group : groups) {
                    if (group.getGroupId().contains(postBar.getIdInServer().toString())) {
                        messageOpt = group.getSelfInfo().getRecvMsgOption();
                        postBar.setMessageOpt(messageOpt);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns true when the app server session exists. Otherwise it records whether the IM group
     * login should be retried after a login, opens the login screen and returns false.
     */
    private boolean ensureLoggedIn(boolean followAfterLogin) {
        if (ServerApi.isLoggedIn()) {
            return true;
        } else {
            pendingFollow = followAfterLogin;
            RegisterAndLoginActivity.start10(PostActivity.this, true, false);
            return false;
        }
    }

    /**
     * Header collapse ratio from 0 to 1, written by onOffsetChanged and read by
     * onContributionScrollIdle.
     */
    float alpha = 0;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        DebugLog.debug("offset-->" + offset);
        alpha = Math.abs(offset * 1.0f / ((float) (AppUtil.dp2px(180) + offset)));
        if (alpha > 1f) {
            alpha = 1f;
        }
        if (alpha < 0) {
            alpha = 0f;
        }
        DebugLog.debug("alpha-->" + alpha);
        topBarView.setAlpha(alpha);
        topBox.setAlpha(1f - alpha);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onActivityResult(requestCode, resultCode, data);
        }
        // After a successful video upload the works tab switches to the "latest" order so the new
        // work appears.
        if (requestCode == 1043 && resultCode == RESULT_OK) {
            workFragment.changeOrder("latest", true);
        } else if (requestCode == 3011 && resultCode == RESULT_OK) {
            // The post card screen returns an operation string: "delete" is passed back to this
            // screen's caller before finishing, and follow or unfollow only update local state.
            String operation = data.getStringExtra("operation");
            if (operation.equals("delete")) {
                Intent i = new Intent();
                i.putExtra("operation", "delete");
                setResult(RESULT_OK, i);
                finish();
            } else if (operation.equals("follow")) {
                postBar.setFollowed(true);
                updateFollowState();
            } else if (operation.equals("unfollow")) {
                postBar.setFollowed(false);
                updateFollowState();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        sendWorkBox.setVisibility(View.GONE);
        sendMaterialBox.setVisibility(View.GONE);
        if (position == 0) {
            sendWorkBox.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            // Opening the discussion tab collapses the header. It needs the IM login: without it
            // the group login starts, and onReady refreshes the tab later. With it, the tab gets
            // the pending follow-change flag, which is then cleared so it is delivered only once.
            appBarLayout.setExpanded(false, true);
            if (!isLoggedIn()) {
                startGroupPresenter();
            } else {
                discussFragment.refreshOnOpt(followedChanged, postBar.getMessageOpt());
                followedChanged = false;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Starts the IM group login only when the app server session exists. Otherwise
     * ensureLoggedIn(true) sends the user to log in, and the LoginEvent handler calls back here.
     * The presenter is created once and reused.
     */
    public void startGroupPresenter() {
        if (ensureLoggedIn(true)) {
            if (groupPresenter == null) {
                groupPresenter = new LoginPresenter(this, this);
            }
            groupPresenter.login();
        }
    }

    @Override
    public void onResult(boolean result, String error) {
    }

    /**
     * Checks the IM session, not the app server session: an IM login user must exist and the local
     * profile id must be non-null and non-empty.
     */
    public boolean isLoggedIn() {
        return TIMManager.getInstance().getLoginUser() != null && MySelfInfo.getInstance().getId() != null && !MySelfInfo.getInstance().getId().equals("");
    }

    @Override
    public void onReady() {
        syncGroupMessageOpt();
        discussFragment.refreshOnOpt(followedChanged, postBar.getMessageOpt());
    }

    private boolean followedChanged;// 对该post是否进行过关注动作
    private boolean followed;// 当前post是否被关注

    /**
     * Once a scroll settles, it hides the works fragments' top boxes when the header is fully
     * collapsed (alpha exactly 1) and shows them otherwise. The "mine" fragment is only touched
     * after it has been added.
     */
    public void onContributionScrollIdle(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (alpha == 1f) {
                workFragment.hideTopBox();
                if (mineWorkFragment != null) mineWorkFragment.hideTopBox();
            } else {
                workFragment.showTopBox();
                if (mineWorkFragment != null) mineWorkFragment.showTopBox();
            }
        }
    }

    /**
     * Horizontal list of contributor avatars. bindPostInfo sets the list, and the position marker
     * shows 1-based ranks for the first three only.
     */
    class ContributionAdapter extends RecyclerView.Adapter<ContributionAdapter.ContributionViewHolder> {

        private List<User> contributors;

        @Override
        public ContributionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ContributionViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Replaces the list reference and redraws all items; a null or empty list yields zero
         * items.
         */
        public void setContributors(List<User> contributors) {
            this.contributors = contributors;
            notifyDataSetChanged();
        }

        public ContributionViewHolder inflateItemView(ViewGroup parent, int viewType) {
            return new ContributionViewHolder(LayoutInflater.from(context).inflate(R.layout.contribution_item, parent, false));
        }

        public void bindItem(ContributionViewHolder holder, int position) {
            User user = contributors.get(position);
            cn.galvivo.util.helper.ImageLoader.loadImage(holder.headImage, user.getIcon(), null, R.mipmap.mine_unlogin, false);
            // Position 0 shows "1". Positions above 2 keep their text but are INVISIBLE rather
            // than GONE, so every avatar keeps the same layout width.
            holder.rankView.setText("" + (position + 1));
            if (position <= 2) {
                holder.rankView.setVisibility(View.VISIBLE);
            } else {
                holder.rankView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return EmptyCheckUtil.hasCollectionItems(contributors) ? contributors.size() : 0;
        }

        class ContributionViewHolder extends RecyclerView.ViewHolder {
            public ImageView headImage;
            public TextView rankView;

            public ContributionViewHolder(View itemView) {
                super(itemView);
                headImage = (ImageView) itemView.findViewById(R.id.head_image);
                rankView = (TextView) itemView.findViewById(R.id.rank);
            }
        }

    }

    /**
     * Exposes the current post, which is replaced after each server refresh, so callers should not
     * keep an old reference.
     */
    public PostBar getPostBar() {
        return postBar;
    }
}
