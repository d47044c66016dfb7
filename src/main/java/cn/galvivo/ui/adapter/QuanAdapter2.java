/*
 * Binds a feed of posts into recycler rows. Each post either forwards other content or shows its
 * own, and that content is a video-like Slide or a text-and-photo HelpContentItem. bindViewHolder
 * picks one of these forms inside a single inflated row by switching its boxes between visible and
 * gone. It fills in the counts and wires taps to player, comment, share, gift and like actions.
 * Slide likes change locally at once and are then sent on a background task, while post likes
 * change only when the Retrofit call answers. A set of positions makes the load-more callback fire
 * once per threshold, and pendingGiftItem links an opened gift dialog to the later
 * onSendGiftEvent.
 */
package cn.galvivo.ui.adapter;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.HelpContentItem;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.activity.VideoPlayWithCommentActivity_B;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.adapter.FoodCouponUserAdapter;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivity;
import cn.galvivo.modules.topic.activity.TopicDetailActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.CommentDetailActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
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
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Feed adapter for posts (QuanData). A row shows either a forwarded post ("forward" option) or a
 * plain post. Each post's target is either a Slide (video) or a HelpContentItem (text and photo
 * post). BaseRecyclerAdapter's abstract hooks are implemented by delegating to the named methods below.
 */
public class QuanAdapter2 extends BaseRecyclerAdapter {
    /**
     * Used for inflating rows, loading images, starting activities and building dialogs; it is
     * also handed to each PhotoAdapter created during binding.
     */
    private Context context;
    /**
     * Backing rows. setDataList stores the caller's list object itself, so later appendDataList
     * calls add to that same list.
     */
    private List<QuanData> dataList = new ArrayList<>();
    /**
     * Layout inflated for every row; the constructor always overwrites this default. The layout
     * has to contain every view id looked up in QuanViewHolder, because the holder casts and
     * configures those views without null checks.
     */
    private int itemLayoutRes = R.layout.new_user_detail_item_normal;
    /**
     * Positions at which load-more has already fired for the current list, so binding the same
     * position again while scrolling back and forth requests no second page.
     */
    private Set<Integer> loadMoreTriggered = new HashSet<>();
    /**
     * Post whose gift dialog was opened last; onSendGiftEvent only credits a gift whose item id
     * matches this post.
     */
    private QuanData pendingGiftItem;
    /**
     * Offset from a dataList index to an adapter position, used only when notifying the single row
     * changed by a gift.
     */
    private int headerCount = 1;
    /**
     * Optional; triggerLoadMoreOnce skips the callback when this is null.
     */
    private LoadMoreListener loadMoreListener;

    // trace values passed along with share, play and like requests
    public String sourceTag;
    public String sourceSubTag;

    /**
     * BaseRecyclerAdapter hook; it and the two hooks below forward to public methods that work
     * with the typed QuanViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos, boolean isItem) {
        bindViewHolder((QuanViewHolder) holder, pos, isItem);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return wrapViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return createViewHolder(parent, viewType, isItem);
    }

    /**
     * Only constructor; itemLayoutRes chooses the row layout that is inflated for all rows.
     */
    public QuanAdapter2(Context context, int itemLayoutRes) {
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
    }

    /**
     * Holders built here skip every findViewById, leaving all view fields null; bindViewHolder
     * dereferences those fields, so it relies on holders from createViewHolder.
     */
    public QuanViewHolder wrapViewHolder(View view) {
        return new QuanViewHolder(view, false);
    }

    /**
     * viewType and the flag are not read. Every row inflates the same layout with every view
     * looked up, so a recycled row can switch between the forward and plain forms when it is bound
     * again.
     */
    public QuanViewHolder createViewHolder(ViewGroup parent, int viewType, boolean emptyView) {
        View view = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
        return new QuanViewHolder(view, true);
    }

