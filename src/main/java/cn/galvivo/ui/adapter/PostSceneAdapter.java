/*
 * Shows a post's materials as tappable cards and asks its listener for more data as the user
 * scrolls. setMaterials installs the list, and appendMaterials grows it in place with an insert
 * notification. While binding, the row ten from the end fires loadMoreListener once per position;
 * this is tracked in requestedPositions until clearRequestedPositions resets it. Tapping a card
 * opens the material detail screen with the material, the post and a flag that allows deletion
 * when the current user owns the material or holds post rank "30" or "20".
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.SqureMaterialDetailActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostSceneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private PostBar post;
    private List<Material> materials;
    private ResultCallback loadMoreListener;
    /**
     * Positions that have already triggered a load-more, so rebinding the same row while scrolling
     * back and forth does not repeat the request.
     */
    private Set<Integer> requestedPositions = new HashSet<>();

    public PostSceneAdapter(Context context, PostBar post) {
        this.context = context;
        this.post = post;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
        notifyDataSetChanged();
    }

    /**
     * materials must already be set, because its size is read and it is appended to in place. The
     * insert notification covers only the new rows, so existing rows are not rebound.
     */
    public void appendMaterials(List<Material> appends) {
        int insertStart = materials.size();
        materials.addAll(appends);
        notifyItemRangeInserted(insertStart, appends.size());
    }

    public void setLoadMoreListener(ResultCallback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void clearRequestedPositions() {
        requestedPositions.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_post_scene, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Material material = materials.get(position);
        SceneViewHolder sh = (SceneViewHolder) holder;
        // The tag carries the material to the holder's click handler.
        sh.itemView.setTag(material);
        ImageLoader.loadImageFromServer(context, material.getLogoPath(), R.drawable.placeholder_100_100, sh.image);
        sh.downloadCountText.setText(MyApplication.getAppString(R.string.download) + TextFormatUtil.formatCount(material.getDownloadCount()));
        sh.timeText.setText(JsonFieldUtils.getMySringTime(material.getPublishedAt()));
        sh.nameText.setText(material.getInfo());
        // Only the last row shows the tail. The else branch resets recycled holders.
        if (position == getItemCount() - 1) {
            sh.lastTail.setVisibility(View.VISIBLE);
        } else {
            sh.lastTail.setVisibility(View.GONE);
        }
        if (!requestedPositions.contains(position)) {
            // For example, with 30 items, binding position 20 calls onResult(30) with the current
            // count. A list shorter than 10 never triggers, since no position equals a negative
            // number.
            if (position == getItemCount() - 10) {
                requestedPositions.add(position);
                if (loadMoreListener != null) {
                    loadMoreListener.onResult(getItemCount());
                }
            }
        }
    }

    @Override
    public int getItemCount() {return EmptyCheckUtil.hasCollectionItems(materials) ? materials.size() : 0;}

    class SceneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView downloadCountText;
        public TextView timeText;
        public TextView nameText;
        public View lastTail;

        public SceneViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // Integer arithmetic runs left to right. For example, if the screen width minus 12dp
            // is 1044px, then 1044/2 = 522, times 3 is 1566, divided by 5 gives a height of 313.
            itemView.findViewById(R.id.image_box).getLayoutParams().height =
                    (MyApplication.getScreenRect().width() - AppUtil.dp2px(12)) / 2 * 3 / 5;
            image = (ImageView) itemView.findViewById(R.id.image);
            downloadCountText = (TextView) itemView.findViewById(R.id.download_count);
            timeText = (TextView) itemView.findViewById(R.id.time);
            nameText = (TextView) itemView.findViewById(R.id.name);
            lastTail = itemView.findViewById(R.id.last_tail);
        }

        @Override
        public void onClick(View view) {
            // Opens the detail screen only when the tag holds a Material and a post is present to
            // pass along.
            if (null != view.getTag() && (view.getTag() instanceof Material) && null != post) {
                Material material = (Material) view.getTag();
                Intent intent = new Intent(context, SqureMaterialDetailActivity.class);
                intent.putExtra("material", material);
                intent.putExtra("post", post);
                intent.putExtra("can_delete", isOwner(material.getUserId())|| isAdmin());
                context.startActivity(intent);
            }
        }

        private boolean isOwner(Integer ownerId) {
            // True only when a user is logged in and that user's id equals the material's owner
            // id.
            return ServerApi.isLoggedIn() && ownerId.equals(ServerApi.getCurrentUserId());
        }

        private boolean isAdmin() {
            if (null == post) {
                return false;
            }
            return "30".equals(post.getRank()) || "20".equals(post.getRank());
        }
    }

}
