/*
 * Binds a feed of QuanData rows into one post_detail_item layout, picking the card to show from
 * the runtime type of each row's target and from whether the row's option is "forward". bindItem
 * first hides every content block and then reveals only the chosen one, because holders are reused
 * for different rows. Each holder owns one ItemClickListener, which bindItem re-points at the
 * bound row; it sends clicks by view id to likes, comments, shares, gifts and screen launches. The
 * adapter remembers the row last opened for comments (currentQuan) and for gifting (giftQuan), so
 * that later calls to refreshCurrentItem, addComment and onGiftSent update that same object and
 * redraw its row. Subclasses supply loading, liking, the setting-button decision and the setting
 * menu.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.OutShare;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.modules.av.presenter.GroupLiveEnterPresenter;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.av.ui.activity.LivePlayBackActivity;
import cn.galvivo.modules.group.activity.GroupCardActivity;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.HelpContentItem;
import cn.galvivo.modules.main.model.bean.QuanGroup;
import cn.galvivo.modules.main.model.bean.QuanGroupLive;
import cn.galvivo.modules.main.model.bean.QuanPicture;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.activity.VideoPlayWithCommentActivity_B;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.modules.topic.activity.TopicDetailActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.PostForward;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Statuse;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.CommentDetailActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.hanlder.PostOpenHandler;
import cn.galvivo.ui.adapter.PhotoGridAdapter;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.TextFormatUtil;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses implement loadQuan and requestLike, which this class calls off the main thread, and
 * also shouldShowFollow and showSettingMenu. The three overrides of the base refresh-view adapter
 * below forward to this class's own holder factory and bind methods.
 */
