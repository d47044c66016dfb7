/*
 * Note screen for a single video, fed by the video extra. prepareData reports failure when the
 * extra is missing and otherwise stores the server id in the inherited videoId; initViews fills
 * the header from the video's fields, head-icon taps open the uploader's profile, and queryNotes
 * fetches 20 notes at a time.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Note;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.TextFormatUtil;

import java.util.List;

public class VideoNoteActivity extends NoteActivity {

    private Slide video;

    @Override
    protected boolean prepareData() {
        video = (Slide) getIntent().getSerializableExtra("video");
        if (video == null) {
            return false;
        }
        videoId = video.getIdInServer();
        return true;
    }

    @Override
    protected void initViews() {
        // Unpublished videos show a not-shared label; published ones show the creation time, or
        // the publish time when there is no creation time, and neither when both are null.
        if (!video.getPublished()) {
            createTime.setText(MyApplication.getResString(R.string.not_share_gc));
        } else if(video.getCreatedAt() != null) {
            createTime.setText(MyApplication.getResString(R.string.create_) + DateUtils.formatDate(video.getCreatedAt()));
        } else if(video.getPublishedAt() != null) {
            createTime.setText(MyApplication.getResString(R.string.published) + DateUtils.formatDate(video.getPublishedAt()));
        }
        headIcon.setHeadIcon(video.getUserId(), video.getUserIcon(), video.getUserVip());

        playCount.setText(TextFormatUtil.formatCount(video.getPlayCount()));
        shareCount.setText(TextFormatUtil.formatCount(video.getShareCount()));
        makeCount.setText(TextFormatUtil.formatCount(video.getReferenceCount()));
        favCount.setText(TextFormatUtil.formatCount(video.getFavCount()));
        commentCount.setText(TextFormatUtil.formatCount(video.getCommentsCount()));
        likeCount.setText(TextFormatUtil.formatCount(video.getLikeCount()));
        // The like counter is marked selected whenever the video has at least one like.
        likeCount.setSelected(video.getLikeCount() > 0);

        votesCount.setText("推荐" + TextFormatUtil.formatCount(video.getVotesCount()) + "票");
    }

    @Override
    protected void onHeadIconClicked() {
        Intent intent = new Intent(this, NewUserDetailFontActivity.class);
        intent.putExtra("user_id", video.getUserId());
        startActivity(intent);
    }

    @Override
    protected List<Note> queryNotes(String next) {
        // next is passed through unchanged, and noteKind comes from the parent class.
        return ServerApi.getVideoNotes(video.getIdInServer(), next, 20, noteKind);
    }
}
