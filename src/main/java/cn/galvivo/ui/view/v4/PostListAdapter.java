/*
 * Binds PostBar records into rows of the my_post_item layout on top of BaseListLoader. Each row
 * shows an icon, a name and a description, plus counts that depend on two hooks subclasses can
 * override. getStyle chooses between a member count (normal) and works and news counts
 * (collection). getListType decides which figure fills the news count. The first row swaps its
 * border for a padding view.
 */
package cn.galvivo.ui.view.v4;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.PostBar;

import com.bumptech.glide.Glide;

public abstract class PostListAdapter<VH extends PostListAdapter.PostViewHolder> extends BaseListLoader<PostBar, VH> {

    protected STYLE getStyle() {
        return STYLE.normal;
    }

    @Override
    public void bindItem(VH viewHolder, int position, PostBar postBar, int count) {
        // The holder remembers the last loaded path, so rebinding a recycled row to the same icon
        // skips another Glide load. getIconPath must not return null, since equals is called on
        // it.
        if(!postBar.getIconPath().equals(viewHolder.iconPath)) {
            viewHolder.iconPath = postBar.getIconPath();
            // Icon paths are relative and are resolved against the user root directory.
            Glide.with(getLoaderContext()).load(AppConfig.getUserRootDir() + viewHolder.iconPath)
                    .placeholder(R.drawable.placeholder_100_100)
                    .into(viewHolder.icon);
        }
        viewHolder.description.setText(postBar.getInfo());
        viewHolder.title.setText(postBar.getName());
        //资料夹样式
        if (getStyle() == STYLE.normal) {
            viewHolder.memberCount.setVisibility(View.VISIBLE);
            viewHolder.worksCount.setVisibility(View.GONE);
            viewHolder.newsCount.setVisibility(View.GONE);
            // The label is the member string followed directly by the follower count.
            viewHolder.memberCount.setText(MyApplication.getResString(R.string.member) + postBar.getFollowersCount());
        }
        //合集样式
        else {
            viewHolder.memberCount.setVisibility(View.GONE);
            viewHolder.worksCount.setVisibility(View.VISIBLE);
            viewHolder.newsCount.setVisibility(View.VISIBLE);
            // In collection style, worksCount is always filled. newsCount is filled only for the
            // list types subscribed and created; any other type leaves whatever text the recycled
            // view last had.
            viewHolder.worksCount.setText(postBar.getWorksCount() + getLoaderContext().getString(R.string.bu) + getLoaderContext().getString(R.string.works));
            //展示条目更新数--只有我订阅的才显示
            if (getListType().equals("subscribed")) {
                // For example, 5 followed by the tiao and updata strings.
                viewHolder.newsCount.setText(postBar.getNewsCount() + getLoaderContext().getString(R.string.tiao) + getLoaderContext().getString(R.string.updata));
            //展示合集被订阅数--只有我创建的才显示
            }else if (getListType().equals("created")){
                viewHolder.newsCount.setText(postBar.getSubscribeCount() + getLoaderContext().getString(R.string.ge) + getLoaderContext().getString(R.string.joined_collection));
            }
        }

        // Row 0 hides its border and shows the padding view instead. Every later row shows the
        // border.
        if (position == 0) {
            viewHolder.border.setVisibility(View.GONE);
            viewHolder.borderPadding.setVisibility(View.VISIBLE);
        } else {
            viewHolder.border.setVisibility(View.VISIBLE);
            viewHolder.borderPadding.setVisibility(View.GONE);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.my_post_item;
    }

    public class PostViewHolder extends ItemViewHolder {
        public ImageView icon;
        public TextView  description;
        public TextView  title;
        public TextView  worksCount;
        public TextView  newsCount;
        public TextView  memberCount;
        public View      border;
        public View      borderPadding;

        public String iconPath;

        /**
         * View lookups happen only when creating is true; otherwise these fields are not assigned
         * here.
         */
        public PostViewHolder(View view, boolean creating) {
            super(view, creating);
            if (creating) {
                icon          = (ImageView) view.findViewById(R.id.item_icon);
                description   = (TextView)  view.findViewById(R.id.studio_des);
                title         = (TextView)  view.findViewById(R.id.item_title);
                memberCount   = (TextView)  view.findViewById(R.id.member_num);
                worksCount    = (TextView)  view.findViewById(R.id.videos_count);
                newsCount     = (TextView)  view.findViewById(R.id.news_count);
                border        = view.findViewById(R.id.border);
                borderPadding = view.findViewById(R.id.border_padd);
            }
        }
    }

    public enum STYLE {normal, collection}


    /**
     * Defaults to subscribed. A subclass can return created to show subscribe counts instead.
     */
    protected String getListType(){
        return "subscribed";
    }

}