    /**
     * Fills one recycled row for dataList[pos]. Because holders are reused, each branch resets the
     * boxes it does not use, and the calls at the top undo what an earlier binding showed or hid.
     * Forward rows hide the plain topic bar and bottom bar and show the forward box; plain rows do
     * the reverse. Each branch ends with triggerLoadMoreOnce(pos), except a plain row whose target
     * is neither a Slide nor a HelpContentItem.
     */
    public void bindViewHolder(final QuanViewHolder holder, int pos, boolean isItem) {
        final QuanData quan = dataList.get(pos);

        // Stored first so the delayed truncation runnables and the holder's onClick see this post;
        // the runnables compare against it to detect that the holder was bound to another post
        // meanwhile.
        holder.setQuanData(quan);
        // Reset on every bind because the plain HelpContentItem branch hides the gift box; without
        // this a recycled holder would keep it hidden for a later video row.
        holder.sendGiftBox.setVisibility(View.VISIBLE);
        holder.forwardBox.setVisibility(View.GONE);

        final Object quanTarget = quan.getTarget();

        // getOption() must not be null here, since equals is called on it. "forward" selects the
        // forward layout and any other value the plain layout.
        if (quan.getOption().equals("forward")) {

            holder.topicBox.setVisibility(View.GONE);
            holder.forwardBox.setVisibility(View.VISIBLE);
            holder.bottomBox.setVisibility(View.GONE);

            // 初始化
            holder.forwardVideoBox.setVisibility(View.GONE);
            holder.forwardTopicContainer.setVisibility(View.GONE);

            // 初始化底部按钮
            holder.forwardBottomBox.setVisibility(View.VISIBLE);
            // The forward bar is filled from the forwarding post's own liked flag and counts, not
            // from the forwarded content.
            holder.forwardLikeButton.setSelect(quan.getLiked());
            holder.videoBox.setVisibility(View.GONE);
            holder.foodCouponBox.setVisibility(View.GONE);
            holder.helpBox.setVisibility(View.GONE);

            // A count of zero or less shows a text label instead of a number, and share and
            // comment follow the same rule. The gift label instead tests sendCount != 0, where
            // sendCount is coupons plus diamonds; for example 3 coupons and 2 diamonds show the
            // formatted 5.
            if (quan.getLikeCount() > 0) {
                holder.forwardLikeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
            } else {
                holder.forwardLikeButton.setText(MyApplication.getAppString(R.string.do_like));
            }
            if (quan.share_count > 0) {
                holder.forwardShare.setText(TextFormatUtil.formatCount(quan.share_count));
            } else {
                holder.forwardShare.setText(MyApplication.getAppString(R.string.forward));
            }

            int sendCount = quan.food_coupon_count + quan.diamond_count;
            if (sendCount != 0) {
                holder.forwardSendGift.setText(TextFormatUtil.formatCount(sendCount));
            } else {
                holder.forwardSendGift.setText("送礼");
            }

            if (quan.getCommentCount() > 0) {
                holder.forwardComment.setText(TextFormatUtil.formatCount(quan.getCommentCount()));
            } else {
                holder.forwardComment.setText("评论");
            }

            // The target is read again at tap time. A HelpContentItem goes to toggleHelpLike, and
            // any other non-null target is cast to Slide from the value captured at bind time and
            // liked with the forward button and animation.
            holder.forwardLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (quan.getTarget() != null) {
                        if (quan.getTarget() instanceof HelpContentItem) {
                            HelpContentItem item = (HelpContentItem) quan.getTarget();
                            toggleHelpLike(quan, item, holder.forwardLikeButton);
                        } else {
                            toggleLike((Slide) quanTarget, holder, quan, true);
                        }
                    }
                }
            });
            // An expired Slide owned by the current user opens the expired-video dialog, and the
            // method returns without sharing. Other Slides are shared as "video" with the trace
            // fields. HelpContentItems are shared as "topic_content" only after the login check,
            // which the video path does not perform.
            holder.forwardShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (quan.getTarget() instanceof Slide) {
                        final Slide slide = (Slide) quan.getTarget();
                        if (slide.getExpired() && slide.getUserId() != null
                                && slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                            showExpiredDialog(MyApplication.getAppString(R.string.share_again));
                            return;
                        }
                    }
                    if (quan.getTarget() instanceof Slide) {
                        final Slide slide = (Slide) quan.getTarget();
                        new NewShareActivity.ShareParams(context, "" + slide.getIdInServer(),
                                "video").setDmTrace(sourceTag, sourceSubTag, quan.dm_item_id).share();
                    }
                    if (quan.getTarget() instanceof HelpContentItem) {
                        final HelpContentItem item = (HelpContentItem) quan.getTarget();
                        if (ensureLoggedIn())
                            new NewShareActivity.ShareParams(context, "" + item.id,
                                    "topic_content").share();
                    }
                }
            });
            // Only Slides can receive gifts from a forward row. pendingGiftItem is set before the
            // dialog opens so the gift event that follows can be matched to this post. A new
            // dialog is built on every tap, unlike the plain row, which keeps one per holder; this
            // one is also given the Slide itself.
            holder.forwardSendGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ensureLoggedIn() && quan.getTarget() instanceof Slide) {
                        Slide slide = (Slide) quan.getTarget();
                        pendingGiftItem = quan;
                        VideoSendGiftDialog dialog = new VideoSendGiftDialog(context);
                        dialog.setTarget("type_video", slide.getIdInServer());
                        dialog.setItemId(quan.getId());
                        dialog.setSendToSlide(true);
                        dialog.setSlide(slide);
                        dialog.show();
                    }
                }
            });
            // Requires login. A "story" Slide opens its detail screen, and other Slides open the
            // player with the keyboard shown. A HelpContentItem opens the topic detail screen,
            // passing its id under "content_id".
            holder.forwardComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ensureLoggedIn()) {
                        Object target = quan.getTarget();
                        if (target != null) {
                            if (target instanceof Slide) {
                                Slide slide = (Slide) quan.getTarget();
                                if ("story".equals(slide.getRace())) {
                                    VideoDetailActivity.start(context, slide.getIdInServer(), "", true, false);
                                } else {
                                    new VideoPlayWithCommentActivity_B.LaunchBuilder(context, "", slide.getIdInServer())
                                            .setShowKeyboard(true)
                                            .start();
                                }
                            } else if (target instanceof HelpContentItem) {
                                HelpContentItem item = (HelpContentItem) target;
                                Intent intent = new Intent(context, TopicDetailActivity.class);
                                intent.putExtra("content_id", item.id);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });


            // Forwarded video: the video card and the gift box are shown and the forwarded-post
            // card is hidden.
            if (quanTarget instanceof Slide) {
                holder.forwardSendGiftBox.setVisibility(View.VISIBLE);
                holder.forwardVideoBox.setVisibility(View.VISIBLE);
                holder.forwardTopicContainer.setVisibility(View.GONE);
                final Slide slide = (Slide) quanTarget;

                holder.forwardTitle.setText("分享视频");

                // This header shows the Slide's own author, while vipHeader and userName further
                // down show the user who forwarded it.
                ImageLoader.loadImageTransformed(context, slide.getUserIcon(), R.drawable.placeholder_100_100, holder.originIcon);
                holder.originIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewUserDetailFontActivity.start(context, slide.getUserId());
                    }
                });
                holder.originName.setText(slide.getUserName());

                // Topic chip for the forward. When present, the plain topic bar is hidden again,
                // and a tap navigates only when a route exists.
                if (EmptyCheckUtil.hasText(quan.topic)) {
                    holder.forwardTopicBox.setVisibility(View.VISIBLE);
                    holder.topicBox.setVisibility(View.GONE);
                    holder.forwardTopic.setText("# " + quan.topic);
                    holder.forwardTopic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (quan.mTopic_route != null) {
                                UnifyJumpHandler.INS.jump(context, quan.mTopic_route,false);
                            }
                        }
                    });
                } else {
                    holder.forwardTopicBox.setVisibility(View.GONE);
                }

                holder.itemName.setVisibility(View.GONE);

                holder.time.setText(JsonFieldUtils.getMySringTime(quan.getTime()));
                // Play count is the raw number followed by the play_count string.
                holder.playCount.setText(slide.getPlayCount() + context.getString(R.string.play_count));

                // The name is drawn red-orange when getVip() equals "3" and dark grey otherwise.
                // It is set on every bind because a recycled row would otherwise keep the previous
                // colour, and the same block repeats in the other three branches.
                if (quan.getUser() != null) {
                    User user = quan.getUser();
                    holder.vipHeader.setImages(user.getIcon(), quan.getUser().pendant_path);
                    if ("3".equals(user.getVip())) {
                        holder.userName.setTextColor(Color.parseColor("#f55a45"));
                    } else {
                        holder.userName.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.userName.setText(user.getName());
                    AppUtil.setVipLevel(user.getVip(), holder.vipIcon);
                }

                // The stamp image is shown only when a URL exists and is hidden otherwise, so a
                // recycled row drops the previous stamp.
                if (EmptyCheckUtil.hasText(quan.stamp_url)) {
                    holder.tagIcon.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, quan.stamp_url, 0, holder.tagIcon);
                } else {
                    holder.tagIcon.setVisibility(View.GONE);
                }

                // hotWorks belongs to the plain card, but it is set here too so a recycled row
                // does not keep a badge from its earlier binding.
                if (EmptyCheckUtil.hasText(slide.hot_url)) { // 热门作品
                    holder.hotWorks.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, slide.hot_url, R.drawable.placeholder_100_100, holder.hotWorks);
                } else {
                    holder.hotWorks.setVisibility(View.GONE);
                }

                holder.forwardVideoBox.setVisibility(View.VISIBLE);

                // The forward card loses 4 × 15dp of width. The default is 4:3; "video" becomes
                // 16:9, "album" a square of 62% width, and other races use the mp4 aspect when
                // both sides are positive. With a 1080px screen and 15dp = 45px the width is 900:
                // video 900×506, album 558×558. A 1280×720 mp4 (rate 1.78 > 1.4) gives 900×506; a
                // 720×1280 one (rate 0.56, not above 0.7) gets height 676 and width 380.
                ViewGroup.LayoutParams params = holder.forwardVideoImage.getLayoutParams();
                int width = MyApplication.getScreenRect().width() - AppUtil.dp2px(15) * 4;
                params.width = width;
                params.height = width * 3 / 4;
                // getRace() must not be null, since equals is called on it.
                if (slide.getRace().equals("video")) {
                    params.width = width;
                    params.height = width * 9 / 16;
                } else if (slide.getRace().equals("album")) {
                    params.width = (int) (width * 0.62);
                    params.height = params.width;
                } else if (slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
                    float rate = (float) slide.getMp4Width() / (float) slide.getMp4Height();
                    if (rate > 1) {
                        params.width = width;
                        if (rate > 1.4) {
                            params.height = width * 9 / 16;
                        } else {
                            params.height = width * 3 / 4;
                        }
                    } else if (rate < 1) {
                        params.height = (int) (width * 0.752);
                        if (rate > 0.7) {
                            params.width = params.height * 3 / 4;
                        } else {
                            params.width = params.height * 9 / 16;
                        }
                    } else {
                        params.width = (int) (width * 0.62);
                        params.height = params.width;
                    }
                }
                if (EmptyCheckUtil.hasText(slide.getName())) {
                    holder.forwardVideoName.setVisibility(View.VISIBLE);
                    holder.forwardVideoName.setText(slide.getName());
                } else {
                    holder.forwardVideoName.setVisibility(View.GONE);
                }


                // The same params.width and params.height are passed to the image loader below as
                // its target size.
                holder.forwardVideoImage.setLayoutParams(params);

                if (EmptyCheckUtil.hasText(slide.hot_url)) { // 热门作品
                    holder.forwardHotWorks.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, slide.hot_url, R.drawable.placeholder_100_100, holder.forwardHotWorks);
                } else {
                    holder.forwardHotWorks.setVisibility(View.GONE);
                }


                ImageLoader.loadImageResized(context, slide.getLogoUrl(), params.width, params.height, R.drawable.placeholder_160_90, holder.forwardVideoImage);
                // The Slide is read from the post again at tap time. "story" opens the detail
                // screen, and anything else opens the player with the trace fields.
                holder.forwardVideoBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Slide slide = (Slide) quan.getTarget();
                        if ("story".equals(slide.getRace())) {
                            VideoDetailActivity.start(context, slide.getIdInServer(), "", false, false);
                        } else {
                            new VideoPlayWithCommentActivity_B.LaunchBuilder(context, "", slide.getIdInServer())
                                    .setDmTrace(sourceTag, sourceSubTag, quan.dm_item_id)
                                    .start();
                        }
                    }
                });
            } else {

                // Any target that is not a Slide is handled as a HelpContentItem here, so the
                // target must be one.
                holder.forwardSendGiftBox.setVisibility(View.GONE);
                holder.forwardTopicContainer.setVisibility(View.VISIBLE);
                holder.forwardVideoBox.setVisibility(View.GONE);

                final HelpContentItem item = (HelpContentItem) quanTarget;

                holder.forwardTitle.setText("分享了帖子");
                holder.itemName.setVisibility(View.GONE);

                holder.forwardTopicContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.route != null) {
                            UnifyJumpHandler.INS.jump(context, item.route,false);
                        }
                    }
                });
                // A post without an author still gets an empty SimpleUser, so the icon and name
                // lines below can read its fields.
                SimpleUser simpleUser = item.user;

                if (simpleUser == null) {
                    simpleUser = new SimpleUser();
                }

                holder.time.setText(JsonFieldUtils.getMySringTime(quan.getTime()));

                if (quan.getUser() != null) {
                    User user = quan.getUser();
                    holder.vipHeader.setImages(user.getIcon(), quan.getUser().pendant_path);
                    if ("3".equals(user.getVip())) {
                        holder.userName.setTextColor(Color.parseColor("#f55a45"));
                    } else {
                        holder.userName.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.userName.setText(user.getName());
                    AppUtil.setVipLevel(user.getVip(), holder.vipIcon);
                }

                if (EmptyCheckUtil.hasText(quan.stamp_url)) {
                    holder.tagIcon.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, quan.stamp_url, 0, holder.tagIcon);
                } else {
                    holder.tagIcon.setVisibility(View.GONE);
                }


                ImageLoader.loadImageTransformed(context, simpleUser.icon, R.drawable.placeholder_100_100, holder.originIcon);
                holder.originName.setText(simpleUser.name);

                if (EmptyCheckUtil.hasText(item.topic)) {
                    holder.forwardTopicBox.setVisibility(View.VISIBLE);
                    holder.topicBox.setVisibility(View.GONE);
                    holder.forwardTopic.setText("# " + item.topic);
                    holder.forwardTopic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.topic_route != null) {
                                UnifyJumpHandler.INS.jump(context, item.topic_route,false);
                            }
                        }
                    });
                } else {
                    holder.forwardTopicBox.setVisibility(View.GONE);
                }

                holder.forwardHelpTitle.setText(item.title);
                holder.forwardHelpContent.setText(item.content);

                // Long posts are shortened to three full lines plus half of the fourth, followed
                // by a coloured " 全部". The line count is read from the layout once it is laid out,
                // and only while the holder still shows this post.
                {
                    // The 50 ms delay gives the TextView time to build a Layout for the new text.
                    // If the layout is still null, or the text fits in four lines, the full
                    // content stays. Example: a fourth line of 20 characters keeps its first 10
                    // after the three whole lines, then the suffix is appended.
                    MyApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Layout layout = holder.forwardHelpContent.getLayout();
                            if (holder.quanData != quan || layout == null || layout.getLineCount() <= 4) {
                                return;
                            }
                            String sText = "";
                            String fullText = layout.getText().toString();
                            for (int i = 0; i < 4; i++) {
                                int start = layout.getLineStart(i);
                                int end = layout.getLineEnd(i);
                                if (i < 3) {
                                    String line = fullText.substring(start, end);
                                    sText = sText + line;
                                } else {
                                    String lastLine = fullText.substring(start, start + (end - start) / 2);
                                    sText = sText + lastLine;
                                }
                            }
                            SpannableString tString = new SpannableString(sText + " 全部");
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0076FF"));
                            // The span covers length - 2 to length, so it colours exactly the
                            // two-character suffix word and leaves the leading space uncoloured.
                            tString.setSpan(colorSpan, tString.length() - 2, tString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.forwardHelpContent.setText(tString);
                        }
                    }, 50);
                }

                // With more than one photo a three-column grid is used, and with one photo a sized
                // ImageView is used. With none the photo box is hidden.
                if (EmptyCheckUtil.hasCollectionItems(item.photos)) {
                    holder.forwardHelpPhotoBox.setVisibility(View.VISIBLE);
                    // One listener shared by the box and the single photo, so both open the post's
                    // route.
                    final View.OnClickListener ln = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UnifyJumpHandler.INS.jump(context, item.route,false);
                        }
                    };

                    holder.forwardHelpPhotoBox.setOnClickListener(ln);

                    // A new grid manager and adapter are created on every bind. The gap decoration
                    // is not added here because the holder constructor adds it once.
                    if (item.photos.size() > 1) {
                        holder.forwardHelpPhoto.setVisibility(View.GONE);
                        holder.forwardPhotoList.setVisibility(View.VISIBLE);
                        holder.forwardPhotoList.setLayoutManager(new GridLayoutManager(context, 3));
                        PhotoAdapter adapter = new PhotoAdapter(item.photos, context);
                        holder.forwardPhotoList.setAdapter(adapter);

                        // The grid would consume taps meant for the box. On ACTION_UP the box's
                        // click is fired by hand, and returning false still lets the grid handle
                        // the event itself.
                        holder.forwardPhotoList.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    holder.forwardHelpPhotoBox.performClick();
                                }
                                return false;
                            }
                        });

                    } else {
                        holder.forwardHelpPhoto.setVisibility(View.VISIBLE);
                        holder.forwardPhotoList.setVisibility(View.GONE);

                        // A single photo is sized by comparing pic_height with pic_width: a square
                        // is 62% of screen width each way, portrait is 48% wide by 62% high, and
                        // landscape is 62% by 48%. On a 1080px screen a portrait photo becomes
                        // 518×669 and a landscape one 669×518.
                        int width = (int)(MyApplication.getScreenRect().width() * 0.62);
                        int width_0 = (int)(MyApplication.getScreenRect().width() * 0.48);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.forwardHelpPhoto.getLayoutParams();
                        if (item.pic_height == item.pic_width) {
                            params.width = width;
                            params.height = width;
                        } else if (item.pic_height > item.pic_width) {
                            params.width = width_0;
                            params.height = width;
                        } else {
                            params.width = width;
                            params.height = width_0;
                        }

                        holder.forwardHelpPhoto.setLayoutParams(params);

                        ImageLoader.loadImageDirect(context, item.photos.get(0).photo_path, 0, holder.forwardHelpPhoto);
                        holder.forwardHelpPhoto.setOnClickListener(ln);
                    }
                } else {
                    holder.forwardHelpPhotoBox.setVisibility(View.GONE);

                }
            }

            // Forward rows take part in paging just like plain rows.
            triggerLoadMoreOnce(pos);
        } else {

            // 显示话题
            if (EmptyCheckUtil.hasText(quan.topic)) {
                holder.topicBox.setVisibility(View.VISIBLE);
                holder.topicText.setText("# " + quan.topic);
                holder.topicText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (quan.mTopic_route != null) {
                            UnifyJumpHandler.INS.jump(context, quan.mTopic_route,false);
                        }
                    }
                });
            } else {
                holder.topicBox.setVisibility(View.GONE);
            }

            // 初始化
            holder.forwardBox.setVisibility(View.GONE);
            holder.bottomBox.setVisibility(View.VISIBLE);
            // Plain video row. setSlide feeds the holder's cover and like handlers, which read the
            // holder's slide field rather than the post.
            if (quanTarget instanceof Slide) {
                Slide slide = (Slide) quanTarget;
                holder.setSlide(slide);
                holder.videoBox.setVisibility(View.VISIBLE);
                holder.helpBox.setVisibility(View.GONE);

                // Same sizing rules as the forward card, but only 2 × 15dp is removed because
                // there is no forward frame. With 45px per 15dp on a 1080px screen the width is
                // 990, giving 990×556 for "video" and 613×613 for "album".
                ViewGroup.LayoutParams params = holder.videoBox.getLayoutParams();
                int width = (MyApplication.getScreenRect().width() - AppUtil.dp2px(15) * 2);
                params.width = width;
                params.height = width * 3 / 4;

                if (slide.getRace().equals("video")) {
                    params.width = width;
                    params.height = width * 9 / 16;
                } else if (slide.getRace().equals("album")) {
                    params.width = (int) (width * 0.62);
                    params.height = params.width;
                } else if (slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
                    float rate = (float) slide.getMp4Width() / (float) slide.getMp4Height();
                    if (rate > 1) {
                        params.width = width;
                        if (rate > 1.4) {
                            params.height = width * 9 / 16;
                        } else {
                            params.height = width * 3 / 4;
                        }
                    } else if (rate < 1) {
                        params.height = (int) (width * 0.752);
                        if (rate > 0.7) {
                            params.width = params.height * 3 / 4;
                        } else {
                            params.width = params.height * 9 / 16;
                        }
                    } else {
                        params.width = (int) (width * 0.62);
                        params.height = params.width;
                    }
                }
                holder.videoBox.setLayoutParams(params);

                if (EmptyCheckUtil.hasText(slide.getName())) {
                    holder.itemName.setVisibility(View.VISIBLE);
                    holder.itemName.setText(slide.getName());
                } else {
                    holder.itemName.setVisibility(View.GONE);
                }
                holder.time.setText(JsonFieldUtils.getMySringTime(quan.getTime()));
                holder.playCount.setText(slide.getPlayCount() + context.getString(R.string.play_count));

                if (quan.getUser() != null) {
                    User user = quan.getUser();
                    holder.vipHeader.setImages(user.getIcon(), quan.getUser().pendant_path);
                    if ("3".equals(user.getVip())) {
                        holder.userName.setTextColor(Color.parseColor("#f55a45"));
                    } else {
                        holder.userName.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.userName.setText(user.getName());
                    AppUtil.setVipLevel(user.getVip(), holder.vipIcon);
                }

                if (EmptyCheckUtil.hasText(quan.stamp_url)) {
                    holder.tagIcon.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, quan.stamp_url, 0, holder.tagIcon);
                } else {
                    holder.tagIcon.setVisibility(View.GONE);
                }

                ImageLoader.loadImageResized(context, slide.getLogoUrl(), params.width, params.height, R.drawable.placeholder_160_90, holder.cover);

                if (EmptyCheckUtil.hasText(slide.hot_url)) { // 热门作品
                    holder.hotWorks.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, slide.hot_url, R.drawable.placeholder_100_100, holder.hotWorks);
                } else {
                    holder.hotWorks.setVisibility(View.GONE);
                }
                updateLikeButton(holder.likeButton, quan);

                if (quan.getCommentCount() == 0) {
                    holder.comment.setText(context.getString(R.string.comment));
                } else {
                    holder.comment.setText(TextFormatUtil.formatCount(quan.getCommentCount()));
                }
                if (quan.share_count == 0) {
                    holder.forward.setText(context.getString(R.string.forward));
                } else {
                    holder.forward.setText(TextFormatUtil.formatCount(quan.share_count));
                }

                // The coupon sender strip is visible only when senders exist. setItems still runs
                // either way, so the inner list drops the senders of the previous binding.
                if (EmptyCheckUtil.hasCollectionItems(quan.food_coupon_sender)) {
                    holder.foodCouponBox.setVisibility(View.VISIBLE);
                } else {
                    holder.foodCouponBox.setVisibility(View.GONE);
                }
                holder.foodCouponList.getItemAdapter().setItems(quan.food_coupon_sender);

                int sendCount = quan.food_coupon_count + quan.diamond_count;
                if (sendCount != 0) {
                    holder.sendGift.setText(TextFormatUtil.formatCount(sendCount));
                } else {
                    holder.sendGift.setText("送礼");
                }

                // The holder is the listener for these views; its onClick dispatches by view id
                // and reads the quanData and slide set above.
                holder.cover.setOnClickListener(holder);
                holder.likeButton.setOnClickListener(holder);
                holder.comment.setOnClickListener(holder);
                holder.forward.setOnClickListener(holder);
                holder.sendGift.setOnClickListener(holder);

                triggerLoadMoreOnce(pos);
            } else if (quanTarget instanceof HelpContentItem) {
                holder.sendGiftBox.setVisibility(View.GONE);
                holder.videoBox.setVisibility(View.GONE);
                holder.itemName.setVisibility(View.GONE);
                holder.helpBox.setVisibility(View.VISIBLE);
                // The captured target is read at tap time, and navigation happens only when a
                // route is set.
                holder.helpBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HelpContentItem item = (HelpContentItem) quanTarget;
                        if (item.route != null) {
                            UnifyJumpHandler.INS.jump(context, item.route,false);
                        }
                    }
                });
                holder.time.setText(JsonFieldUtils.getMySringTime(quan.getTime()));

                if (quan.getUser() != null) {
                    User user = quan.getUser();
                    holder.vipHeader.setImages(user.getIcon(), quan.getUser().pendant_path);
                    if ("3".equals(user.getVip())) {
                        holder.userName.setTextColor(Color.parseColor("#f55a45"));
                    } else {
                        holder.userName.setTextColor(Color.parseColor("#333333"));
                    }
                    holder.userName.setText(user.getName());
                    AppUtil.setVipLevel(user.getVip(), holder.vipIcon);
                }

                if (EmptyCheckUtil.hasText(quan.stamp_url)) {
                    holder.tagIcon.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, quan.stamp_url, 0, holder.tagIcon);
                } else {
                    holder.tagIcon.setVisibility(View.GONE);
                }

                updateLikeButton(holder.likeButton, quan);
                if (quan.getCommentCount() == 0) {
                    holder.comment.setText(context.getString(R.string.comment));
                } else {
                    holder.comment.setText(TextFormatUtil.formatCount(quan.getCommentCount()));
                }
                if (quan.share_count == 0) {
                    holder.forward.setText(context.getString(R.string.forward));
                } else {
                    holder.forward.setText(TextFormatUtil.formatCount(quan.share_count));
                }

                if (EmptyCheckUtil.hasCollectionItems(quan.food_coupon_sender)) {
                    holder.foodCouponBox.setVisibility(View.VISIBLE);
                } else {
                    holder.foodCouponBox.setVisibility(View.GONE);
                }
                holder.foodCouponList.getItemAdapter().setItems(quan.food_coupon_sender);

                int sendCount = quan.food_coupon_count + quan.diamond_count;
                if (sendCount != 0) {
                    holder.sendGift.setText(TextFormatUtil.formatCount(sendCount));
                } else {
                    holder.sendGift.setText("送礼");
                }

                final HelpContentItem item = (HelpContentItem) quanTarget;
                holder.helpItem = item;
                holder.helpTitle.setText(item.title);
                holder.helpContent.setText(item.content);

                {
                    // Same truncation as the forward branch, applied to helpContent. The
                    // holder.quanData check stops a late run from overwriting the text of a row
                    // already bound to another post.
                    MyApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Layout layout = holder.helpContent.getLayout();
                            if (holder.quanData != quan || layout == null || layout.getLineCount() <= 4) {
                                return;
                            }
                            String sText = "";
                            String fullText = layout.getText().toString();
                            for (int i = 0; i < 4; i++) {
                                int start = layout.getLineStart(i);
                                int end = layout.getLineEnd(i);
                                if (i < 3) {
                                    String line = fullText.substring(start, end);
                                    sText = sText + line;
                                } else {
                                    String lastLine = fullText.substring(start, start + (end - start) / 2);
                                    sText = sText + lastLine;
                                }
                            }
                            SpannableString tString = new SpannableString(sText + " 全部");
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0076FF"));
                            tString.setSpan(colorSpan, tString.length() - 2, tString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.helpContent.setText(tString);
                        }
                    }, 50);
                }

                if (EmptyCheckUtil.hasCollectionItems(item.photos)) {
                    holder.helpPhotoBox.setVisibility(View.VISIBLE);

                    // Multiple photos: the single ImageView is hidden and the grid gets a fresh
                    // three-column manager and adapter.
                    if (item.photos.size() > 1) {
                        holder.helpPhoto.setVisibility(View.GONE);
                        holder.photoList.setVisibility(View.VISIBLE);

                        holder.photoList.setLayoutManager(new GridLayoutManager(context, 3));
                        PhotoAdapter adapter = new PhotoAdapter(item.photos, context);
                        holder.photoList.setAdapter(adapter);
                        // Holders are recycled, so the decoration is added once per holder; adding
                        // it on each bind would stack more gaps. Each cell gets 3dp on all four
                        // sides, so neighbouring cells sit 6dp apart.
                        if (!holder.photoGapAdded) {
                            holder.photoGapAdded = true;
                            holder.photoList.addItemDecoration(new RecyclerView.ItemDecoration() {
                                @Override
                                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                                    int gap = AppUtil.dp2px(3);
                                    outRect.right = gap;
                                    outRect.left = gap;
                                    outRect.bottom = gap;
                                    outRect.top = gap;
                                }
                            });
                        }
                    } else {
                        // Single photo, with the same size rules as the forwarded single photo.
                        holder.helpPhoto.setVisibility(View.VISIBLE);

                        int width = (int)(MyApplication.getScreenRect().width() * 0.62);
                        int width_0 = (int)(MyApplication.getScreenRect().width() * 0.48);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.helpPhoto.getLayoutParams();
                        if (item.pic_height == item.pic_width) {
                            params.width = width;
                            params.height = width;
                        } else if (item.pic_height > item.pic_width) {
                            params.width = width_0;
                            params.height = width;
                        } else {
                            params.width = width;
                            params.height = width_0;
                        }
                        holder.helpPhoto.setLayoutParams(params);

                        holder.photoList.setVisibility(View.GONE);
                        ImageLoader.loadImageDirect(context, item.photos.get(0).photo_path, 0, holder.helpPhoto);
                    }
                } else {
                    holder.helpPhotoBox.setVisibility(View.GONE);
                }

                // Listeners are registered after all fields are filled; onClick reads the holder's
                // quanData, which was set at the start of binding.
                holder.cover.setOnClickListener(holder);
                holder.likeButton.setOnClickListener(holder);
                holder.comment.setOnClickListener(holder);
                holder.forward.setOnClickListener(holder);
                holder.sendGift.setOnClickListener(holder);

                triggerLoadMoreOnce(pos);
            }
        }
    }

    /**
     * Shows the video_expired string with its "{text}" placeholder replaced by s. The positive
     * button opens the VIP centre with user_detail as the source, and the negative button only
     * closes the dialog.
     */
    private void showExpiredDialog(String s) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setContentText(MyApplication.getAppString(R.string.video_expired).replace("{text}", s));
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                VipCenterActivity.start(context, ColorvPlace.user_detail.name());
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    /**
     * Like toggle for Slide posts. It flips liked and adjusts the count at once, plays the
     * animation only when turning a like on, and updates the button text. It then sends the new
     * state on an AsyncTask whose result is not read. It does nothing for a null slide or a user
     * who is not logged in.
     */
    private void toggleLike(final Slide slide, QuanViewHolder holder, final QuanData quan,
                            boolean isForward) {
        if (slide == null) return;
        if (ensureLoggedIn()) {
            quan.setLiked(!quan.getLiked());
            // Final copy, so the background task sends the state chosen by this tap.
            final boolean liked = quan.getLiked();

            if (liked) { //赞一个
                quan.setLikeCount(quan.getLikeCount() + 1);
                playAnimation(isForward ? holder.forwardLottieView : holder.lottieView);
            } else {
                quan.setLikeCount(quan.getLikeCount() - 1);
            }
            if (isForward) {
                holder.forwardLikeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
            } else {
                holder.likeButton.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
            }
            // Runs after the setText above and overwrites it. So unliking from count 1 to 0 ends
            // with the do_like label instead of "0".
            updateLikeButton(isForward ? holder.forwardLikeButton : holder.likeButton, quan);

            // Like/unLike quan to server
            new AsyncTask<String, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return ServerApi.likeQuan(
                            quan.getId(), liked, ColorvPlace.user_detail.name(),
                            sourceTag, sourceSubTag, quan.dm_item_id);
                }
            }.execute();
        }
    }

    /**
     * Returns early while the view is animating, so repeated taps do not restart it. The listener
     * keeps the view visible only while the animation runs and hides it on end or cancel.
     */
    public void playAnimation(final LottieAnimationView animView) {
        if (animView == null || animView.isAnimating()) return;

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


    /**
     * A zero count shows the do_like label and any other count is formatted. setSelect then
     * mirrors the liked flag.
     */
    private void updateLikeButton(LikeTextButton button, QuanData quan) {
        if (quan.getLikeCount() == 0) {
            button.setText(context.getString(R.string.do_like));
        } else {
            button.setText(TextFormatUtil.formatCount(quan.getLikeCount()));
        }
        button.setSelect(quan.getLiked());
    }

    /**
     * Number of posts in dataList; triggerLoadMoreOnce derives its threshold from it.
     */
    @Override
    public int getAdapterItemCount() {
        return dataList.size();
    }

    /**
     * Fires the load-more callback when the bound position is exactly ten before the end, once per
     * position. With 30 posts it fires on binding position 20; after 20 more are appended the next
     * threshold is 40. With exactly ten posts it fires at position 0, and with fewer the threshold
     * is negative and never matches. The position is recorded even when no listener is set.
     */
    private void triggerLoadMoreOnce(int pos) {
        boolean shouldLoadMore = !loadMoreTriggered.contains(pos) &&
                pos == getAdapterItemCount() - 10;
        if (shouldLoadMore) {
            loadMoreTriggered.add(pos);
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * Stores the given list, clears the fired positions so thresholds can trigger again for the
     * new content, then redraws every row.
     */
    public void setDataList(List<QuanData> dataList) {
        this.dataList = dataList;
        loadMoreTriggered.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds to the current list and notifies only the inserted range, which starts at the old size.
     * Fired positions are kept, so old thresholds stay spent while the new one (new size minus
     * ten) is free.
     */
    public void appendDataList(List<QuanData> dataList) {
        int insertPoint = this.dataList.size();
        this.dataList.addAll(dataList);
        notifyItemRangeInserted(insertPoint, dataList.size());
    }

    /**
     * Like toggle for text posts; the current liked flag chooses the unlike or like call. Count,
     * flag and button change only in onResponse, and onFailure leaves everything as it was.
     * item.id must parse as an int, or parseInt throws before any request. When unliking reaches
     * zero, the button shows a fixed label instead of 0.
     */
    private void toggleHelpLike(final QuanData quan, HelpContentItem item, final LikeTextButton button) {

        if (ensureLoggedIn() && quan != null) {
            final boolean liked = quan.getLiked();

            if(liked) {
                RetrofitManager.getInstance().getApi().unlikeTopicContent(Integer.parseInt(item.id))
                        .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                quan.setLikeCount(quan.getLikeCount()-1);
                                quan.setLiked(false);
                                if (quan.getLikeCount() == 0) {
                                    button.setText("点赞");
                                } else {
                                    String likeStr = quan.getLikeCount()+"";
                                    button.setText(likeStr);
                                }
                                button.setSelect(false);
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                            }
                        });
            }else if (!liked) {
                RetrofitManager.getInstance().getApi().likeTopicContent(Integer.parseInt(item.id))
                        .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                quan.setLikeCount(quan.getLikeCount()+1);
                                quan.setLiked(true);
                                String likeStr = quan.getLikeCount()+"";
                                button.setText(likeStr);
                                button.setSelect(true);
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                            }
                        });
            }
        }
    }

    /**
     * Holds every view of both the forward and plain forms and is the click listener for the plain
     * row's buttons. quanData is set on every bind, but slide only when a plain row shows a Slide.
     */
    public class QuanViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Post last bound to this holder; the delayed truncation runnables compare against it to
         * see whether the holder has since been bound to another post.
         */
        private QuanData quanData;

        // 内容部分
        public View videoBox;
        public RelativeLayout bottomBox;
        public ImageView cover;
        public TextView itemName;
        public TextView time;
        public ImageView hotWorks;
        public LikeTextButton likeButton;
        public TextView comment;
        public TextView forward;
        public TextView sendGift;
        /**
         * Set through setSlide in the plain video branch only; the cover and like cases of onClick
         * read it.
         */
        private Slide slide;
        /**
         * Created on the first gift tap and reused for later gift taps on this holder.
         */
        private VideoSendGiftDialog giftDialog;
        public LottieAnimationView lottieView;
        //<editor-fold desc="播放数">
        public TextView playCount;
        //</editor-fold>
        //<editor-fold desc="用户名 用户头像 用户vip">

        public VipPendantHeaderView vipHeader;
        public TextView userName;
        public ImageView vipIcon;
        public ImageView tagIcon;
        //</editor-fold>
        //<editor-fold desc="所属话题">

        public TextView topicText;
        public LinearLayout topicBox;
        //</editor-fold>

        public LinearLayout helpBox;
        private TextView helpTitle;
        private TextView helpContent;
        private RelativeLayout helpPhotoBox;
        private ImageView helpPhoto;
        private RecyclerView photoList;
        /**
         * Records whether photoList already has its gap decoration, so later bindings do not add
         * another.
         */
        private boolean photoGapAdded;

        public HelpContentItem helpItem;
        //送餐券篮子
        private View foodCouponBox;
        private View foodCouponMore;
        private BaseRecyclerView foodCouponList;

        //送礼盒子
        private LinearLayout sendGiftBox;


        // 转发部分
        public LinearLayout forwardBox;
        public TextView forwardTitle;
        public LinearLayout forwardContainer;
        public ImageView originIcon;
        public TextView originName;
        public LinearLayout forwardTopicBox;
        public TextView forwardTopic;

        public LinearLayout forwardVideoBox;
        public TextView forwardVideoName;
        public ImageView forwardVideoImage;
        public ImageView forwardHotWorks;
        public LottieAnimationView forwardLottieView;

        public LinearLayout forwardTopicContainer;
        public TextView forwardHelpTitle;
        public TextView forwardHelpContent;
        public RelativeLayout forwardHelpPhotoBox;
        public ImageView forwardHelpPhoto;
        public RecyclerView forwardPhotoList;

        // 底部按钮
        public LinearLayout forwardBottomBox;
        public LikeTextButton forwardLikeButton;
        public TextView forwardComment;
        public TextView forwardShare;
        public LinearLayout forwardSendGiftBox;
        public TextView forwardSendGift;

        /**
         * With isPrepared false no view is looked up, and every field stays null. With true,
         * everything that does not depend on the post is set up here once per holder: the coupon
         * strip's layout manager and adapter, the "more" listener and the forward grid's gaps.
         */
        public QuanViewHolder(View itemView, boolean isPrepared) {
            super(itemView);
            if (isPrepared) {
                videoBox = itemView.findViewById(R.id.video_box);
                bottomBox = (RelativeLayout) itemView.findViewById(R.id.bottom_box);
                cover = (ImageView) itemView.findViewById(R.id.cover);
                itemName = (TextView) itemView.findViewById(R.id.item_name);
                time = (TextView) itemView.findViewById(R.id.time);
                hotWorks = (ImageView) itemView.findViewById(R.id.hot_works);
                likeButton = (LikeTextButton) itemView.findViewById(R.id.ltb_like);
                comment = (TextView) itemView.findViewById(R.id.comment);
                forward = (TextView) itemView.findViewById(R.id.forward);
                sendGift = (TextView) itemView.findViewById(R.id.send_gift);
                playCount = (TextView) itemView.findViewById(R.id.tv_play_count);
                vipHeader = (VipPendantHeaderView) itemView.findViewById(R.id.vip_header_view);
                userName = (TextView) itemView.findViewById(R.id.tv_user_name);
                vipIcon = (ImageView) itemView.findViewById(R.id.iv_vip);
                tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
                topicText = (TextView) itemView.findViewById(R.id.tv_topic);
                topicBox = (LinearLayout) itemView.findViewById(R.id.ll_topic);
                helpBox = (LinearLayout) itemView.findViewById(R.id.ll_help_box);
                helpTitle = (TextView) itemView.findViewById(R.id.tv_help_title);
                helpContent = (TextView) itemView.findViewById(R.id.tv_help_content);
                helpPhotoBox = (RelativeLayout) itemView.findViewById(R.id.rl_help_photo);
                helpPhoto = (ImageView) itemView.findViewById(R.id.iv_help_photo);
                photoList = (RecyclerView) itemView.findViewById(R.id.rcv_photos);
                foodCouponBox = itemView.findViewById(R.id.foodcoupon_box);
                foodCouponMore = itemView.findViewById(R.id.food_coupon_more);
                // The "more" link is routed to onClick, and it is the one holder listener
                // registered in the constructor rather than during binding.
                foodCouponMore.setOnClickListener(this);
                foodCouponList = (BaseRecyclerView) itemView.findViewById(R.id.foodcoupons_list);
                // Horizontal strip of coupon senders. FoodCouponUserAdapter is attached through
                // setUnifyListener and filled on bind through getItemAdapter().setItems.
                foodCouponList.setLayoutManager(
                        new MyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                foodCouponList.setUnifyListener(new FoodCouponUserAdapter());
                lottieView = (LottieAnimationView) itemView.findViewById(R.id.lottie_anim_view);
                sendGiftBox = (LinearLayout) itemView.findViewById(R.id.ll_send_gift);

                forwardBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_box);
                forwardTitle = (TextView) itemView.findViewById(R.id.tv_forward_title);
                forwardContainer = (LinearLayout) itemView.findViewById(R.id.ll_forward_container);
                originIcon = (ImageView) itemView.findViewById(R.id.iv_origin_icon);
                originName = (TextView) itemView.findViewById(R.id.tv_original_name);
                forwardTopicBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_topic);
                forwardTopic = (TextView) itemView.findViewById(R.id.tv_forward_topic);
                forwardVideoBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_video_box);
                forwardVideoName = (TextView) itemView.findViewById(R.id.tv_forward_video_name);
                forwardVideoImage = (ImageView) itemView.findViewById(R.id.iv_forward_video_image);
                forwardHotWorks = (ImageView) itemView.findViewById(R.id.iv_forward_hot_works);
                forwardLottieView = (LottieAnimationView) itemView.findViewById(R.id.iv_forward_lottie_anim_view);
                forwardTopicContainer = (LinearLayout) itemView.findViewById(R.id.ll_forward_topic_box);

                forwardHelpTitle = (TextView) itemView.findViewById(R.id.tv_forward_help_title);
                forwardHelpContent = (TextView) itemView.findViewById(R.id.tv_forward_help_content);
                forwardHelpPhotoBox = (RelativeLayout) itemView.findViewById(R.id.rl_forward_help_photo);
                forwardHelpPhoto = (ImageView) itemView.findViewById(R.id.iv_forward_help_photo);
                forwardPhotoList = (RecyclerView) itemView.findViewById(R.id.rcv_forward_photos);
                // The forward grid gets 3dp gaps at the top and bottom only. It is added once here
                // because the holder is reused; the plain grid adds its own on first use.
                forwardPhotoList.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        int gap = 3;
                        outRect.bottom = outRect.top = AppUtil.dp2px(gap);
                    }
                });

                forwardBottomBox = (LinearLayout) itemView.findViewById(R.id.forward_bottom_box);
                forwardLikeButton = (LikeTextButton) itemView.findViewById(R.id.forward_ltb_like);
                forwardComment = (TextView) itemView.findViewById(R.id.forward_comment);
                forwardShare = (TextView) itemView.findViewById(R.id.forward_forward);
                forwardSendGiftBox = (LinearLayout) itemView.findViewById(R.id.ll_forward_send_gift);
                forwardSendGift = (TextView) itemView.findViewById(R.id.forward_send_gift);
            }
        }

        public void setSlide(Slide slide) {
            this.slide = slide;
        }

        public void setQuanData(QuanData quanData) {
            this.quanData = quanData;
        }

        /**
         * Dispatches by view id. Every case reads quanData, which bindViewHolder sets before it
         * registers this listener.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // A "story" Slide opens its detail screen and other Slides open the player with
                // the trace fields, both passing user_detail as the source place.
                case R.id.cover: {
                    if (slide != null) {
                        if ("story".equals(slide.getRace())) {
                            VideoDetailActivity.start(context, slide.getIdInServer(), ColorvPlace.user_detail.name(), false, false);
                        } else {
                            new VideoPlayWithCommentActivity_B.LaunchBuilder(context, ColorvPlace.user_detail.name(),
                                    slide.getIdInServer())
                                    .setDmTrace(sourceTag, sourceSubTag, quanData.dm_item_id)
                                    .start();
                        }
                    }
                    break;
                }
                // Text posts open the topic detail screen. Every other target opens the comment
                // screen, passing the post id with kind "quan".
                case R.id.comment: {
                    if (quanData.getTarget() != null && quanData.getTarget() instanceof HelpContentItem) {
                        final HelpContentItem item = (HelpContentItem) quanData.getTarget();
                        Intent intent = new Intent(context, TopicDetailActivity.class);
                        intent.putExtra("content_id", item.id);
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, CommentDetailActivity.class);
                        intent.putExtra("id", quanData.getId());
                        intent.putExtra("kind", "quan");
                        context.startActivity(intent);
                    }
                    break;
                }
                // A HelpContentItem goes to toggleHelpLike. Other targets need the slide from
                // setSlide and use the plain like button and animation.
                case R.id.ltb_like: {
                    if (quanData.getTarget() != null) {
                        if (quanData.getTarget() instanceof HelpContentItem) {
                            HelpContentItem item = (HelpContentItem) quanData.getTarget();
                            toggleHelpLike(quanData, item, likeButton);
                        } else {
                            if (slide != null)
                                toggleLike(slide, this, quanData, false);
                        }
                    }
                }
                break;
                // Reuses giftDialog. pendingGiftItem is set first so onSendGiftEvent can match the
                // resulting event to this post.
                case R.id.send_gift: {
                    if (ensureLoggedIn() && quanData.getTarget() instanceof Slide) {
                        Slide slide = (Slide) quanData.getTarget();
                        pendingGiftItem = quanData;
                        if (giftDialog == null) {
                            giftDialog = new VideoSendGiftDialog(context);
                        }
                        giftDialog.setTarget("type_video", slide.getIdInServer());
                        giftDialog.setItemId(quanData.getId());
                        giftDialog.show();
                    }
                    break;
                }
                // Same share rules as the forward share button. An expired Slide owned by the
                // current user shows the expired dialog instead, other Slides share as "video",
                // and text posts need login and share as "topic_content".
                case R.id.forward: {
                    if (quanData.getTarget() instanceof Slide) {
                        final Slide slide = (Slide) quanData.getTarget();
                        final boolean inOwn = slide.getUserId() != null && slide.getUserId().equals(ServerApi.getCurrentUserId());
                        if (slide.getExpired() && inOwn) {
                            showExpiredDialog(MyApplication.getAppString(R.string.share_again));
                            return;
                        } else {
                            new NewShareActivity.ShareParams(context, "" + slide.getIdInServer(),
                                    "video").setDmTrace(sourceTag, sourceSubTag, quanData.dm_item_id).share();
                        }
                    }
                    if (quanData.getTarget() instanceof HelpContentItem) {
                        final HelpContentItem item = (HelpContentItem) quanData.getTarget();
                        if (ensureLoggedIn())
                            new NewShareActivity.ShareParams(context, "" + item.id,
                                    "topic_content").share();
                    }
                }
                break;
                // Opens the post's coupon history URL in the H5 screen.
                case R.id.food_coupon_more: {
                    H5Activity.start(context, quanData.food_coupon_history, true);
                    break;
                }
            }
        }
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public static interface LoadMoreListener {
        public void onLoadMore();
    }

    /**
     * Returns true when logged in. Otherwise it opens the login screen and returns false, and
     * callers then skip their action.
     */
    private boolean ensureLoggedIn() {
        if (ServerApi.isLoggedIn()) {
            return true;
        } else {
            RegisterAndLoginActivity.start(context, true, false);
            return false;
        }
    }

    /**
     * Adds the value of a sent gift to the pending post's counters and redraws its row. The
     * event's itemId must equal that post's id. Example: num 3 of a gift priced "5" adds 15 to
     * diamond_count for kind "diamond_gift", or to food_coupon_count for any other kind. price
     * must parse as an int. pendingGiftItem stays set, so a later event with the same id is
     * counted too.
     */
    public void onSendGiftEvent(VideoSendGiftEvent event) {
        if (pendingGiftItem != null && pendingGiftItem.getId().intValue() == event.itemId) {
            int price = Integer.parseInt(event.videoGiftItem.price);
            if (event.videoGiftItem.kind.equals("diamond_gift")) {
                pendingGiftItem.diamond_count += event.num * price;
            } else {
                pendingGiftItem.food_coupon_count += event.num * price;
            }
            // The adapter position is the list index plus headerCount; if the post is no longer in
            // dataList, indexOf returns -1 and position headerCount - 1 is notified.
            int pos = dataList.indexOf(pendingGiftItem);
            notifyItemChanged(pos + headerCount);
        }
    }

    /**
     * Holds the single image view of one photo grid cell.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Grid adapter for a post's photos. It keeps the list it is given and shows one cell per
     * photo, each loading its photo_path with a placeholder.
     */
    public static class PhotoAdapter extends RecyclerView.Adapter {
        private List<HelpContentItem.ContentPhoto> photos;
        private Context context;

        public PhotoAdapter(List<HelpContentItem.ContentPhoto> photos, Context context) {
            this.photos = photos;
            this.context = context;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((PhotoViewHolder) holder, position);
        }

        public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_post_info_photo, parent, false);
            return new PhotoViewHolder(view);
        }

        public void bindPhoto(PhotoViewHolder holder, int position) {
            final String url = photos.get(position).photo_path;
            ImageLoader.loadImage(context, url, R.drawable.placeholder_100_100, holder.image);
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives zero cells.
            return EmptyCheckUtil.hasCollectionItems(photos) ? photos.size() : 0;
        }
    }
}
