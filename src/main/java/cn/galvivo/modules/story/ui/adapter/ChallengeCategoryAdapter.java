/*
 * Renders each Story as a row with its name, participation text and a nested horizontal list of
 * its videos. Every bind builds a fresh ChallengeAdapter over the story's video list. Tapping a
 * video jumps to that video's route, and a trailing footer cell opens CategoryActivity with the
 * whole Story as an extra. Clicks on the challenge button, join count and story name go to whoever
 * listens for child clicks on this adapter.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.modules.story.model.bean.Story;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.modules.story.ui.activity.CategoryActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.event.Analytics;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ChallengeCategoryAdapter extends BaseQuickAdapter<Story, BaseViewHolder> {
    public ChallengeCategoryAdapter(List<Story> data) {
        super(R.layout.item_challenge_category, data);
    }

    @Override
    protected void convert(final BaseViewHolder holder, final Story item) {
        bindStory(holder, item);
    }

    protected void bindStory(BaseViewHolder holder, final Story item) {
        holder.setText(R.id.tv_story_name, item.getStory_name())
                .setText(R.id.tv_join_count, item.getStory_total_count_desc())
                .addOnClickListener(R.id.tv_challenge)
                .addOnClickListener(R.id.tv_join_count)
                .addOnClickListener(R.id.tv_story_name)
        ;
        RecyclerView recyclerView = (RecyclerView) holder.getView(R.id.recycler);
        // The layout manager and nested adapter are replaced on every bind, so a recycled row
        // never keeps the previous story's videos.
        recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        final ChallengeAdapter challengeAdapter = new ChallengeAdapter(item.getVideo_times());
        challengeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Looks the video up in the nested adapter's data at click time, using the
                // position within that row.
                UnifyJumpHandler.INS.jump(mContext, challengeAdapter.getItem(position).getRoute(), false);
            }
        });
        recyclerView.setAdapter(challengeAdapter);

        // Inflated against the recycler's parent for layout params but not attached; addFooterView
        // below places it.
        View footer = LayoutInflater.from(holder.itemView.getContext())
                .inflate(R.layout.footer_story_more, (ViewGroup) recyclerView.getParent(), false);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.reportStatusOnly(182);
                Intent intent = new Intent(mContext, CategoryActivity.class);
                intent.putExtra("story", item);
                mContext.startActivity(intent);
            }
        });
        challengeAdapter.setFooterViewAsFlow(true);
        // Index -1 appends the footer after any existing ones; with flow mode and horizontal
        // orientation it sits at the end of the video row.
        challengeAdapter.addFooterView(footer, -1, LinearLayout.HORIZONTAL);
    }
}
