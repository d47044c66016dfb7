/*
 * Builds the on-screen body of a topic post from a TopicContentBean. It starts hidden; bind makes
 * it visible, fills the title, author, tag and time, then appends text, image or photo-grid views
 * to the container according to show_type. The photoItems field is shared by bind and the grid's
 * adapter and view holders, so it must be set before the adapter is refreshed. The like,
 * Moments-share and WeChat-share boxes forward taps to the ShareCallback. If the user is logged
 * out, they open the login screen instead.
 */
package cn.galvivo.modules.topic.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.PhotoMultiPreviewActivity;
import cn.galvivo.modules.topic.bean.TopicContentBean;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TopicContentView extends LinearLayout {
    private LinearLayout container;
    /**
     * Kept for creating child views and starting activities after construction.
     */
    private Context context;

    private TextView titleTv;
    private HeadIconView headIconView;
    private TextView userNameTv;
    private TextView tagTv;
    private TextView timeTv;

    private LinearLayout likeBox;
    private LikeTextButton likeButton;
    private LinearLayout shareWxBox;
    private LinearLayout shareQuanBox;

    private ShareCallback shareCallback;
    /**
     * Set in bind for show type 2 and read by PhotoAdapter and PhotoViewHolder; it stays null for
     * other show types.
     */
    private List<TopicContentBean.TopicContentItem> photoItems;

    public TopicContentView(Context context) {
        super(context);
        initView(context);
    }

    public TopicContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopicContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Stays hidden until bind supplies data.
        setVisibility(View.GONE);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_topic_content, this, true);

        titleTv = (TextView) findViewById(R.id.tv_title);
        headIconView = (HeadIconView) findViewById(R.id.head_icon_view);
        userNameTv = (TextView) findViewById(R.id.tv_user_name);
        tagTv = (TextView) findViewById(R.id.tv_tag);
        timeTv = (TextView) findViewById(R.id.tv_time);
        container = (LinearLayout) findViewById(R.id.container);

        likeBox = (LinearLayout) findViewById(R.id.like_box);
        shareQuanBox = (LinearLayout) findViewById(R.id.share_quan_box);
        shareWxBox = (LinearLayout) findViewById(R.id.share_wx_box);

        likeButton = (LikeTextButton) findViewById(R.id.ltb_like_header);
        // With no callback set, the tap is ignored, even for logged-out users. A logged-out user
        // with a callback is sent to login, and onLikeClick is not called.
        likeBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareCallback != null) {
                    if (ServerApi.isLoggedIn()) {
                        shareCallback.onLikeClick();
                    } else {
                        RegisterAndLoginActivity.start(context, true, false);
                    }
                }
            }
        });

        // Follows the same rule as the like box: it needs a callback, and it needs a logged-in
        // user to reach onShareQuanClick.
        shareQuanBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareCallback != null) {
                    if (ServerApi.isLoggedIn()) {
                        shareCallback.onShareQuanClick();
                    } else {
                        RegisterAndLoginActivity.start(context, true, false);
                    }
                }
            }
        });

        // Follows the same rule: it needs a callback, and it needs a logged-in user to reach
        // onShareWxClick.
        shareWxBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareCallback != null) {
                    if (ServerApi.isLoggedIn()) {
                        shareCallback.onShareWxClick();
                    } else {
                        RegisterAndLoginActivity.start(context, true, false);
                    }
                }
            }
        });
    }

    /**
     * Fills the header parts, then appends content views to container. Nothing is removed first,
     * so a second call adds a second copy of the body. item.publisher and item.content must be
     * non-null. isTimeFormat picks a formatted time or the raw created_at string.
     */
    public void bind(TopicContentBean item,boolean isTimeFormat) {
        setVisibility(View.VISIBLE);
        int showType = item.show_type;
        // Layout params must already exist, as they do once the view has been inflated into or
        // added to a parent. Otherwise p is null.
        ViewGroup.LayoutParams p = getLayoutParams();
        p.width = MyApplication.getScreenBounds().width();
        setLayoutParams(p);

        //标题
        String title = item.title;
        if (CollectionUtil.isNotEmpty(title)) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        //发布人
        TopicContentBean.TopicContentUser user = item.publisher;
        headIconView.setHeadIcon(user.id, user.icon, user.vip + "");
        userNameTv.setText(user.name);

        //标签
        if (CollectionUtil.isNotEmpty(user.tag)) {
            tagTv.setVisibility(View.VISIBLE);
            tagTv.setText(user.tag);
        } else {
            tagTv.setVisibility(View.GONE);
        }

        // When true, created_at is parsed and then rendered by JsonFieldUtils. When false, the
        // server string is shown unchanged.
        if (isTimeFormat) {
            Date start = DateUtils.parseDateTime(item.created_at);
            timeTv.setText(JsonFieldUtils.getMySringTime(start));
        } else {
            timeTv.setText(item.created_at);
        }

        List<TopicContentBean.TopicContentItem>contentList = item.content;

        // Show types: 0 gives text only; 1 gives text plus only the first image; 2 gives text plus
        // one grid holding every image; 3 gives text and all images as full-width views. Any other
        // value adds no content.
        switch (showType) {
            case 0:
                for (int i = 0; i < contentList.size(); i++) {
                    TopicContentBean.TopicContentItem contentItem = contentList.get(i);
                    if ("text".equals(contentItem.type)) {
                        addTextItem(contentItem);
                    }
                }
                break;
            case 1:
                // Records that one image was added, so later images in a type-1 post are skipped.
                boolean isAdd = false;
                for (int i = 0; i < contentList.size(); i++) {
                    TopicContentBean.TopicContentItem contentItem = contentList.get(i);
                    String type = contentItem.type;

                    if ("text".equals(type)) {
                        addTextItem(contentItem);
                    } else if ("image".equals(type)) {
                        if (!isAdd) {
                            isAdd = true;
                            addImageItem(contentItem, ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                }
                break;
            case 2:
                PhotoAdapter photoAdapter = null;
                List<TopicContentBean.TopicContentItem> photoList = new ArrayList<>();
                for (int i = 0; i < contentList.size(); i++) {
                    TopicContentBean.TopicContentItem contentItem = contentList.get(i);
                    String type = contentItem.type;

                    if ("text".equals(type)) {
                        addTextItem(contentItem);
                    } else if ("image".equals(type)) {
                        photoList.add(contentItem);

                        // The grid is created on the first image, so it sits where that image
                        // falls among the texts. For example, [text, image, text, image] gives a
                        // text view, then a grid of 2 photos, then a text view.
                        if (photoAdapter == null) {
                            photoAdapter = createPhotoGrid();
                        }
                    }

                }

                if (photoAdapter != null) {
                    // Assigned only after the loop, so the adapter sees the complete list when it
                    // is notified.
                    photoItems = photoList;
                    photoAdapter.notifyDataSetChanged();
                }
                break;
            case 3:
                for (int i = 0; i < contentList.size(); i++) {
                    TopicContentBean.TopicContentItem contentItem = contentList.get(i);
                    String type = contentItem.type;

                    if ("text".equals(type)) {
                        addTextItem(contentItem);
                    } else if ("image".equals(type)) {
                        addImageItem(contentItem, ImageView.ScaleType.FIT_CENTER);
                    }

                }
                break;
            default:
                break;
        }

    }

    /**
     * Appends a full-width 18sp dark-grey TextView with a 20dp top margin and 16dp side margins.
     */
    private void addTextItem(final TopicContentBean.TopicContentItem item) {
        TextView textView = new TextView(context);
        textView.setTextSize(18);
        textView.setTextColor(Color.parseColor("#333435"));
        textView.setText(item.content);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = AppUtil.dp2px(20);
        lp.leftMargin = AppUtil.dp2px(16);
        lp.rightMargin = AppUtil.dp2px(16);
        container.addView(textView, lp);
    }

    //普通图片单张
    private void addImageItem(final TopicContentBean.TopicContentItem item, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(scaleType);
        ImageLoader.loadImage(context, item.thumb_img_path, 0, imageView);
        int width = MyApplication.getScreenBounds().width() - 2 * AppUtil.dp2px(21);
        int height = (int) (width * 180.0f / 334.0f);
        LayoutParams lp = new LayoutParams(width, height);
        lp.topMargin = AppUtil.dp2px(20);
        lp.leftMargin = AppUtil.dp2px(21);
        lp.rightMargin = AppUtil.dp2px(21);
        container.addView(imageView, lp);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> list = new ArrayList<>();
                list.add(item.img_path);
                PhotoMultiPreviewActivity.start(TopicContentView.this.context, list,
                        false, false, 0,false);
            }
        });
    }

    /**
     * Creates a 3-column RecyclerView, adds it to container with 16dp side margins, and returns
     * its adapter so bind can refresh it once photoItems is set.
     */
    private PhotoAdapter createPhotoGrid() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        PhotoAdapter adapter = new PhotoAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets 5dp on every side, so neighbouring cells end up 10dp apart.
                int space = AppUtil.dp2px(5);
                outRect.right = space;
                outRect.left = space;
                outRect.bottom = space;
                outRect.top = space;
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = AppUtil.dp2px(20);
        lp.leftMargin = AppUtil.dp2px(16);
        lp.rightMargin = AppUtil.dp2px(16);
        container.addView(recyclerView, lp);

        return adapter;
    }

    public void setShareCallback(ShareCallback shareCallback) {
        this.shareCallback = shareCallback;
    }

    /**
     * Reads photoItems directly, so its count and contents follow whatever bind last assigned.
     */
    private class PhotoAdapter extends RecyclerView.Adapter {
        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoHolder(parent, viewType);
        }

        public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.item_post_info_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericViewHolder, int i) {
            bindPhoto((PhotoViewHolder) genericViewHolder, i);
        }

        public void bindPhoto(PhotoViewHolder holder, int position) {
            TopicContentBean.TopicContentItem item = photoItems.get(position);
            // Shows the thumbnail, with a placeholder while it loads.
            ImageLoader.loadImage(context, item.thumb_img_path, R.drawable.placeholder_100_100, holder.photoView);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when photoItems is null or empty, so a grid that has not been filled yet
            // draws nothing.
            return CollectionUtil.isNotEmpty(photoItems) ? photoItems.size() : 0;
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private ImageView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            photoView = (ImageView) itemView.findViewById(R.id.image);

            ViewGroup.LayoutParams p = photoView.getLayoutParams();
            // Squares each photo at one third of the screen width minus 16dp per side and 10dp of
            // spacing. At density 3, (1080-96-60)/3 gives 308px.
            p.width = p.height = (int) ((MyApplication.getScreenBounds().width()
                    - 2 * AppUtil.dp2px(16) - 2 * AppUtil.dp2px(10)) / 3.0f);
            photoView.setLayoutParams(p);
        }

        /**
         * Opens the preview with every photo's full-size path, starting at the tapped cell's
         * position.
         */
        @Override
        public void onClick(View v) {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < photoItems.size(); i++) {
                list.add(photoItems.get(i).img_path);
            }

            int position = getAdapterPosition();
            PhotoMultiPreviewActivity.start(context, list, false,
                    false, position,false);
        }
    }

    public interface ShareCallback {
        void onLikeClick();

        void onShareQuanClick();

        void onShareWxClick();
    }
}
