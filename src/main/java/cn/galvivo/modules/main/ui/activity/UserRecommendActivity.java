/*
 * Shows up to three groups of recommended users, each in its own container with a caption and a
 * vertical list, filled from one network request started in onCreate. initViews must run before
 * loadRecommendUsers, because the response callback writes into the containers, captions and lists
 * it looks up. Each list gets its own RecommendUserAdapter, which supplies the row layout, builds
 * RecommendViewHolder rows, and binds a user's icon, name, follow button and divider. The static
 * start method opens the screen either directly or through PushHelper in a new task.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.model.bean.RecommendUserBody;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserRecommendActivity extends BaseActivity{
    /**
     * Containers, captions and lists form three trios by position: showRecommendUsers fills the
     * first trio from recommend entry 0, the second from entry 1 and the third from entry 2.
     */
    private LinearLayout firstContainer;
    private LinearLayout secondContainer;
    private LinearLayout thirdContainer;
    private BaseRecyclerView<RecommendUserBody.RecommendUser, RecommendViewHolder> firstRecyclerView;
    private BaseRecyclerView<RecommendUserBody.RecommendUser, RecommendViewHolder> secondRecyclerView;
    private BaseRecyclerView<RecommendUserBody.RecommendUser, RecommendViewHolder> thirdRecyclerView;
    /**
     * Each list gets its own adapter instance, and initViews registers each one on its list, so
     * binding in one list never touches another.
     */
    private RecommendUserAdapter firstAdapter;
    private RecommendUserAdapter secondAdapter;
    private RecommendUserAdapter thirdAdapter;
    private TextView wechatText;
    private TextView locationText;
    private TextView hotText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recommend);
        initViews();
        loadRecommendUsers();
    }

    private void initViews() {
        firstContainer=findViewById(R.id.ll_container1);
        wechatText=findViewById(R.id.tv_wechat);
        firstRecyclerView=findViewById(R.id.rcv_1);
        secondContainer=findViewById(R.id.ll_container2);
        locationText=findViewById(R.id.tv_location);
        secondRecyclerView=findViewById(R.id.rcv_2);
        thirdContainer=findViewById(R.id.ll_container3);
        hotText=findViewById(R.id.tv_hot);
        thirdRecyclerView=findViewById(R.id.rcv_3);

        firstAdapter=new RecommendUserAdapter();
        secondAdapter=new RecommendUserAdapter();
        thirdAdapter=new RecommendUserAdapter();

        // Each list needs its own LinearLayoutManager, because a layout manager instance can be
        // attached to only one RecyclerView at a time.
        LinearLayoutManager linearLayoutManager1=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        firstRecyclerView.setLayoutManager(linearLayoutManager1);
        LinearLayoutManager linearLayoutManager2=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        secondRecyclerView.setLayoutManager(linearLayoutManager2);
        LinearLayoutManager linearLayoutManager3=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        thirdRecyclerView.setLayoutManager(linearLayoutManager3);

        // Registers each adapter on its list; the adapter's ItemViewListener callbacks give that
        // list its row layout, view holders, binding and click handling.
        firstRecyclerView.setUnifyListener(firstAdapter);
        secondRecyclerView.setUnifyListener(secondAdapter);
        thirdRecyclerView.setUnifyListener(thirdAdapter);
    }

    private void loadRecommendUsers() {
        // The request runs asynchronously, and Retrofit on Android delivers the callback on the
        // main thread, so onResponse may touch views directly.
        RetrofitManager.getInstance().getApi().getRecommendUsers().enqueue(new Callback<BaseResponse<RecommendUserBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<RecommendUserBody>> call, Response<BaseResponse<RecommendUserBody>> response) {
                // Each level is checked for null, so an empty body, missing data or a missing
                // recommend list leaves every container as it was instead of throwing.
                if(response.body()!=null&&response.body().data!=null&&response.body().data.recommend!=null){
                    showRecommendUsers(response.body().data.recommend);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<RecommendUserBody>> call, Throwable t) {
                call.cancel();
            }
        });
    }

    /**
     * Only the first three groups are shown, and entries at index 3 or later match none of the
     * branches. A list of two groups shows the first two containers and leaves the third
     * untouched. An empty list changes nothing.
     */
    private void showRecommendUsers(List<RecommendUserBody.TypeRecommend> recommend) {
        for(int i=0;i<recommend.size();i++){
            RecommendUserBody.TypeRecommend typeRecommend=recommend.get(i);
            if(i==0){
                firstContainer.setVisibility(View.VISIBLE);
                wechatText.setText(typeRecommend.desc);
                // The group's desc becomes the caption, and its users become the rows of that
                // list's item adapter.
                firstRecyclerView.getItemAdapter().setItems(typeRecommend.users);
            }
            if(i==1){
                secondContainer.setVisibility(View.VISIBLE);
                locationText.setText(typeRecommend.desc);
                secondRecyclerView.getItemAdapter().setItems(typeRecommend.users);
            }
            if(i==2){
                thirdContainer.setVisibility(View.VISIBLE);
                hotText.setText(typeRecommend.desc);
                thirdRecyclerView.getItemAdapter().setItems(typeRecommend.users);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * When openInNewTask is true the intent goes through PushHelper.openInNewTask; otherwise the
     * given context starts the activity directly.
     */
    public static void start(Context context, boolean openInNewTask) {
        Intent intent = new Intent(context, UserRecommendActivity.class);
        if (openInNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Caches the row views from item_recommend_user so that bindUser can set them without looking
     * them up again on each bind.
     */
    public static class RecommendViewHolder extends RecyclerView.ViewHolder{
        public HeadIconView headIcon;
        public TextView nameText;
        public ImageView rightButton;
        public View divider;
        public RecommendViewHolder(View itemView) {
            super(itemView);
            headIcon=itemView.findViewById(R.id.hiv_user_icon);
            nameText=itemView.findViewById(R.id.tv_user_name);
            rightButton=itemView.findViewById(R.id.user_right_btn);
            divider=itemView.findViewById(R.id.view_divider);
        }
    }

    /**
     * This is an inner class rather than a static one, because bindUser passes the enclosing
     * activity to FollowClickListener as UserRecommendActivity.this.
     */
    public class RecommendUserAdapter implements BaseRecyclerView.ItemViewListener{

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_recommend_user;
        }

        @Override
        public Object onNewViewHolder(View itemView) {
            return createViewHolder(itemView);
        }

        /**
         * The list passes items as Object, so the holder and data are cast to the types the lists
         * were declared with; any other types would fail here with ClassCastException.
         */
        @Override
        public void onBindViewHolder(Object vh, int position, Object data, int count) {
            bindUser((RecommendViewHolder)vh,position,(RecommendUserBody.RecommendUser)data,count);
        }

        @Override
        public void onItemClick(View view, Object data) {
            onUserClick(view,(RecommendUserBody.RecommendUser)data);
        }

        public RecommendViewHolder createViewHolder(View view){
            return new RecommendViewHolder(view);
        }

        /**
         * Rows are recycled, so every field is set on each bind, including the divider in both
         * branches. count is the total number of rows and p is this row's position.
         */
        public void bindUser(RecommendViewHolder holder,int p,RecommendUserBody.RecommendUser user,int count){
            holder.headIcon.setHeadIcon(user.id, user.icon_url, user.vip);
            holder.nameText.setText(user.name);
            // The follow state picks the button icon through StateIconHelper. A new
            // FollowClickListener on each bind replaces the one left by the row's previous user,
            // so a tap acts on the user now shown.
            int state = user.getFollowState();
            StateIconHelper.applyFollowState(state, holder.rightButton, user.id);
            FollowClickListener followClickListener=new FollowClickListener(UserRecommendActivity.this,user,holder.rightButton,"recommend_user_for_new");
            holder.rightButton.setOnClickListener(followClickListener);
            // The last item has no divider below it
            if(p==count-1){
                // With count 4, the row at p 3 hides its divider and rows 0 to 2 show theirs;
                // setting VISIBLE in the other branch undoes a GONE left by a recycled last row.
                holder.divider.setVisibility(View.GONE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        public void onUserClick(View view,RecommendUserBody.RecommendUser recommendUser){

        }
    }
}
