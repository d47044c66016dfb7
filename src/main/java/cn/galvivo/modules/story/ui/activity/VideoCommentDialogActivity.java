/*
 * Shows the comment list for one Slide, with a text-and-emoji input for posting. onCreate takes
 * the Slide from the intent and builds a VideoPlayCommentOutAdapter keyed by the slide's server
 * id, which loads the replies and receives submitted text through sendComment. The adapter's reply
 * callbacks open or reset the input view. The comment count in the header is updated only by
 * StoryCommentCountEvent.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.main.ui.views.TextAndEmojiInputView;
import cn.galvivo.modules.story.model.event.StoryCommentCountEvent;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.adapter.VideoPlayCommentOutAdapter;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 带评论输入框的视频评论界面.
 */
public class VideoCommentDialogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "slide" extra. onCreate dereferences it without a check, so start() must be
     * given a non-null slide.
     */
    private Slide slide;

    private View maskView;
    private TextView commentButton;
    private ImageView closeButton;
    private TextView countText;
    private TextAndEmojiInputView inputView;
    private RecyclerView recyclerView;
    private VideoPlayCommentOutAdapter commentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onMessageEvent update the count. onDestroy removes it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_video_comment_dialog);
        slide = (Slide) getIntent().getSerializableExtra("slide");

        maskView = findViewById(R.id.view_mask);
        commentButton = findViewById(R.id.tv_comment);
        closeButton = findViewById(R.id.img_close);
        countText = findViewById(R.id.count);
        inputView = findViewById(R.id.input_view);

        inputView.setTextAndEmojiInputCallback(new TextAndEmojiInputView.CommentSubmitCallback() {

            @Override
            public void onCommentSubmit(String text) {
                // Submitted text goes straight to the adapter, which holds the slide id and the
                // current parentId.
                commentAdapter.sendComment(text);
            }
        });

        maskView.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler_view);
        MyLinearLayoutManager replyLayoutManager = new MyLinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(replyLayoutManager);

        commentAdapter = new VideoPlayCommentOutAdapter(this, slide.getIdInServer(), true);
        commentAdapter.setReplyListener(new VideoPlayCommentOutAdapter.ReplyListener() {
            @Override
            public void onRepliesChanged() {
                // Opening the input for a reply requires login first.
                if (AppUtil.afterLogin(activity)) {
                    showInputView();
                }
            }

            @Override
            public void onReplyStateChanged(boolean replay) {
                // When the reply state changes, the input is cleared and the whole list is
                // rebound.
                inputView.reset();
                commentAdapter.notifyDataSetChanged();
            }
        });
        commentAdapter.setOwnerUserId(slide.getUserId());
        recyclerView.setAdapter(commentAdapter);
        // Inflating against the RecyclerView's parent with attachToRoot false gives the empty view
        // proper layout params without adding it to that parent.
        View empty = LayoutInflater.from(this).inflate(R.layout.view_empty, (ViewGroup) recyclerView.getParent(), false);
        commentAdapter.setEmptyView(empty, recyclerView);

        commentAdapter.loadReplies(false);
    }

    /**
     * The Slide travels as a Serializable extra, matching the getSerializableExtra cast in
     * onCreate.
     */
    public static void start(Context context, Slide slide) {
        Intent intent = new Intent(context, VideoCommentDialogActivity.class);
        intent.putExtra("slide", slide);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_mask:
            case R.id.img_close:
                finish();
                break;
            case R.id.tv_comment:
                // Returns early if the user is not logged in, there is no slide, or the input is
                // already showing. Otherwise parentId is set to null before opening the input,
                // which the reply path in onRepliesChanged does not do.
                if (!AppUtil.afterLogin(this) || slide == null || inputView.getVisibility() == View.VISIBLE) {
                    return;
                } else {
                    commentAdapter.parentId = null;
                    showInputView();
                }
                break;
        }
    }

    private void showInputView() {
        inputView.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryCommentCountEvent event) {
        // The total is wrapped in parentheses. For example, 12 replies show as "(12)".
        countText.setText("(" + event.allRepliesCount + ")");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
