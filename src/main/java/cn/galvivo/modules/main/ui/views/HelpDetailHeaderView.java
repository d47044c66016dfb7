package cn.galvivo.modules.main.ui.views;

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

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.model.bean.HelpDetailBean;
import cn.galvivo.modules.main.ui.activity.PhotoMultiPreviewActivity;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Header for a help-detail page. It stays hidden until bind() runs. Text and image items from the
 * bean are then appended to container in their original order.
 */
public class HelpDetailHeaderView extends LinearLayout {
    private Context context;

    private TextView titleView;
    private HeadIconView headIconView;
    private TextView userNameView;
    private TextView tagView;
    private TextView timeView;
    private LinearLayout container;

    private List<HelpDetailBean.HelpDetailItem> items;

    public HelpDetailHeaderView(Context context) {
        super(context);
        init(context);
    }

    public HelpDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HelpDetailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Starts GONE so an unbound header takes no space. bind() is the only place that shows it.
        setVisibility(View.GONE);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.help_detail_header, this, true);
        titleView = (TextView) findViewById(R.id.tv_title);
        headIconView = (HeadIconView) findViewById(R.id.head_icon_view);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        tagView = (TextView) findViewById(R.id.tv_tag);
        timeView = (TextView) findViewById(R.id.tv_time);
        container = (LinearLayout) findViewById(R.id.container);
    }

    /**
     * timeForm true parses bean.time and reformats it; false shows the string as given. show_type
     * 0 shows text only, 1 shows text plus the first image, 2 shows text plus all images in a
     * 3-column grid, and 3 shows text and every image inline. Any other value fills only the
     * title, user and time rows.
     */
    public void bind(HelpDetailBean bean, boolean timeForm) {
        setVisibility(View.VISIBLE);
        // The view must already have layout params from a parent. The width is forced to the full
        // screen width.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = MyApplication.getScreenRect().width();
        setLayoutParams(lp);
        String title = bean.title;

        if (CollectionUtil.isNotEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        HelpDetailBean.HelpDetailUser user = bean.user;
        // user.id must be a decimal integer string, or parseInt throws NumberFormatException.
        headIconView.setHeadIcon(Integer.parseInt(user.id), user.icon, user.vip);
        userNameView.setText(user.name);
        if (CollectionUtil.isNotEmpty(user.tag)) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(user.tag);
        } else {
            tagView.setVisibility(View.GONE);
        }
        if (timeForm) {
            Date date = DateUtils.parseDateTime(bean.time);
            timeView.setText(JsonFieldUtils.getMySringTime(date));
        } else {
            timeView.setText(bean.time);
        }


        int showType = bean.show_type;
        List<HelpDetailBean.HelpDetailItem> beanItems = bean.content;
        switch (showType) {
            case 0: {
                for (int i = 0; i < beanItems.size(); ++i) {
                    HelpDetailBean.HelpDetailItem item = beanItems.get(i);
                    if ("text".equals(item.type)) {
                        addTextItem(item);
                    }
                }
                break;
            }

            case 1: {
                // only the first image is shown
                boolean hasImage = false;
                for (int i = 0; i < beanItems.size(); ++i) {
                    HelpDetailBean.HelpDetailItem item = beanItems.get(i);
                    String type = item.type;
                    if ("text".equals(type)) {
                        addTextItem(item);
                    } else if ("image".equals(type) && !hasImage) {
                        hasImage = true;
                        addImageItem(item, ImageView.ScaleType.FIT_CENTER);
                    }
                }

                break;
            }

            case 2: {
                List<HelpDetailBean.HelpDetailItem> images = new ArrayList<>();
                PhotoAdapter adapter = null;
                for (int i = 0; i < beanItems.size(); ++i) {
                    HelpDetailBean.HelpDetailItem item = beanItems.get(i);
                    String type = item.type;
                    if ("text".equals(type)) {
                        addTextItem(item);
                    } else if ("image".equals(type)) {
                        images.add(item);
                        // The grid is added once, at the first image. It sits after any text that
                        // came before that image, and later text goes below it. Every image lands
                        // in the one grid.
                        if (adapter == null) {
                            adapter = addPhotoGrid();
                        }
                    }
                }

                // The adapter reads the items field, so items is assigned before the notify. With
                // no images, no grid exists and items keeps its old value.
                if (adapter != null) {
                    items = images;
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            case 3: {
                for (int i = 0; i < beanItems.size(); ++i) {
                    HelpDetailBean.HelpDetailItem item = beanItems.get(i);
                    String type = item.type;
                    if ("text".equals(type)) {
                        addTextItem(item);
                    } else if ("image".equals(type)) {
                        addImageItem(item, ImageView.ScaleType.FIT_CENTER);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    private void addTextItem(HelpDetailBean.HelpDetailItem item) {
        TextView tv = new TextView(context);
        tv.setTextSize(18);
        tv.setTextColor(Color.parseColor("#333435"));
        tv.setText(item.content);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = AppUtil.dp2px(20);
        lp.leftMargin = AppUtil.dp2px(16);
        lp.rightMargin = AppUtil.dp2px(16);
        container.addView(tv, lp);
    }

    private void addImageItem(final HelpDetailBean.HelpDetailItem item, ImageView.ScaleType scaleType) {
        ImageView iv = new ImageView(context);
        iv.setScaleType(scaleType);
        ImageLoader.loadImage(context, item.thumb_img_path, 0, iv);
        // Inline images leave 21dp on each side, with a 334:180 aspect. Example: if the screen is
        // 1080px and dp2px(21) is 63, width = 954 and height = (int)(954 * 180 / 334) = 514.
        int width = MyApplication.getScreenRect().width() - 2 * AppUtil.dp2px(21);
        int height = (int) (width * 180f / 334);
        LayoutParams lp = new LayoutParams(width, height);
        lp.topMargin = AppUtil.dp2px(20);
        lp.leftMargin = AppUtil.dp2px(21);
        lp.rightMargin = AppUtil.dp2px(21);
        container.addView(iv, lp);
        // The thumbnail is shown inline, but a tap previews the full img_path on its own.
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> img = new ArrayList<>();
                img.add(item.img_path);
                PhotoMultiPreviewActivity.start(context, img, false, false, 0, false);
            }
        });
    }

    private PhotoAdapter addPhotoGrid() {
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new GridLayoutManager(context, 3));

        PhotoAdapter adapter = new PhotoAdapter();
        rv.setAdapter(adapter);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets 5dp on all four sides, so neighbouring cells end up 10dp apart.
                int margin = AppUtil.dp2px(5);
                outRect.right = margin;
                outRect.left = margin;
                outRect.bottom = margin;
                outRect.top = margin;
            }
        });

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = AppUtil.dp2px(20);
        lp.leftMargin = AppUtil.dp2px(16);
        lp.rightMargin = AppUtil.dp2px(16);
        container.addView(rv, lp);

        return adapter;
    }

    /**
     * Backed by the outer items field rather than its own list. The count is 0 while items is null
     * or empty.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return CollectionUtil.isNotEmpty(items) ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((PhotoHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoHolder(parent, viewType);
        }

        public PhotoHolder createPhotoHolder(ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_post_info_photo, parent, false));
        }

        public void bindPhoto(PhotoHolder holder, int position) {
            HelpDetailBean.HelpDetailItem item = items.get(position);
            ImageLoader.loadImage(context, item.thumb_img_path, R.drawable.placeholder_100_100, holder.imageView);
        }
    }

    private class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;
        public PhotoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // The cell side is the screen width minus 16dp margins and 10dp of decoration gaps,
            // split three ways. Example: at 1080px with 3px per dp, (1080 - 96 - 60) / 3 = 308px,
            // square.
            int width = (MyApplication.getScreenRect().width() - AppUtil.dp2px(16) * 2 - AppUtil.dp2px(10) * 2) / 3;
            lp.width = width;
            lp.height = width;
            imageView.setLayoutParams(lp);
        }

        @Override
        public void onClick(View v) {
            // Previews every grid image, opening at the tapped cell's position.
            ArrayList<String> urls = new ArrayList<>();
            for (int i = 0; i < items.size(); ++i) {
                HelpDetailBean.HelpDetailItem item = items.get(i);
                urls.add(item.img_path);
            }
            PhotoMultiPreviewActivity.start(context, urls, false, false, getAdapterPosition(), false);
        }
    }
}
