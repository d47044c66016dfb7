/*
 * Binds a live room's member avatars and crown badges, and reports avatar taps and a one-time
 * "position reached" event to MemberListener. The ItemViewListener callbacks cast the generic
 * holder and item and pass them to createViewHolder, bindViewHolder and handleItemClick.
 * shownPositions remembers which positions have already fired that event until clearShown empties
 * it.
 */
package cn.galvivo.modules.av.ui.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.ImageLoader;

import java.util.HashSet;
import java.util.Set;

public class MemberAdapter implements BaseRecyclerView.ItemViewListener {

    public interface MemberListener {
        void onUserClicked(User friendship);
        void onPositionReached(int userCount);
    }
    
    private Context context;
    private MemberListener listener;
    /**
     * Positions whose onPositionReached has already fired; they stay in the set until clearShown.
     */
    private Set<Integer> shownPositions;

    @Override
    public void onBindViewHolder(Object holder, int position, Object item, int viewType) {
        bindViewHolder((MemberViewHolder) holder, position, (User) item, viewType);
    }

    @Override
    public void onItemClick(View view, Object item) {
        handleItemClick(view, (User) item);
    }

    @Override
    public Object onNewViewHolder(View itemView) {
        return createViewHolder(itemView);
    }
    
    public MemberAdapter(Context context, MemberListener listener){
        this.context = context;
        this.listener = listener;
        shownPositions = new HashSet<>();
    }
    /**
     * Lets every position fire onPositionReached again.
     */
    public void clearShown(){
        shownPositions.clear();
    }

    @Override
    public int getItemLayoutResource(){
        return R.layout.item_live_member;
    }

    public MemberViewHolder createViewHolder(View itemView) {
        return new MemberViewHolder(itemView);
    }
    
    public void bindViewHolder(MemberViewHolder holder, int position, final User user, int viewType) {
        // Loads the avatar from user.getIcon() into the holder, passing mine_unlogin as the
        // default image.
        ImageLoader.loadImageAuto(context, user.getIcon(), R.mipmap.mine_unlogin, holder.iconView);

        // The badge is hidden when crown is 0 or less, so a recycled holder does not keep an
        // earlier user's crown.
        if(user.crown > 0){
            holder.crownView.setVisibility(View.VISIBLE);
        }else {
            holder.crownView.setVisibility(View.GONE);
        }

        // crown 3 maps to the no1 image, 2 to no2 and 1 to no3; any other positive value leaves
        // the image the holder already had.
        if(user.crown == 3){
            holder.crownView.setImageResource(R.drawable.live_crown_no1);
        }else if(user.crown == 2){
            holder.crownView.setImageResource(R.drawable.live_crown_no2);
        }else if(user.crown == 1){
            holder.crownView.setImageResource(R.drawable.live_crown_no3);
        }

        // Fires once, when the bound position is ten less than viewType, and passes viewType on as
        // the count; with viewType 50, binding position 40 calls onPositionReached(50), and later
        // binds of 40 stay silent until clearShown.
        if(position == viewType -10 && !shownPositions.contains(position)){
            shownPositions.add(position);
            if(listener != null){
                listener.onPositionReached(viewType);
            }
        }
    }
    
    /**
     * Forwards the tapped user to onUserClicked when a listener is set.
     */
    public void handleItemClick(View view, User item) {
        if(listener != null){
            listener.onUserClicked(item);
        }
    }
    
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView crownView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.item_member_icon);
            crownView = (ImageView) itemView.findViewById(R.id.iv_member_crown);
        }
    }

}
