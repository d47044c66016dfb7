/*
 * Shows a user's medals as a horizontal list in the normal header style, with a count label. init
 * sets up the list with a horizontal layout manager and an adapter that inflates, binds and
 * handles clicks for each medal, then hides the view until data arrives. refreshUI records the
 * user id, updates the count, and passes the medals to the list's adapter, showing the view only
 * when there are medals. Tapping a medal opens the medal detail screen, marked as the viewer's own
 * when the stored user id equals the current user.
 */
package cn.galvivo.modules.main.model.bean;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.MedalInfoActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.List;

public class UserMedalViewNormal extends LinearLayout {

    private BaseRecyclerView<Medals.MedalInfo, UserMedalViewHolder> medalRecyclerView;

    private TextView textViewMedalCount;
    private Integer userId;

    public UserMedalViewNormal(Context context) {
        super(context);
        init(context);
    }

    public UserMedalViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserMedalViewNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.view_user_medal_normal, this, true);

        // This unchecked cast relies on medal_recycler_view in the layout being a BaseRecyclerView
        // for this item and holder type.
        medalRecyclerView = (BaseRecyclerView<Medals.MedalInfo, UserMedalViewHolder>) findViewById(R.id.medal_recycler_view);
        textViewMedalCount = (TextView) findViewById(R.id.tv_medal_count);
        medalRecyclerView.setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false));
        UserMedalAdapter adapter = new UserMedalAdapter();
        // The adapter is an inner class, so its binding and clicks use this view's context and the
        // userId stored by refreshUI.
        medalRecyclerView.setUnifyListener(adapter);
        setVisibility(GONE);
    }


    /**
     * userId is saved first, even for empty data, so the next medal click uses the latest user.
     */
    public void refreshUI(List<Medals.MedalInfo> data, Integer userId, int count){
        this.userId = userId;
        // A count of zero or less keeps whatever text the label already has.
        if (count > 0){
            textViewMedalCount.setText("("+count+")");
        }
        // Empty data only hides the view, and the adapter keeps the items it was given last time.
        if(!EmptyCheckUtil.hasCollectionItems(data)) {
            setVisibility(GONE);
        }else{
            setVisibility(VISIBLE);
            medalRecyclerView.getItemAdapter().setItems(data);
        }
    }


    /**
     * Finds the image, description and tail views once for each inflated item view.
     */
    public class UserMedalViewHolder extends RecyclerView.ViewHolder {

        public UserMedalViewHolder(View itemView) {
            super(itemView);
            medalImage = (ImageView) itemView.findViewById(R.id.medal_image);
            medalDesc = (TextView) itemView.findViewById(R.id.medal_desc);
            viewTail = itemView.findViewById(R.id.view_tail);
        }

        private ImageView medalImage;
        private TextView medalDesc;
        private View viewTail;
    }

    public class UserMedalAdapter implements BaseRecyclerView.ItemViewListener<Medals.MedalInfo, UserMedalViewHolder>{

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_user_medal_normal;
        }

        @Override
        public UserMedalViewHolder onNewViewHolder(View v) {
            return new UserMedalViewHolder(v);
        }

        @Override
        public void onBindViewHolder(UserMedalViewHolder holder, int position, Medals.MedalInfo item, int count) {
            ImageLoader.loadImageDirect(getContext(), item.logo_url, 0, holder.medalImage);
            holder.medalDesc.setText(item.desc);

            // position counts from 0 and count is the number of items, so only the final item
            // shows viewTail. For example, with 3 medals only position 2 shows it. The GONE branch
            // resets holders that were reused from other positions.
            if(position == count -1){
                holder.viewTail.setVisibility(View.VISIBLE);
            }else{
                holder.viewTail.setVisibility(View.GONE);
            }

        }

        @Override
        public void onItemClick(View v, Medals.MedalInfo item) {
            // isMe is set only when userId is non-null and equals the current user's id. Before
            // any refreshUI call, userId is null and isMe stays false.
            boolean isMe = false;
            if(userId != null && userId.equals(ServerApi.getCurrentUserId())){
                isMe = true;
            }
            MedalInfoActivity.start(getContext(), item.medal_id, item.logo_url, isMe, false);
        }
    }
}
