/*
 * Lets the user pick tags from a server-supplied list shown in a three-column grid and returns the
 * chosen tag ids to the caller. The ids already chosen arrive in the starting intent and are kept
 * in selectedTagIds; once loadTags receives the list, they are copied onto the matching tags'
 * select flags. Tapping a tag toggles its flag and rebinds only that cell. The top bar's right
 * button collects the flagged ids into a "tags" extra, sets RESULT_OK and finishes. The tags field
 * is shared by the adapter, the selection code and the result.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.UserTagsBody;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserTagsActivity extends BaseActivity{

    private TopBar topBar;
    private RecyclerView tagsRecyclerView;
    private TagAdapter tagAdapter;

    /**
     * May be null when the caller passed no "select_list" extra; markSelectedTags checks for that
     * before using it.
     */
    private List<String> selectedTagIds;
    /**
     * Null until the first non-empty response arrives, and the adapter reports zero items until
     * then. The select flags on these objects are the only record of the current choice.
     */
    private List<UserTagsBody.Tag> tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tags);
        selectedTagIds=getIntent().getStringArrayListExtra("select_list");

        topBar=findViewById(com.moxin.caipai.R.id.top_bar);
        tagsRecyclerView=findViewById(R.id.rcv_tags);

        tagAdapter=new TagAdapter();

        // Three columns; SpacingItemDecoration assumes this count when it works out which cell
        // sits in the last column.
        GridLayoutManager gridLayoutManager=new GridLayoutManager(this,3);
        tagsRecyclerView.setLayoutManager(gridLayoutManager);
        SpacingItemDecoration sd=new SpacingItemDecoration(AppUtil.dp2px(7));
        tagsRecyclerView.addItemDecoration(sd);
        tagsRecyclerView.setAdapter(tagAdapter);
        topBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // The list is null when no tags have loaded, so in that case the caller receives a
                // null "tags" extra rather than an empty list.
                ArrayList<String> list=getSelectedTags();
                intent.putStringArrayListExtra("tags",list);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        loadTags();
    }

    /**
     * Walks the loaded tags in order and keeps the ids whose select flag is set; with tags a, b
     * and c and only b flagged, the result is [b].
     */
    private ArrayList<String> getSelectedTags(){
        if(CollectionUtil.hasItems(tags)){
            ArrayList<String> list=new ArrayList<>();
            for(UserTagsBody.Tag tag:tags){
                if(tag.select){
                    list.add(tag.id);
                }
            }
            return list;
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void loadTags(){
        RetrofitManager.getInstance().getApi().getUserTags().enqueue(new Callback<BaseResponse<UserTagsBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserTagsBody>> call, Response<BaseResponse<UserTagsBody>> response) {
                if(response.body()!=null && response.body().data!=null
                        && CollectionUtil.hasItems(response.body().data.tags)){
                    // Only a non-empty list replaces tags, so an empty or failed response leaves
                    // the grid as it was.
                    tags=response.body().data.tags;
                    // Flags are applied before the refresh so that the first bind already shows
                    // the caller's earlier choice.
                    markSelectedTags();
                    tagsRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserTagsBody>> call, Throwable t) {

            }
        });
    }

    /**
     * Sets select on every tag whose id appears in selectedTagIds. Ids with no matching tag are
     * ignored, and a duplicate id just sets the same flag again. It never clears a flag, so it
     * only adds to the selection.
     */
    private void markSelectedTags(){
        if(CollectionUtil.hasItems(selectedTagIds)){
            for(UserTagsBody.Tag tag:tags){
                for(String id:selectedTagIds){
                    if(id.equals(tag.id)){
                        tag.select=true;
                    }
                }
            }
        }
    }

    public class TagAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTag((TagViewHolder)holder,position);
        }

        @Override
        public int getItemCount() {
            // A null list and an empty list both give zero cells.
            return CollectionUtil.hasItems(tags)?tags.size():0;
        }

        public TagViewHolder createTagViewHolder(ViewGroup parent, int viewType){
            return new TagViewHolder(LayoutInflater.from(UserTagsActivity.this)
                    .inflate(R.layout.item_v2_user_tag,parent,false));
        }

        public void bindTag(TagViewHolder tagViewHolder,int position){
            // The click handler captures this position and tag. After the toggle,
            // notifyItemChanged(p) rebinds the cell, so setSelected shows the new state.
            final int p=tagViewHolder.getAdapterPosition();
            final UserTagsBody.Tag tag=tags.get(p);
            tagViewHolder.tagText.setText(tag.name);
            tagViewHolder.tagText.setSelected(tag.select);
            tagViewHolder.tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tag.select=!tag.select;
                    tagAdapter.notifyItemChanged(p);
                }
            });
        }
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder{
        public TextView tagText;
        public TagViewHolder(View itemView) {
            super(itemView);
            tagText=itemView.findViewById(R.id.tv_user_tag);
        }
    }

    /**
     * Each cell gets spacing above and below, so two rows sit twice the spacing apart. Every cell
     * also gets twice the spacing on its right, except in the last column.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public SpacingItemDecoration(int spacing){
            this.spacing=spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top=spacing;
            outRect.bottom=spacing;
            outRect.left=0;
            // Items in the last of the three columns get no right spacing
            int p=parent.getChildAdapterPosition(view)%3;
            if(p==2){
                outRect.right=0;
            }else{
                outRect.right=spacing*2;
            }
        }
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
}