public abstract class QuanAdapter2 extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

    /**
     * Passed to the share parameters and the video player launcher through setDmTrace, together
     * with each row's dm_item_id. They stay null unless a caller assigns them.
     */
    public String traceId, sceneId;
    /**
     * Sent as the "kind" extra when the more-comments link opens the comment detail screen.
     */
    protected String commentKind;
    protected Context context;
    protected List<QuanData> dataList;
    /**
     * When true, the follow button appears for authors whose follow state is 0. The OutShare
     * branch hides the button again whatever this flag says.
     */
    protected boolean showFollow;
    /**
     * Handed to every video, detail and VIP screen that a row starts.
     */
    protected String sourcePage;
    /**
     * Positions at which the near-end callback has already fired. Binding the same row again while
     * scrolling back and forth therefore does not request another page. clearShownPositions resets
     * it.
     */
    private Set<Integer> shownPositions = new HashSet<>();
    /**
     * Optional; each call checks it for null first.
     */
    private NearEndListener nearEndListener;
    /**
     * Needed only by moveToTop, to scroll back to the first row; set through setRecyclerView.
     */
    private RecyclerView recyclerView;
    /**
     * Row whose comment screen or video screen was opened last. refreshCurrentItem, addComment and
     * removeCurrentItem all act on it, and it stays null until such a click.
     */
    private QuanData currentQuan;
    /**
     * Row whose gift dialog was opened last. onGiftSent adds to the counts only when the event's
     * item id matches this row's id.
     */
    private QuanData giftQuan;
    /**
     * Both handlers are created on first use in the click listener and then shared by all rows.
     */
    private PostOpenHandler postBarHandler;
    private LiveOptionHandler liveHandler;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isHeader) {
        // The cast holds because both holder factories below create QuanViewHolder instances.
        bindItem((QuanViewHolder) holder, position, isHeader);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return newHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int type, boolean isHeader) {
        // Ignores the view type and the header flag: every row uses the same layout and the full
        // set of view lookups.
        return inflateHolder(vg, type, isHeader);
    }

    /**
     * Stores only the context; dataList stays null until setDataList runs.
     */
    public QuanAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Lets the near-end callback fire again at positions that already triggered it.
     */
    public void clearShownPositions() {
        shownPositions.clear();
    }

    public void setNearEndListener(NearEndListener listener) {
        this.nearEndListener = listener;
    }

    public List<QuanData> getDataList() {
        return dataList;
    }

    /**
     * Keeps the caller's list reference itself, so later appendData, removeItem and moveToTop
     * calls change that same list.
     */
    public void setDataList(List<QuanData> list) {
        this.dataList = list;
        notifyDataSetChanged();
    }

    /**
     * Needs setDataList to have run first, since it reads the size of dataList. Example: with 20
     * rows and 10 new ones, the new rows are reported as inserted at positions 20 to 29, so the
     * existing rows are not rebound.
     */
    public void appendData(List<QuanData> list) {
        int startPosition = dataList.size();
        dataList.addAll(list);
        notifyItemRangeInserted(startPosition, list.size());
    }

    /**
     * Removes the row last opened for comments or for its video screen.
     */
    public void removeCurrentItem() {
        removeItem(currentQuan);
    }

    /**
     * Returns early on a null or empty list. After the removal notice, every row from the removed
     * index to the end is marked as changed so that it rebinds with its new position. bindItem
     * captures the position for the near-end check and for the last-row tail. Example: removing
     * index 3 of 10 leaves 9 rows and rebinds positions 3 to 8, a count of 6.
     */
    public void removeItem(QuanData data) {

        if (EmptyCheckUtil.isEmptyCollection(dataList)) {
            return;
        }

        int startPosition = dataList.indexOf(data);
        dataList.remove(data);
        notifyItemRemoved(startPosition);

        // When the removed row was the last one, no rows follow it and this range notice is
        // skipped.
        if (startPosition < dataList.size()) {
            notifyItemRangeChanged(startPosition, dataList.size() - startPosition);
        }


    }

    /**
     * Removes the row from wherever it is, reinserts it at index 0 and redraws every row.
     * setRecyclerView must have been called first, because the scroll goes through that reference.
     */
    public void moveToTop(QuanData quanData) {

        dataList.remove(quanData);
        dataList.add(0, quanData);
        notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);

    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Wraps a view the base adapter already has. It passes false, so the constructor looks up no
     * child views and every view field of this holder stays null.
     */
    public QuanViewHolder newHolder(View v) {
        return new QuanViewHolder(v, false);
    }

    /**
     * The true flag makes the constructor find every child view and attach the shared click
     * listener.
     */
    public QuanViewHolder inflateHolder(ViewGroup vg, int type, boolean isHeader) {
        return new QuanViewHolder(LayoutInflater.from(context).inflate(R.layout.post_detail_item, vg, false), true);
    }

    /**
     * Works in this order: reset the shared views, reveal one content card by the target's runtime
     * type, fill the like, share, gift and comment counters of the plain bottom bar, then run the
     * near-end and last-row checks. The order matters because a recycled holder still shows the
     * previous row's state until each block is set or hidden again.
     */
    public void bindItem(QuanViewHolder holder, final int position, boolean isHeader) {

        // Shown by default; only the plain help card hides it again further down.
        holder.sendGiftBox.setVisibility(View.VISIBLE);
        // The row's user is dereferenced below without a null check, so each row must carry a
        // user.
        final QuanData quan = dataList.get(position);
        final Object target = quan.getTarget();
        User user = quan.getUser();

        // The topic row shows when a topic is present; the forward cards may hide it again and
        // show their own topic line instead. A click jumps only when a route exists.
        if (EmptyCheckUtil.hasText(quan.topic)) {
            holder.topicBox.setVisibility(View.VISIBLE);
            holder.topicText.setText("# " + quan.topic);
            holder.topicText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (quan.mTopic_route != null) {
                        UnifyJumpHandler.INS.jump(context, quan.mTopic_route, false);
                    }
                }
            });
        } else {
            holder.topicBox.setVisibility(View.GONE);
        }

        // The follow button needs both the adapter-wide flag and a follow state of 0 on the
        // author.
        if (showFollow) {
            if (user.getFollowState() == 0) {
                holder.followButton.setVisibility(View.VISIBLE);
            } else {
                holder.followButton.setVisibility(View.GONE);
            }
        } else {
            holder.followButton.setVisibility(View.GONE);
        }

        holder.topBlock.setVisibility(View.GONE);
        // Loads the avatar together with its pendant frame; the VIP level badge is set next.
        holder.vipPendant.setImages(user.getIcon(), user.pendant_path);
        AppUtil.setVipLevel(user.getVip(), holder.vipIcon);
        // A stamp URL shows a tag icon beside the author. Without one the icon is hidden, so a
        // recycled row does not keep an older stamp.
        if (EmptyCheckUtil.hasText(quan.stamp_url)) {
            holder.tagIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImageDirect(context, quan.stamp_url, 0, holder.tagIcon);
        } else {
            holder.tagIcon.setVisibility(View.GONE);
        }
        // Authors whose VIP value is the string "3" get a distinct name color; all others get the
        // default gray.
        if ("3".equals(user.getVip())) {
            holder.userNameText.setTextColor(Color.parseColor("#f55a45"));
        } else {
            holder.userNameText.setTextColor(Color.parseColor("#333333"));
        }
        holder.userNameText.setText(user.getName());

        holder.timeText.setText(JsonFieldUtils.getMySringTime(quan.getTime()));
        // The default summary is likes plus comments. For example, 12 likes and 30 comments give a
        // formatted 42 followed by the string resource. Several branches below overwrite it with a
        // member, reply, play or watch count.
        holder.communicateText.setText(TextFormatUtil.formatCount(quan.getLikeCount() + quan.getCommentCount()) + context.getString(R.string.communicate));

        // Points this holder's single listener at the row being bound, so a click after recycling
        // acts on the current row and not the old one. The delayed text cut further down also
        // compares this data to detect reuse.
        holder.clickListener.setData(quan);
        holder.clickListener.setHolder(holder);

        // The subclass hook decides whether the setting button shows.
        if (shouldShowFollow(user)) {
            holder.settingButton.setVisibility(View.VISIBLE);
        } else {
            holder.settingButton.setVisibility(View.GONE);
        }

        // Hides every content block and restores the default visibility and enabled state before
        // the branches below reveal what this row needs.
        holder.videoBox.setVisibility(View.GONE);
        holder.videoBoxWrapper.setVisibility(View.GONE);
        holder.webBox.setVisibility(View.GONE);
        holder.photoGrid.setVisibility(View.GONE);
        holder.liveBox.setVisibility(View.GONE);
        holder.postBox.setVisibility(View.GONE);
        holder.quanImage.setVisibility(View.GONE);
        holder.itemNameText.setVisibility(View.VISIBLE);
        holder.bottomBox.setVisibility(View.VISIBLE);
        holder.shareText.setEnabled(true);
        holder.helpBox.setVisibility(View.GONE);
        holder.forwardBox.setVisibility(View.GONE);

        // The three post-like targets share postBox and hide the bottom bar. They differ in tag
        // color, tag text, icon source and the count shown in communicateText.
        if (target instanceof PostBar) {
            holder.itemNameText.setVisibility(View.GONE);
            holder.postBox.setVisibility(View.VISIBLE);
            holder.bottomBox.setVisibility(View.GONE);
            holder.postTagText.setVisibility(View.VISIBLE);
            holder.postTagText.setBackgroundColor(Color.parseColor("#ffbf6d"));
            holder.postTagText.setText("剧组");
            PostBar postBar = (PostBar) target;
            // Shows the follower count with the member suffix in place of the interaction count.
            holder.communicateText.setText(postBar.getFollowersCount() + context.getString(R.string.member));
            ImageLoader.loadImageFromServer(context, postBar.getIconPath(), R.drawable.placeholder_100_100, holder.postIcon);
            holder.postNameText.setVisibility(View.VISIBLE);
            holder.postNameText.setText(postBar.getName());
            holder.postDesText.setTextColor(context.getResources().getColor(R.color.v4_secondary));
            holder.postDesText.setText(postBar.getInfo());
        } else if (target instanceof QuanGroup) {
            holder.itemNameText.setVisibility(View.GONE);
            holder.postBox.setVisibility(View.VISIBLE);
            holder.bottomBox.setVisibility(View.GONE);
            holder.postTagText.setVisibility(View.VISIBLE);
            holder.postTagText.setBackgroundColor(Color.parseColor("#9196ff"));
            holder.postTagText.setText("群组");
            QuanGroup group = (QuanGroup) target;
            // Puts the group's member_count into the summary text directly, with no suffix.
            holder.communicateText.setText(group.member_count);
            ImageLoader.loadImageDirect(context, group.logo_url, R.drawable.placeholder_100_100, holder.postIcon);
            holder.postNameText.setVisibility(View.VISIBLE);
            holder.postNameText.setText(group.title);
            holder.postDesText.setTextColor(context.getResources().getColor(R.color.v4_secondary));
            holder.postDesText.setText(group.desc);
        } else if (target instanceof PostForward) {
            holder.itemNameText.setVisibility(View.GONE);
            holder.postBox.setVisibility(View.VISIBLE);
            holder.bottomBox.setVisibility(View.GONE);
            // A forwarded post shows no tag and no name; its text gets up to two lines in the
            // stronger text color.
            holder.postTagText.setVisibility(View.GONE);
            holder.postNameText.setVisibility(View.GONE);
            PostForward postForward = (PostForward) target;
            holder.communicateText.setText(postForward.getReplyCount() + context.getString(R.string.answer2));
            ImageLoader.loadImageDirect(context, postForward.getIconUrl(), R.drawable.placeholder_100_100, holder.postIcon);
            holder.postDesText.setMaxLines(2);
            holder.postDesText.setTextColor(context.getResources().getColor(R.color.v4_important));
            holder.postDesText.setText(postForward.getText());
        } else {
            // Video and help items share this branch because either can appear as a forward card
            // or as a plain card. slide and item are final so the click listeners below can
            // capture them.
            final Slide slide;
            final HelpContentItem item;
            boolean isVideo = target instanceof Slide;
            boolean isHelp = target instanceof HelpContentItem;
            if (isVideo || isHelp) {

                // Only the option "forward" selects the forward card; every other option falls
                // through to the plain card.
                if (quan.getOption().equals("forward")) {

                    // The forward card replaces the plain bottom bar with its own. Its video and
                    // help sub-boxes start hidden until the type check below reveals one of them.
                    holder.forwardBox.setVisibility(View.VISIBLE);
                    holder.bottomBox.setVisibility(View.GONE);
                    holder.forwardVideoBox.setVisibility(View.GONE);
                    holder.forwardHelpBox.setVisibility(View.GONE);
                    holder.forwardBottomBox.setVisibility(View.VISIBLE);
                    holder.itemNameText.setVisibility(View.GONE);
                    // Counter labels fall back to action words when a count is zero: like and
                    // forward use string resources, while gift and comment use literal text. The
                    // gift count is food coupons plus diamonds, so 5 and 7 give a formatted 12.
                    holder.forwardLikeButton.setSelect(quan.getLiked());
                    if (quan.getLikeCount() > 0) {
                        holder.forwardLikeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
                    } else {
                        holder.forwardLikeButton.setText(MyApplication.getResString(R.string.do_like));
                    }
                    if (quan.share_count > 0) {
                        holder.forwardShare.setText(TextFormatUtil.formatCount(quan.share_count));
                    } else {
                        holder.forwardShare.setText(MyApplication.getResString(R.string.forward));
                    }
                    int giftCount = quan.food_coupon_count + quan.diamond_count;
                    if (giftCount != 0) {
                        holder.forwardGift.setText(TextFormatUtil.formatCount(giftCount));
                    } else {
                        holder.forwardGift.setText("送礼");
                    }
                    if (quan.getCommentCount() > 0) {
                        holder.forwardComment.setText(TextFormatUtil.formatCount(quan.getCommentCount()));
                    } else {
                        holder.forwardComment.setText("评论");
                    }

                    // Help items go through the server-confirmed like path, while videos use the
                    // optimistic path, which also plays the forward card's animation. The listener
                    // reads quan.getTarget() at click time.
                    holder.forwardLikeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (quan.getTarget() != null) {
                                if (quan.getTarget() instanceof HelpContentItem) {
                                    HelpContentItem item = (HelpContentItem) quan.getTarget();
                                    toggleHelpLike(quan, item, holder.forwardLikeButton);
                                } else {
                                    toggleLikeAnim(quan, holder.forwardLottie);
                                }
                            }
                        }
                    });

                    // An expired video owned by the current user opens the VIP dialog instead of
                    // sharing. Videos are shared without a login check, but help items need one.
                    holder.forwardShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (quan.getTarget() instanceof Slide) {
                                Slide slide = (Slide) quan.getTarget();
                                if (slide.getExpired() && slide.getUserId() != null && slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                                    showExpiredDialog(MyApplication.getResString(R.string.share_again));
                                    return;
                                }
                            }

                            if (quan.getTarget() instanceof Slide) {
                                Slide slide = (Slide) quan.getTarget();
                                new NewShareActivity.ShareParams(context, slide.getIdInServer()+"", "video")
                                        .setDmTrace(traceId, sceneId, quan.dm_item_id)
                                        .share();
                            }

                            if (quan.getTarget() instanceof HelpContentItem) {
                                HelpContentItem helpItem = (HelpContentItem) quan.getTarget();
                                if (checkLogin()) {
                                    new NewShareActivity.ShareParams(context, "" + helpItem.id, "topic_content").share();
                                }
                            }
                        }
                    });
                    // Only videos can receive gifts. Storing giftQuan lets onGiftSent find this
                    // row when the dialog later reports a sent gift.
                    holder.forwardGift.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!checkLogin()) return;
                            if (quan.getTarget() instanceof Slide) {
                                Slide slide = (Slide) quan.getTarget();
                                giftQuan = quan;
                                VideoSendGiftDialog giftDialog = new VideoSendGiftDialog(context);
                                giftDialog.setTarget("type_video", slide.getIdInServer());
                                giftDialog.setItemId(quan.getId());
                                giftDialog.setSendToSlide(true);
                                giftDialog.setSlide(slide);
                                giftDialog.show();
                            }
                        }
                    });

                    // Setting currentQuan before opening the comment screen lets a later
                    // addComment or refreshCurrentItem update this row. Story videos open the
                    // detail screen with the keyboard flag set, other videos open the player with
                    // the keyboard shown, and help items open the topic detail with content_id.
                    holder.forwardComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!checkLogin()) return;
                            currentQuan = quan;
                            Object target = quan.getTarget();
                            if (target != null) {
                                if (target instanceof Slide) {
                                    Slide slide = (Slide) quan.getTarget();
                                    if ("story".equals(slide.getRace())) {
                                        VideoDetailActivity.start(context, slide.getIdInServer(), sourcePage, true, false);
                                    } else {
                                        new VideoPlayWithCommentActivity_B.LaunchBuilder(context, sourcePage, slide.getIdInServer())
                                                .setShowKeyboard(true)
                                                .start();
                                    }
                                } else if (target instanceof HelpContentItem) {
                                    HelpContentItem item = (HelpContentItem) target;
                                    Intent iToDetail = new Intent(context, TopicDetailActivity.class);
                                    iToDetail.putExtra("content_id", item.id);
                                    context.startActivity(iToDetail);
                                }
                            }
                        }
                    });

                    // Video forward: the gift button shows, and the card title, origin author and
                    // topic come from the slide.
                    if (isVideo) {
                        holder.forwardGiftBox.setVisibility(View.VISIBLE);
                        holder.forwardVideoBox.setVisibility(View.VISIBLE);
                        slide = (Slide) target;
                        holder.forwardTitle.setText("分享视频");
                        ImageLoader.loadImageTransformed(context, slide.getUserIcon(),
                                R.drawable.placeholder_100_100, holder.forwardOriginIcon);
                        holder.forwardOriginIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NewUserDetailFontActivity.start(context, slide.getUserId());
                            }
                        });

                        holder.forwardOriginName.setText(slide.getUserName());
                        if (EmptyCheckUtil.hasText(quan.topic)) {
                            // The forward topic takes the place of the outer topic row, so the
                            // outer row is hidden here.
                            holder.forwardTopicBox.setVisibility(View.VISIBLE);
                            holder.topicBox.setVisibility(View.GONE);
                            holder.forwardTopic.setText("# " + quan.topic);
                            holder.forwardTopic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (quan.mTopic_route != null) {
                                        UnifyJumpHandler.INS.jump(context, quan.mTopic_route, false);
                                    }
                                }
                            });
                        } else {
                            holder.forwardTopicBox.setVisibility(View.GONE);
                        }
                        holder.forwardVideoBox.setVisibility(View.VISIBLE);

                        // Sizes the cover from the content kind; the forward card leaves four 15dp
                        // margins. Example: on a 1080 px screen with dp2px(15) at 45, majorWidth
                        // is 900. The default is 900 x 675, a "video" is 900 x 506 and an "album"
                        // is 558 x 558.
                        ViewGroup.LayoutParams p = holder.forwardVideoImage.getLayoutParams();
                        int majorWidth = MyApplication.getScreenRect().width() - AppUtil.dp2px(15.0F) * 4;
                        p.width = majorWidth;
                        p.height = majorWidth * 3 / 4;
                        if (slide.getRace().equals("video")) {
                            p.width = majorWidth;
                            p.height = majorWidth * 9 / 16;
                        } else if (slide.getRace().equals("album")) {
                            p.height = p.width = (int) (majorWidth * 0.62);
                        } else {
                            // Other kinds use the stored video size when both sides are positive;
                            // otherwise the 4:3 default stays. With majorWidth 900: 1280x720
                            // (scale 1.78) gives 900 x 506, and 800x600 (scale 1.33) gives 900 x
                            // 675. 600x800 (scale 0.75) gives height 676 and width 507, 720x1280
                            // (scale 0.56) gives 676 and 380, and an exact square gives 558 x 558.
                            if (slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
                                float scale = 1.0f * slide.getMp4Width() / slide.getMp4Height();
                                if (scale > 1) {
                                    p.width = majorWidth;
                                    if (scale > 1.4) {
                                        p.height = majorWidth * 9 / 16;
                                    } else {
                                        p.height = majorWidth * 3 / 4;
                                    }
                                } else if (scale < 1) {
                                    p.height = (int) (majorWidth * 0.752);
                                    if (scale > 0.7) {
                                        p.width = p.height * 3 / 4;
                                    } else {
                                        p.width = p.height * 9 / 16;
                                    }
                                } else {
                                    p.height = p.width = (int) (majorWidth * 0.62);
                                }
                            }
                        }

                        // The video title line shows only when the slide has a name.
                        if (EmptyCheckUtil.hasText(slide.getName())) {
                            holder.forwardVideoName.setVisibility(View.VISIBLE);
                            holder.forwardVideoName.setText(slide.getName());
                        } else {
                            holder.forwardVideoName.setVisibility(View.GONE);
                        }

                        // The new size is applied first, and the image request below uses the same
                        // width and height.
                        holder.forwardVideoImage.setLayoutParams(p);
                        // A hot_url adds its badge image; without one the badge is hidden so a
                        // recycled row does not keep it.
                        if (EmptyCheckUtil.hasText(slide.hot_url)) {
                            holder.forwardHotWorks.setVisibility(View.VISIBLE);
                            ImageLoader.loadImageDirect(context, slide.hot_url, R.drawable.placeholder_100_100, holder.forwardHotWorks);
                        } else {
                            holder.forwardHotWorks.setVisibility(View.GONE);
                        }

                        ImageLoader.loadImageResized(context, slide.getLogoUrl(), p.width, p.height, R.drawable.placeholder_160_90, holder.forwardVideoImage);
                        // Sets currentQuan before launching so later refresh and comment updates
                        // target this row. Non-story videos also pass the trace ids.
                        holder.forwardVideoBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentQuan = quan;
                                Slide slide = (Slide) quan.getTarget();
                                if ("story".equals(slide.getRace())) {
                                    VideoDetailActivity.start(context, slide.getIdInServer(), sourcePage, false, false);
                                } else {
                                    new VideoPlayWithCommentActivity_B.LaunchBuilder(context, sourcePage, slide.getIdInServer())
                                            .setDmTrace(traceId, sceneId, currentQuan.dm_item_id)
                                            .start();
                                }
                            }
                        });
                    } else {
                        // Help forward: there is no gift button, and the help box opens the item's
                        // route when one is present.
                        holder.forwardGiftBox.setVisibility(View.GONE);
                        holder.forwardHelpBox.setVisibility(View.VISIBLE);
                        item = (HelpContentItem) target;
                        holder.forwardTitle.setText("分享了帖子");
                        holder.forwardHelpBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.route != null) {
                                    UnifyJumpHandler.INS.jump(context, item.route, false);
                                }
                            }
                        });
                        // A missing author is replaced by an empty SimpleUser, so the icon and
                        // name calls receive its empty fields instead of reading item.user.
                        SimpleUser originUser = item.user != null? item.user:new SimpleUser();
                        ImageLoader.loadImageTransformed(context, originUser.icon,
                                R.drawable.placeholder_100_100, holder.forwardOriginIcon);

                        holder.forwardOriginName.setText(originUser.name);
                        // Uses the help item's own topic and topic route here, not those of the
                        // forwarding row.
                        if (EmptyCheckUtil.hasText(item.topic)) {
                            holder.forwardTopicBox.setVisibility(View.VISIBLE);
                            holder.topicBox.setVisibility(View.GONE);
                            holder.forwardTopic.setText("# " + item.topic);
                            holder.forwardTopic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (item.topic_route != null) {
                                        UnifyJumpHandler.INS.jump(context, item.topic_route, false);
                                    }
                                }
                            });
                        } else {
                            holder.forwardTopicBox.setVisibility(View.GONE);
                        }
                        // The full text is set first; the delayed task below may replace it with a
                        // shortened version once the view has measured it.
                        holder.forwardHelpTitle.setText(item.title);
                        holder.forwardHelpContent.setText(item.content);
                        {
                            // cut the text to three and a half lines and append a highlighted "all" tag
                            MyApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs 50 ms after the text is set, on the main handler, and
                                    // reads line offsets from the view's Layout. It does nothing
                                    // once the holder shows another post or with four lines or fewer.
                                    Layout layout = holder.forwardHelpContent.getLayout();
                                    if (holder.clickListener.data != quan || layout == null || layout.getLineCount() <= 4) {
                                        return;
                                    }
                                    String text = "";
                                    String allText = layout.getText().toString();
                                    for (int i = 0; i < 4; i++) {
                                        int start = layout.getLineStart(i);
                                        int end = layout.getLineEnd(i);
                                        if (i < 3) {
                                            text = text + allText.substring(start, end);
                                        } else {
                                            text += allText.substring(start, (end - start) / 2 + start);
                                        }
                                    }
                                    // The appended text is a space followed by two characters; the
                                    // span colors only those last two and leaves the space
                                    // uncolored.
                                    text += " 全部";
                                    SpannableString sp = new SpannableString(text);
                                    sp.setSpan(new ForegroundColorSpan(Color.parseColor("#0076FF")), sp.length() - 2, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    holder.forwardHelpContent.setText(sp);
                                }
                            }, 50);
                        }
                        // With photos, tapping the photo area opens the item's route. More than
                        // one photo uses a three-column grid; a single photo is sized by its
                        // orientation.
                        if (EmptyCheckUtil.hasCollectionItems(item.photos)) {
                            holder.forwardHelpPhotoBox.setVisibility(View.VISIBLE);
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UnifyJumpHandler.INS.jump(context, item.route, false);
                                }
                            };
                            holder.forwardHelpPhotoBox.setOnClickListener(listener);
                            if (item.photos.size() > 1) {
                                holder.forwardHelpPhoto.setVisibility(View.GONE);
                                holder.forwardPhotos.setVisibility(View.VISIBLE);
                                // A new layout manager and photo adapter are created on every bind
                                // of this row.
                                holder.forwardPhotos.setLayoutManager(new GridLayoutManager(context, 3));
                                cn.galvivo.ui.adapter.QuanAdapter2.PhotoAdapter adapter = new cn.galvivo.ui.adapter.QuanAdapter2.PhotoAdapter(item.photos, context);
                                holder.forwardPhotos.setAdapter(adapter);
                                // Returning false lets the grid keep handling the touch. On
                                // finger-up the listener also clicks the surrounding box, so
                                // tapping the grid opens the route.
                                holder.forwardPhotos.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            holder.forwardHelpPhotoBox.performClick();
                                        }
                                        return false;
                                    }
                                });
                            } else {
                                holder.forwardHelpPhoto.setVisibility(View.VISIBLE);
                                holder.forwardPhotos.setVisibility(View.GONE);
                                // Single-photo sizes scale with screen width: on 1080 px, maxWidth
                                // is 669 and minWidth is 518. A square photo gets 669 x 669, a
                                // portrait one 518 wide by 669 tall, and a landscape one 669 wide
                                // by 518 tall.
                                int maxWidth = (int) (0.62 * MyApplication.getScreenRect().width());
                                int minWidth = (int) (0.48 * MyApplication.getScreenRect().width());
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.forwardHelpPhoto.getLayoutParams();
                                if (item.pic_height == item.pic_width) {
                                    lp.width = maxWidth;
                                    lp.height = maxWidth;
                                } else if (item.pic_height > item.pic_width) {
                                    lp.width = minWidth;
                                    lp.height = maxWidth;
                                } else  {
                                    lp.width = maxWidth;
                                    lp.height = minWidth;
                                }
                                holder.forwardHelpPhoto.setLayoutParams(lp);
                                // Only the first photo's path is loaded in this case.
                                ImageLoader.loadImageDirect(context, item.photos.get(0).photo_path, 0, holder.forwardHelpPhoto);
                                holder.forwardHelpPhoto.setOnClickListener(listener);
                            }
                        } else {
                            holder.forwardHelpPhotoBox.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Plain card path: the forward box is hidden and either the video card or the
                    // help card is filled.
                    holder.forwardBox.setVisibility(View.GONE);
                    if (isVideo) {
                        slide = (Slide) target;
                        holder.videoBoxWrapper.setVisibility(View.VISIBLE);
                        holder.videoBoxWrapper.setBackgroundColor(Color.parseColor("#ffffff"));
                        holder.videoBoxWrapper.setPadding(0, 0, 0, 0);
                        holder.originalInfoBox.setVisibility(View.GONE);
                        if (EmptyCheckUtil.hasText(slide.getName())) {
                            holder.itemNameText.setText(slide.getName());
                        } else {
                            holder.itemNameText.setVisibility(View.GONE);
                        }
                        // The summary switches to the play count with its suffix.
                        holder.communicateText.setText(slide.getPlayCount() + context.getString(R.string.play_count));
                        holder.videoBox.setVisibility(View.VISIBLE);
                        // Uses the same sizing rules as the forward card but removes only two 15dp
                        // margins. Example: 1080 px with dp2px(15) at 45 gives majorWidth 990, so
                        // a "video" is 990 x 556 and the default is 990 x 742.
                        ViewGroup.LayoutParams p = holder.videoBox.getLayoutParams();
                        int majorWidth = MyApplication.getScreenRect().width() - AppUtil.dp2px(15.0F) * 2;
                        p.width = majorWidth;
                        p.height = majorWidth * 3 / 4;
                        if (slide.getRace().equals("video")) {
                            p.width = majorWidth;
                            p.height = majorWidth * 9 / 16;
                        } else if (slide.getRace().equals("album")) {
                            p.height = p.width = (int) (majorWidth * 0.62);
                        } else {
                            if (slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
                                float scale = 1.0f * slide.getMp4Width() / slide.getMp4Height();
                                if (scale > 1) {
                                    p.width = majorWidth;
                                    if (scale > 1.4) {
                                        p.height = majorWidth * 9 / 16;
                                    } else {
                                        p.height = majorWidth * 3 / 4;
                                    }

                                } else if (scale < 1) {
                                    p.height = (int) (majorWidth * 0.752);
                                    if (scale > 0.7) {
                                        p.width = p.height * 3 / 4;
                                    } else {
                                        p.width = p.height * 9 / 16;
                                    }
                                } else {
                                    p.height = p.width = (int) (majorWidth * 0.62);
                                }

                            }
                        }

                        holder.videoBox.setLayoutParams(p);
                        if (EmptyCheckUtil.hasText(slide.hot_url)) {
                            holder.hotWorks.setVisibility(View.VISIBLE);
                            ImageLoader.loadImageDirect(context, slide.hot_url, R.drawable.placeholder_100_100, holder.hotWorks);
                        } else {
                            holder.hotWorks.setVisibility(View.GONE);
                        }
                        // The cover request uses the computed box size, with a 160x90 placeholder.
                        ImageLoader.loadImageResized(context, slide.getLogoUrl(), p.width, p.height, R.drawable.placeholder_160_90, holder.videoImage);
                    } else {
                        // The plain help card hides the caption line and the gift box, since help
                        // items take no gifts.
                        holder.itemNameText.setVisibility(View.GONE);
                        holder.sendGiftBox.setVisibility(View.GONE);
                        item = (HelpContentItem) target;
                        holder.helpBox.setVisibility(View.VISIBLE);
                        holder.helpBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.route != null) {
                                    UnifyJumpHandler.INS.jump(context, item.route, false);
                                }
                            }
                        });
                        holder.helpTitleText.setText(item.title);
                        holder.helpContentText.setText(item.content);
                        {
                            // cut the text to three and a half lines and append a highlighted "all" tag
                            MyApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Layout layout = holder.helpContentText.getLayout();
                                    if (holder.clickListener.data != quan || layout == null || layout.getLineCount() <= 4) {
                                        return;
                                    }
                                    String text = "";
                                    String allText = layout.getText().toString();
                                    for (int i = 0; i < 4; i++) {
                                        int start = layout.getLineStart(i);
                                        int end = layout.getLineEnd(i);
                                        if (i < 3) {
                                            text = text + allText.substring(start, end);
                                        } else {
                                            text += allText.substring(start, (end - start) / 2 + start);
                                        }
                                    }
                                    text += " 全部";
                                    SpannableString sp = new SpannableString(text);
                                    sp.setSpan(new ForegroundColorSpan(Color.parseColor("#0076FF")), sp.length() - 2, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    holder.helpContentText.setText(sp);
                                }
                            }, 50);
                        }
                        // Photo handling mirrors the forward help card, using this card's own
                        // views.
                        if (EmptyCheckUtil.hasCollectionItems(item.photos)) {
                            holder.helpPhotoBox.setVisibility(View.VISIBLE);
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UnifyJumpHandler.INS.jump(context, item.route, false);
                                }
                            };
                            holder.helpPhotoBox.setOnClickListener(listener);
                            if (item.photos.size() > 1) {
                                holder.helpPhoto.setVisibility(View.GONE);
                                holder.helpPhotos.setVisibility(View.VISIBLE);
                                holder.helpPhotos.setLayoutManager(new GridLayoutManager(context, 3));
                                cn.galvivo.ui.adapter.QuanAdapter2.PhotoAdapter adapter = new cn.galvivo.ui.adapter.QuanAdapter2.PhotoAdapter(item.photos, context);
                                holder.helpPhotos.setAdapter(adapter);
                                holder.helpPhotos.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            holder.helpPhotoBox.performClick();
                                        }
                                        return false;
                                    }
                                });
                            } else {
                                holder.helpPhoto.setVisibility(View.VISIBLE);
                                holder.helpPhotos.setVisibility(View.GONE);
                                int maxWidth = (int) (0.62 * MyApplication.getScreenRect().width()); // 正方形默认尺寸
                                int minWidth = (int) (0.48 * MyApplication.getScreenRect().width()); // 长方形默认尺寸
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.helpPhoto.getLayoutParams();
                                if (item.pic_height == item.pic_width) {
                                    lp.width = maxWidth;
                                    lp.height = maxWidth;
                                } else if (item.pic_height > item.pic_width) {
                                    lp.width = minWidth;
                                    lp.height = maxWidth;
                                } else  {
                                    lp.width = maxWidth;
                                    lp.height = minWidth;
                                }
                                holder.helpPhoto.setLayoutParams(lp);
                                ImageLoader.loadImageDirect(context, item.photos.get(0).photo_path, 0, holder.helpPhoto);
                                holder.helpPhoto.setOnClickListener(listener);
                            }
                        } else {
                            holder.helpPhotoBox.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (target instanceof Statuse) {
                // Status posts show their photos in the grid and disable the share label. The
                // caption comes from the status info and is hidden when empty.
                holder.shareText.setEnabled(false);
                holder.photoGrid.setVisibility(View.VISIBLE);
                Statuse statuse = (Statuse) target;
                if (EmptyCheckUtil.hasText(statuse.getInfo())) {
                    holder.itemNameText.setText(statuse.getInfo());
                } else {
                    holder.itemNameText.setVisibility(View.GONE);
                }
                holder.photoAdapter.setPhotos(statuse.getPhotos());
            } else if (target instanceof OutShare) {
                // External shares show a web card with an optional icon and a title. The follow
                // button is forced hidden here, and the caption comes from the row rather than
                // from the target.
                holder.shareText.setEnabled(false);
                holder.bottomBox.setVisibility(View.GONE);
                holder.webBox.setVisibility(View.VISIBLE);
                holder.followButton.setVisibility(View.GONE);
                OutShare outShare = (OutShare) target;
                if (EmptyCheckUtil.hasText(quan.getInfo())) {
                    holder.itemNameText.setText(quan.getInfo());
                } else {
                    holder.itemNameText.setVisibility(View.GONE);
                }
                if (EmptyCheckUtil.hasText(outShare.getIcon())) {
                    holder.webImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageFromServer(context, outShare.getIcon(), R.drawable.placeholder_100_100, holder.webImage);
                } else {
                    holder.webImage.setVisibility(View.GONE);
                }
                holder.webInfoText.setText(outShare.getTitle());
            } else if (target instanceof Live) {
                // Live rooms use a fixed portrait box. Example: on 1080 px with dp2px(20) at 60,
                // the height is (1080 - 60) x 0.75 = 765 and the width is 765 x 0.752 = 575.
                holder.liveBox.setVisibility(View.VISIBLE);
                holder.bottomBox.setVisibility(View.GONE);
                Live live = (Live) target;
                holder.communicateText.setText(live.getWatchCount() + context.getString(R.string.live_watch));

                if (EmptyCheckUtil.hasText(live.desc)) {
                    holder.itemNameText.setText(live.desc);
                } else {
                    holder.itemNameText.setVisibility(View.GONE);
                }
                holder.liveFlag.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = holder.liveBox.getLayoutParams();
                layoutParams.height = (int) ((MyApplication.getScreenRect().width() - AppUtil.dp2px(20.0F)) * 0.75);
                layoutParams.width = (int) (layoutParams.height * 0.752);
                holder.liveBox.setLayoutParams(layoutParams);
                ImageLoader.loadImageFromServer(context, live.getLogoPath(), R.drawable.placeholder_100_100, holder.liveImage);

                // Option "live" gets the playing flag; any other option, including null, gets the
                // playback flag. This matches the click handler, which opens playback in that
                // case.
                if (quan.getOption() != null && quan.getOption().equals("live")) {
                    holder.liveFlag.setImageResource(R.drawable.live_playing);
                } else {
                    holder.liveFlag.setImageResource(R.drawable.live_play_back);
                }
            } else if (target instanceof QuanGroupLive) {
                holder.liveBox.setVisibility(View.VISIBLE);
                holder.bottomBox.setVisibility(View.GONE);
                QuanGroupLive groupLive = (QuanGroupLive) target;
                holder.communicateText.setText(groupLive.watched_count);
                if (EmptyCheckUtil.hasText(groupLive.desc)) {
                    holder.itemNameText.setText(groupLive.desc);
                } else {
                    holder.itemNameText.setVisibility(View.GONE);
                }
                ViewGroup.LayoutParams layoutParams = holder.liveBox.getLayoutParams();
                layoutParams.height = (int) ((MyApplication.getScreenRect().width() - AppUtil.dp2px(20.0F)) * 0.75);
                layoutParams.width = (int) (layoutParams.height * 0.752);
                holder.liveBox.setLayoutParams(layoutParams);
                ImageLoader.loadImageDirect(context, groupLive.logo_url, R.drawable.placeholder_100_100, holder.liveImage);

                // A group live starts with no flag; only the options "live" and "end" show one.
                holder.liveFlag.setVisibility(View.GONE);
                if (quan.getOption() != null) {
                    String groupStatus = quan.getOption();
                    if (groupStatus.equals("live")) {
                        holder.liveFlag.setVisibility(View.VISIBLE);
                        holder.liveFlag.setImageResource(R.drawable.group_living);
                    } else if (groupStatus.equals("end")) {
                        holder.liveFlag.setVisibility(View.VISIBLE);
                        holder.liveFlag.setImageResource(R.drawable.live_end);
                    }
                }
            } else if (target instanceof QuanPicture) {
                // A picture spans the screen width minus two 10dp margins and keeps its aspect
                // ratio. Example: 1080 px with dp2px(10) at 30 gives width 1020, and an 800 x 600
                // picture gets height 1020 x 600 / 800 = 765.
                QuanPicture picture = (QuanPicture) target;
                holder.quanImage.setVisibility(View.VISIBLE);
                holder.bottomBox.setVisibility(View.GONE);
                holder.itemNameText.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = holder.quanImage.getLayoutParams();
                layoutParams.width = MyApplication.getScreenRect().width() - 2 * AppUtil.dp2px(10.0F);
                layoutParams.height = (int) (layoutParams.width * picture.height * 1.0f / picture.width);
                holder.quanImage.setLayoutParams(layoutParams);
                ImageLoader.loadImageDirect(context, picture.url, R.drawable.placeholder_100_100, holder.quanImage);
            }
        }
        // The plain bottom-bar counters are filled for every row, even where that bar is hidden,
        // using the same zero fallbacks as the forward bar.
        holder.likeButton.setSelect(quan.getLiked());
        if (quan.getLikeCount() > 0) {
            holder.likeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
        } else {
            holder.likeButton.setText(MyApplication.getResString(R.string.do_like));
        }
        if (quan.share_count > 0) {
            holder.shareText.setText(TextFormatUtil.formatCount(quan.share_count));
        } else {
            holder.shareText.setText(MyApplication.getResString(R.string.forward));
        }

        int giftCount = quan.food_coupon_count + quan.diamond_count;
        if (giftCount != 0) {
            holder.sendGiftText.setText(TextFormatUtil.formatCount(giftCount));
        } else {
            holder.sendGiftText.setText("送礼");
        }
        if (quan.getCommentCount() > 0) {
            holder.commentText.setText(TextFormatUtil.formatCount(quan.getCommentCount()));
        } else {
            holder.commentText.setText("评论");
        }
        // The coupon sender strip shows only when the list has items, but its adapter receives the
        // list as it is in every case.
        if (EmptyCheckUtil.hasCollectionItems(quan.food_coupon_sender)) {
            holder.foodCouponBox.setVisibility(View.VISIBLE);
        } else {
            holder.foodCouponBox.setVisibility(View.GONE);
        }
        holder.foodCouponsList.getItemAdapter().setItems(quan.food_coupon_sender);


        // The inline comment box is hidden on every bind.
        holder.commentBox.setVisibility(View.GONE);
        // Fires once per position, when the row ten from the end is bound. Example: with 30 rows,
        // binding position 20 triggers it, and a later rebind of position 20 does not until
        // clearShownPositions runs. With fewer than ten rows the target position is negative, so
        // nothing fires.
        if (!shownPositions.contains(position) && position == getAdapterItemCount() - 10) {
            shownPositions.add(position);
            if (nearEndListener != null) {
                nearEndListener.onNearEnd();
            }
        }
        // Only the last row shows the tail view; removeItem rebinds the following rows so this
        // stays correct after a removal.
        if (position == getAdapterItemCount() - 1) {
            holder.lastTail.setVisibility(View.VISIBLE);
        } else {
            holder.lastTail.setVisibility(View.GONE);
        }

    }

    @Override
    public int getAdapterItemCount() {
        // Returns zero for both a null and an empty list.
        return EmptyCheckUtil.hasCollectionItems(dataList) ? dataList.size() : 0;
    }

    /**
     * Reloads currentQuan through the subclass on a background thread. It then copies the like
     * state, counts, likers and comments into the existing object instead of swapping it, so the
     * list keeps the same reference and indexOf finds the row to redraw. A null result leaves the
     * row unchanged.
     */
    public void refreshCurrentItem() {

        if (currentQuan == null) {
            return;
        }

        new AsyncTask<String, Integer, QuanData>() {
            @Override
            protected QuanData doInBackground(String... params) {
                return loadQuan(currentQuan.getId());
            }

            @Override
            protected void onPostExecute(QuanData result) {
                updateQuan(result);
            }

            protected void updateQuan(QuanData quan) {
                if (quan != null) {
                    currentQuan.setLiked(quan.getLiked());
                    currentQuan.setLikeCount(quan.getLikeCount());
                    currentQuan.setCommentCount(quan.getCommentCount());
                    currentQuan.setLikers(quan.getLikers());
                    currentQuan.setComments(quan.getComments());
                    notifyItemChanged(dataList.indexOf(currentQuan));
                }
            }

        }.execute();
    }

    /**
     * Prepends the new comment to currentQuan, creating the list when needed, raises the comment
     * count by one and copies the new count onto a video target. Example: a count of 4 becomes 5
     * on both the row and its Slide. Does nothing if no row has been opened for comments.
     */
    public void addComment(Comment comment) {
        if (currentQuan == null) {
            return;
        }

        List<Comment> comments = currentQuan.getComments();
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        comments.add(0, comment);
        currentQuan.setComments(comments);

        // 评论数 + 1
        currentQuan.setCommentCount(currentQuan.getCommentCount() + 1);

        if (currentQuan.getTarget() instanceof Slide) {
            ((Slide) currentQuan.getTarget()).setCommentsCount(currentQuan.getCommentCount());
        }

        notifyItemChanged(dataList.indexOf(currentQuan));
    }

    /**
     * When the user is not logged in, opens the login screen and returns false so the caller
     * stops.
     */
    private boolean checkLogin() {
        if (ServerApi.isLoggedIn()) return true;
        RegisterAndLoginActivity.start(context, true, false);
        return false;
    }

    /**
     * Unlike toggleLike, this path waits for the server: the count, flag and button change only
     * inside onResponse, and a failure leaves them as they were. It updates the given button
     * directly instead of notifying the adapter. The item id is parsed as an int, so a non-numeric
     * id throws NumberFormatException.
     */
    private void toggleHelpLike(QuanData quan, HelpContentItem item, final LikeTextButton likeTextButton) {
        if (!checkLogin()) {
            return;
        }
        if (quan == null) return;
        final QuanData quan1 = quan;
        boolean isLike = quan.getLiked();
        if (isLike) {
            RetrofitManager.getInstance().getApi().unlikeTopicContent(Integer.parseInt(item.id)).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                    // Example: 1 like becomes 0 and the label falls back to the literal like word;
                    // 3 likes become 2 and the label shows "2".
                    quan1.setLikeCount(quan1.getLikeCount() - 1);
                    quan1.setLiked(false);
                    if (quan1.getLikeCount() == 0) {
                        likeTextButton.setText("点赞");
                    } else {
                        String count = quan1.getLikeCount() + "";
                        likeTextButton.setText(count);
                    }

                    likeTextButton.setSelect(false);
                }

                @Override
                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                }
            });
        } else if (!isLike){
            RetrofitManager.getInstance().getApi().likeTopicContent(Integer.parseInt(item.id)).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                    // Example: 0 likes become 1; the label always shows the number after a like.
                    quan1.setLikeCount(quan1.getLikeCount() + 1);
                    quan1.setLiked(true);
                    String count = quan1.getLikeCount() + "";
                    likeTextButton.setText(count);
                    likeTextButton.setSelect(true);
                }

                @Override
                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Requires login through AppUtil.afterLogin and shows a progress dialog, then follows the
     * author on a background thread with source "quan". The dialog is dismissed when the call
     * returns.
     */
    private void followUser(final QuanData feed, final QuanViewHolder holder) {
        if (!AppUtil.afterLogin(context)) return;
        final Dialog progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.submit));
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showFollowResult(result);
            }

            protected Integer runInBackground(String... params) {
                return ServerApi.followUser(feed.getUser().getIdInServer() + "", "quan");
            }

            protected void showFollowResult(Integer followResult) {
                AppUtil.safeDismiss(progressDialog);
                // Any positive result counts as success: the button is disabled, its text changes
                // and its icons are removed.
                if (followResult > 0) {
                    holder.followButton.setEnabled(false);
                    holder.followButton.setText("已关注");
                    holder.followButton.setCompoundDrawables(null, null, null, null);
                }
            }
        }.execute();
    }

    /**
     * Called from doInBackground, so implementations run off the main thread and may block.
     * Returning null makes refreshCurrentItem skip the update.
     */
    protected abstract QuanData loadQuan(Integer quanId);

    /**
     * Called off the main thread after the row has already been toggled locally; like carries the
     * new state.
     */
    protected abstract Boolean requestLike(final Integer feedId, final boolean like, final String dmItemId);

    /**
     * Decides, per author, whether the setting button shows.
     */
    protected abstract boolean shouldShowFollow(User user);

    /**
     * Called when the setting button is clicked, with that button as the anchor view and the bound
     * row.
     */
    protected abstract void showSettingMenu(View v, QuanData desc);

    /**
     * Adds a sent gift to the row stored when its gift dialog opened. The price string is parsed
     * as an int and multiplied by the count. Kind "diamond_gift" goes to the diamond total and any
     * other kind to the coupon total. Example: 3 gifts priced "10" add 30. Events for other items
     * are ignored.
     */
    public void onGiftSent(VideoSendGiftEvent event) {
        if (giftQuan != null && giftQuan.getId().intValue() == event.itemId) {

            int price = Integer.parseInt(event.videoGiftItem.price);
            if (event.videoGiftItem.kind.equals("diamond_gift")) {
                // 钻石得是加的，而且不是赋值，
                giftQuan.diamond_count += event.num * price;
            } else {
                giftQuan.food_coupon_count += event.num * price;
            }

            notifyItemChanged(dataList.indexOf(giftQuan));
        }
    }

    /**
     * The expired-video message gets the action text in place of its {text} placeholder.
     * Confirming opens the VIP center with sourcePage; cancelling does nothing.
     */
    private void showExpiredDialog(String action) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setContentText(MyApplication.getResString(R.string.video_expired).replace("{text}", action));
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                VipCenterActivity.start(context, sourcePage);
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    /**
     * Optimistic like: flips the flag and count locally, plays the animation only when liking and
     * redraws the row. It then sends the new state through requestLike in the background, so the
     * row already shows the new state before the request runs.
     */
    private void toggleLike(final QuanData quan, final QuanViewHolder holder) {
        if (!checkLogin()) return;

        quan.setLiked(!quan.getLiked());
        final boolean liked = quan.getLiked();
        if (liked) {
            quan.setLikeCount(quan.getLikeCount() + 1);
            playLikeAnim(holder.likeAnim);
        } else {
            quan.setLikeCount(quan.getLikeCount() - 1);
        }
        // indexOf matches by object, so quan must be the same instance that sits in dataList.
        notifyItemChanged(dataList.indexOf(quan));
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return runInBackground(params);
            }

            protected Boolean runInBackground(String... params) {
                return requestLike(quan.getId(), liked, quan.dm_item_id);
            }
        }.execute();
    }

    /**
     * Same flow as toggleLike, but plays the given animation view; the forward card's like button
     * uses it.
     */
    private void toggleLikeAnim(final QuanData quan, final LottieAnimationView animation) {
        if (!checkLogin()) return;

        quan.setLiked(!quan.getLiked());
        final boolean liked = quan.getLiked();
        if (liked) {
            quan.setLikeCount(quan.getLikeCount() + 1);
            playLikeAnim(animation);
        } else {
            quan.setLikeCount(quan.getLikeCount() - 1);
        }
        notifyItemChanged(dataList.indexOf(quan));
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return runInBackground(params);
            }

            protected Boolean runInBackground(String... params) {
                return requestLike(quan.getId(), liked, quan.dm_item_id);
            }
        }.execute();
    }

    /**
     * Skipped for a null view or one that is already animating. The listener shows the view while
     * the animation runs and hides it on end or cancel.
     */
    public void playLikeAnim(final LottieAnimationView animView) {
        if (animView != null && !animView.isAnimating()) {
            animView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animView.playAnimation();
        }
    }

    /**
     * One instance per holder. The holder constructor attaches it to many child views and bindItem
     * re-points it at each bind, so onClick always sees the row currently shown. Clicks are
     * dispatched by view id.
     */
    public class ItemClickListener implements View.OnClickListener {

        private QuanData data;

        private QuanViewHolder holder;
        /**
         * Holds the dialog opened from the plain gift button; the forward card's gift button
         * creates a local dialog instead.
         */
        private VideoSendGiftDialog giftDialog;

        public void setData(QuanData data) {
            this.data = data;
        }

        public void setHolder(QuanViewHolder holder) {
            this.holder = holder;
        }


        @Override
        public void onClick(View v) {
            // Nothing runs before bindItem has set data.
            if (data == null) return;
            switch (v.getId()) {
                // Help items take the server-confirmed like path and other targets take the
                // optimistic one; a row without a target ignores the click.
                case R.id.ltb_like:
                    if (data.getTarget() != null) {
                        if (data.getTarget() instanceof HelpContentItem) {
                            HelpContentItem item = (HelpContentItem) data.getTarget();
                            toggleHelpLike(data, item, holder.likeButton);
                        } else {
                            toggleLike(data, holder);
                        }
                    }
                    break;
                // Mirrors the forward card's comment button: requires login, stores currentQuan,
                // then opens the video or topic screen by target type.
                case R.id.comment:
                    if (!checkLogin()) return;
                    currentQuan = data;

                    Object target = data.getTarget();
                    if (target != null) {
                        if (target instanceof Slide) {
                            Slide slide = (Slide) data.getTarget();
                            if ("story".equals(slide.getRace())) {
                                VideoDetailActivity.start(context, slide.getIdInServer(), sourcePage, true, false);
                            } else {
                                new VideoPlayWithCommentActivity_B.LaunchBuilder(context, sourcePage, slide.getIdInServer())
                                        .setShowKeyboard(true)
                                        .start();
                            }
                        } else if (target instanceof HelpContentItem) {
                            HelpContentItem item = (HelpContentItem) target;
                            Intent iToDetail = new Intent(context, TopicDetailActivity.class);
                            iToDetail.putExtra("content_id", item.id);
                            context.startActivity(iToDetail);
                        }
                    }
                    break;
                // Avatar and name open the author's profile only when the server id is present and
                // non-zero.
                case R.id.vip_header_view:
                case R.id.user_name:
                    if (data.getUser() != null && data.getUser().getIdInServer() != null && data.getUser().getIdInServer() != 0) {
                        NewUserDetailFontActivity.start(context, data.getUser().getUserId());
                    }
                    break;
                // Same rules as the forward card's share button: an expired own video shows the
                // VIP dialog, videos share with the trace ids, and help items need login.
                case R.id.forward:
                    if (data.getTarget() instanceof Slide) {
                        Slide slide = (Slide) data.getTarget();
                        if (slide.getExpired() && slide.getUserId() != null && slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                            showExpiredDialog(MyApplication.getResString(R.string.share_again));
                            return;
                        }
                    }

                    if (data.getTarget() instanceof Slide) {
                        Slide slide = (Slide) data.getTarget();
                        new NewShareActivity.ShareParams(context, slide.getIdInServer()+"", "video")
                                .setDmTrace(traceId, sceneId, data.dm_item_id)
                                .share();
                    }

                    if (data.getTarget() instanceof HelpContentItem) {
                        HelpContentItem item = (HelpContentItem) data.getTarget();
                        if (checkLogin()) {
                            new NewShareActivity.ShareParams(context, "" + item.id, "topic_content").share();
                        }
                    }
                    break;
                // The original icon and user name open the video author's profile; for other
                // targets nothing happens.
                case R.id.original_icon:
                case R.id.original_user:
                    if (data.getTarget() instanceof Slide) {
                        Slide slide = (Slide) data.getTarget();
                        NewUserDetailFontActivity.start(context, slide.getUserId());
                    }
                    break;

                // Opens the row's coupon history address in the in-app browser.
                case R.id.food_coupon_more:
                    H5Activity.start(context, data.food_coupon_history, true);
                    break;
                case R.id.send_gift:

                    if (!checkLogin()) return;
                    if (data.getTarget() instanceof Slide) {
                        Slide slide = (Slide) data.getTarget();
                        giftQuan = data;
                        giftDialog = new VideoSendGiftDialog(context);
                        giftDialog.setTarget("type_video", slide.getIdInServer());
                        giftDialog.setItemId(data.getId());
                        giftDialog.setSendToSlide(true);
                        giftDialog.setSlide(slide);
                        giftDialog.show();
                    }
                    break;
                // Casts without a type check; bindItem shows videoBox only for plain Slide rows,
                // so no other target reaches this.
                case R.id.video_box:
                    currentQuan = data;
                    Slide slide = (Slide) data.getTarget();
                    if ("story".equals(slide.getRace())) {
                        VideoDetailActivity.start(context, slide.getIdInServer(), sourcePage, false, false);
                    } else {
                        new VideoPlayWithCommentActivity_B.LaunchBuilder(context, sourcePage, slide.getIdInServer())
                                .setDmTrace(traceId, sceneId, currentQuan.dm_item_id)
                                .start();
                    }
                    break;
                // Also cast unchecked; bindItem shows webBox only for OutShare targets.
                case R.id.web_box:
                    OutShare outShare = (OutShare) data.getTarget();
                    H5Activity.start(context, outShare.getUrl(), true);
                    break;
                // Ongoing live rooms go through the shared LiveOptionHandler, created on first
                // use. Other live rooms open playback with the room id as text. Group lives are
                // joined through a new presenter each time.
                case R.id.live_box:
                    if (data.getTarget() instanceof Live) {
                        Live live = (Live) data.getTarget();
                        if (data.getOption() != null && data.getOption().equals("live")) {
                            if (liveHandler == null) {
                                liveHandler = new LiveOptionHandler(context);
                            }
                            liveHandler.startLive(live.getRoom_id());
                        } else {
                            LivePlayBackActivity.launch(context, live.getRoom_id().toString());
                        }
                    } else if (data.getTarget() instanceof QuanGroupLive) {
                        QuanGroupLive groupLive = (QuanGroupLive) data.getTarget();
                        new GroupLiveEnterPresenter(context).joinLive(groupLive.room_id);
                    }
                    break;


                // A PostBar opens through the shared PostOpenHandler. A forwarded post prefers its
                // route and falls back to its URL when that has text. A group opens its card.
                case R.id.post_box:
                    if (data.getTarget() instanceof PostBar) {
                        PostBar postBar = (PostBar) data.getTarget();
                        if (postBarHandler == null) {
                            postBarHandler = new PostOpenHandler(context);
                        }
                        postBarHandler.openPost(postBar.getIdInServer());
                    } else if (data.getTarget() instanceof PostForward) {
                        PostForward forward = (PostForward) data.getTarget();
                        if (forward.route != null) {
                            UnifyJumpHandler.INS.jump(context, forward.route, false);
                        } else if (EmptyCheckUtil.hasText(forward.getUrl())) {
                            H5Activity.start(context, forward.getUrl(), true);
                        }
                    } else if (data.getTarget() instanceof QuanGroup) {
                        QuanGroup group = (QuanGroup) data.getTarget();
                        GroupCardActivity.start(context, group.group_id, false);
                    }
                    break;
                // Opens this row's comment list, passing its id and the adapter's commentKind.
                case R.id.more_comments:
                    Intent intent = new Intent(context, CommentDetailActivity.class);
                    intent.putExtra("id", data.getId());
                    intent.putExtra("kind", commentKind);
                    context.startActivity(intent);
                    break;
                case R.id.tv_follow:
                    followUser(data, holder);
                    break;
                case R.id.setting:
                    showSettingMenu(v, data);
                    break;
            }
        }
    }

    /**
     * Called by bindItem when the row ten from the end is bound, at most once per position until
     * clearShownPositions.
     */
    public interface NearEndListener {
        void onNearEnd();
    }

    /**
     * Holds every view of post_detail_item. The plain cards and the forward card live in the same
     * layout, and bindItem switches between them.
     */
    public class QuanViewHolder extends RecyclerView.ViewHolder {
        public View topBlock;
        public ImageView vipIcon;
        public ImageView tagIcon;
        public VipPendantHeaderView vipPendant;
        public TextView userNameText;
        public TextView itemNameText;
        public ImageView settingButton;
        public TextView timeText;
        public LinearLayout videoBoxWrapper;
        public View videoBox;
        public ImageView videoImage;
        public ImageView hotWorks;
        public GridView photoGrid;
        /**
         * Created per holder; it is both the grid's adapter and its item click listener.
         */
        public PhotoGridAdapter photoAdapter;
        public View webBox;
        public ImageView webImage;
        public TextView webInfoText;
        public View liveBox;
        public ImageView liveImage;
        public ImageView liveFlag;
        public View postBox;
        public ImageView postIcon;
        public TextView postNameText;
        public TextView postDesText;
        public TextView communicateText;
        public LinearLayout originalInfoBox;
        public ImageView originalIcon;
        public TextView originalUserText;
        public TextView originalNameText;
        public View commentBox;
        public ListView commentList;
        public View bottomBox;
        public TextView shareText;
        public TextView sendGiftText;
        public TextView commentText;
        /**
         * Created in the constructor and attached to every clickable child of the row.
         */
        public ItemClickListener clickListener;
        public TextView followButton;
        public TextView moreCommentsText;
        /**
         * Horizontal strip of coupon senders, filled through getItemAdapter in bindItem.
         */
        private BaseRecyclerView foodCouponsList;
        private View foodCouponBox;
        private View foodCouponMore;
        public LikeTextButton likeButton;
        public LottieAnimationView likeAnim;
        public View lastTail;
        public TextView postTagText;
        public ImageView quanImage;
        public LinearLayout topicBox;
        public TextView topicText;
        private LinearLayout sendGiftBox;
        /**
         * Views of the forward card, used only when the row's option is "forward".
         */
        public LinearLayout forwardBox;
        public TextView forwardTitle;
        public LinearLayout forwardContainer;
        public ImageView forwardOriginIcon;
        public TextView forwardOriginName;
        public LinearLayout forwardTopicBox;
        public TextView forwardTopic;
        public LinearLayout forwardVideoBox;
        public TextView forwardVideoName;
        public ImageView forwardVideoImage;
        public ImageView forwardHotWorks;
        public LottieAnimationView forwardLottie;
        public LinearLayout forwardHelpBox;
        public TextView forwardHelpTitle;
        public TextView forwardHelpContent;
        public RelativeLayout forwardHelpPhotoBox;
        public ImageView forwardHelpPhoto;
        public RecyclerView forwardPhotos;
        public LinearLayout forwardBottomBox;
        public LikeTextButton forwardLikeButton;
        public TextView forwardComment;
        public TextView forwardShare;
        public LinearLayout forwardGiftBox;
        public TextView forwardGift;
        /**
         * Views of the plain help card.
         */
        public LinearLayout helpBox;
        private TextView helpTitleText;
        private TextView helpContentText;
        private RelativeLayout helpPhotoBox;
        private ImageView helpPhoto;
        private RecyclerView helpPhotos;

        /**
         * All lookups and listener wiring happen only when inflateForward is true; with false,
         * every view field and the click listener stay null.
         */
        public QuanViewHolder(View itemView, boolean inflateForward) {
            super(itemView);
            if (inflateForward) {
                forwardBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_box);
                forwardTitle = (TextView) itemView.findViewById(R.id.tv_forward_title);
                forwardContainer = (LinearLayout) itemView.findViewById(R.id.ll_forward_container);
                forwardOriginIcon = (ImageView) itemView.findViewById(R.id.iv_origin_icon);
                forwardOriginName = (TextView) itemView.findViewById(R.id.tv_original_name);
                forwardTopicBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_topic);
                forwardTopic = (TextView) itemView.findViewById(R.id.tv_forward_topic);
                forwardVideoBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_video_box);
                forwardVideoName = (TextView) itemView.findViewById(R.id.tv_forward_video_name);
                forwardVideoImage = (ImageView) itemView.findViewById(R.id.iv_forward_video_image);
                forwardHotWorks = (ImageView) itemView.findViewById(R.id.iv_forward_hot_works);
                forwardLottie = (LottieAnimationView) itemView.findViewById(R.id.iv_forward_lottie_anim_view);
                forwardHelpBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_topic_box);
                forwardHelpTitle = (TextView) itemView.findViewById(R.id.tv_forward_help_title);
                forwardHelpContent = (TextView) itemView.findViewById(R.id.tv_forward_help_content);
                forwardHelpPhotoBox = (RelativeLayout) itemView.findViewById(R.id.rl_forward_help_photo);
                forwardHelpPhoto = (ImageView) itemView.findViewById(R.id.iv_forward_help_photo);
                forwardPhotos = (RecyclerView) itemView.findViewById(R.id.rcv_forward_photos);
                // Adds 3dp above and below each cell of the forward photo grid.
                forwardPhotos.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.top = outRect.bottom = AppUtil.dp2px(3.0F);
                    }
                });
                forwardBottomBox = (LinearLayout) itemView.findViewById(R.id.forward_bottom_box);
                forwardLikeButton = (LikeTextButton) itemView.findViewById(R.id.forward_ltb_like);
                forwardComment = (TextView) itemView.findViewById(R.id.forward_comment);
                forwardShare = (TextView) itemView.findViewById(R.id.forward_forward);
                forwardGiftBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_send_gift);
                forwardGift = (TextView) itemView.findViewById(R.id.forward_send_gift);
                topBlock = itemView.findViewById(R.id.top_block);
                timeText = (TextView) itemView.findViewById(R.id.time);
                vipIcon = (ImageView) itemView.findViewById(R.id.iv_vip);
                tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
                communicateText = (TextView) itemView.findViewById(R.id.communicate);
                // Created before the views it is attached to, so each setOnClickListener below
                // receives the same instance.
                clickListener = new ItemClickListener();
                settingButton = (ImageView) itemView.findViewById(R.id.setting);
                settingButton.setOnClickListener(clickListener);
                vipPendant = (VipPendantHeaderView) itemView.findViewById(R.id.vip_header_view);
                vipPendant.setOnClickListener(clickListener);
                userNameText = (TextView) itemView.findViewById(R.id.user_name);
                userNameText.setOnClickListener(clickListener);
                itemNameText = (TextView) itemView.findViewById(R.id.item_name);
                videoBoxWrapper = (LinearLayout) itemView.findViewById(R.id.video_box_wrapper);
                originalInfoBox = (LinearLayout) itemView.findViewById(R.id.original_info_box);
                originalIcon = (ImageView) itemView.findViewById(R.id.original_icon);
                originalIcon.setOnClickListener(clickListener);
                originalUserText = (TextView) itemView.findViewById(R.id.original_user);
                originalUserText.setOnClickListener(clickListener);
                originalNameText = (TextView) itemView.findViewById(R.id.original_name);
                videoBox = itemView.findViewById(R.id.video_box);
                videoBox.setOnClickListener(clickListener);
                videoImage = (ImageView) itemView.findViewById(R.id.video_image);
                photoGrid = (GridView) itemView.findViewById(R.id.photo_grid);
                // This adapter also handles the grid's item clicks, registered a few lines below.
                photoAdapter = new PhotoGridAdapter(context);
                photoGrid.setAdapter(photoAdapter);
                hotWorks = (ImageView) itemView.findViewById(R.id.hot_works);
                photoGrid.setOnItemClickListener(photoAdapter);

                webBox = itemView.findViewById(R.id.web_box);
                webBox.setOnClickListener(clickListener);
                webImage = (ImageView) itemView.findViewById(R.id.web_image);
                webInfoText = (TextView) itemView.findViewById(R.id.web_info);
                liveBox = itemView.findViewById(R.id.live_box);
                liveBox.setOnClickListener(clickListener);
                liveImage = (ImageView) itemView.findViewById(R.id.live_image);
                liveFlag = (ImageView) itemView.findViewById(R.id.live_flag);
                postBox = itemView.findViewById(R.id.post_box);
                postBox.setOnClickListener(clickListener);
                postIcon = (ImageView) itemView.findViewById(R.id.post_icon);
                postNameText = (TextView) itemView.findViewById(R.id.post_name);
                postDesText = (TextView) itemView.findViewById(R.id.post_des);

                foodCouponBox = itemView.findViewById(R.id.foodcoupon_box);
                foodCouponMore = itemView.findViewById(R.id.food_coupon_more);
                foodCouponMore.setOnClickListener(clickListener);
                foodCouponsList = (BaseRecyclerView) itemView.findViewById(R.id.foodcoupons_list);
                // The coupon list scrolls horizontally, and its adapter is installed through
                // setUnifyListener.
                foodCouponsList.setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                foodCouponsList.setUnifyListener(new FoodCouponUserAdapter());

                commentBox = itemView.findViewById(R.id.comment_box);
                commentList = (ListView) itemView.findViewById(R.id.comment_list);


                moreCommentsText = (TextView) itemView.findViewById(R.id.more_comments);
                moreCommentsText.setOnClickListener(clickListener);

                bottomBox = itemView.findViewById(R.id.bottom_box);
                commentText = (TextView) itemView.findViewById(R.id.comment);
                commentText.setOnClickListener(clickListener);
                shareText = (TextView) itemView.findViewById(R.id.forward);
                shareText.setOnClickListener(clickListener);
                sendGiftText = (TextView) itemView.findViewById(R.id.send_gift);
                sendGiftText.setOnClickListener(clickListener);
                lastTail = itemView.findViewById(R.id.last_tail);
                postTagText = (TextView) itemView.findViewById(R.id.tv_post_tag);
                quanImage = (ImageView) itemView.findViewById(R.id.quan_image);
                likeButton = (LikeTextButton) itemView.findViewById(R.id.ltb_like);
                likeButton.setOnClickListener(clickListener);
                // Sets the text color of the plain like button.
                likeButton.setTextColor("#585b63");
                likeAnim = (LottieAnimationView) itemView.findViewById(R.id.lottie_anim_view);
                followButton = (TextView) itemView.findViewById(R.id.tv_follow);
                followButton.setOnClickListener(clickListener);
                topicBox = (LinearLayout) itemView.findViewById(R.id.ll_topic);
                topicText = (TextView) itemView.findViewById(R.id.tv_topic);
                sendGiftBox = (LinearLayout) itemView.findViewById(R.id.ll_send_gift);
                helpBox = (LinearLayout) itemView.findViewById(R.id.ll_help_box);
                helpTitleText = (TextView) itemView.findViewById(R.id.tv_help_title);
                helpContentText = (TextView) itemView.findViewById(R.id.tv_help_content);
                helpPhotoBox = (RelativeLayout) itemView.findViewById(R.id.rl_help_photo);
                helpPhoto = (ImageView) itemView.findViewById(R.id.iv_help_photo);
                helpPhotos = (RecyclerView) itemView.findViewById(R.id.rcv_photos);
                // Adds the same 3dp spacing to each cell of the plain help card's photo grid.
                helpPhotos.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.top = outRect.bottom = AppUtil.dp2px(3.0F);
                    }
                });
            }
        }
    }
}
