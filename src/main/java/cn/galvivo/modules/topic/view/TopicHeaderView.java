/*
 * Shows a topic's header: back and more icons, the title, the participant count and a join button.
 * ButterKnife binds the child views during construction, and each click is forwarded with its view
 * to the TopicHeadListener, if one is set. bindTopic swaps between the topic views and a no-topic
 * placeholder. The two show methods toggle complementary sets of views.
 */
package cn.galvivo.modules.topic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.modules.topic.bean.TopicBaseBean;

/**
 * 话题head view
 */
public class TopicHeaderView extends RelativeLayout {
    private Context context;

    @BindView(R.id.iv_back)
    ImageView mBackIv;

    @BindView(R.id.tv_topic_title)
    TextView mTitle;

    @BindView(R.id.iv_more)
    ImageView iMoreIv;

    @BindView(R.id.tv_people_count)
    TextView mPeopleCountTv;

    @BindView(R.id.btn_join_topic)
    Button mJoinBtn;

    @BindView(R.id.tv_title_no_topic)
    TextView mNoTopicTv;

    private TopicHeadListener headerListener;

    public TopicHeaderView(Context context) {
        this(context, null);
    }

    public TopicHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopicHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        View headerView = LayoutInflater.from(context).inflate(R.layout.view_topic_header, this, true);
        ButterKnife.bind(this, headerView);

        // Clicks before setTopicHeadListener is called are ignored; the same holds for the other
        // two buttons.
        mBackIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headerListener != null) {
                    headerListener.topicFinish(view);
                }
            }
        });

        iMoreIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headerListener != null) {
                    headerListener.moreSetting(view);
                }
            }
        });

        mJoinBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (headerListener != null) {
                    headerListener.joinTopic(view);
                }
            }
        });
    }

    /**
     * A null topic shows only the placeholder text. Otherwise the name and count appear, for
     * example 12 participants gives "12人参加".
     */
    public void bindTopic(TopicBaseBean topic) {
        if (topic != null) {
            showTopicViews();
            mTitle.setText(topic.name);
            mPeopleCountTv.setText(topic.participant_count + "人参加");
        } else {
            showNoTopicView();
        }
    }

    /**
     * showNoTopicView hides exactly the views shown here, and shows the one hidden here. Keep the
     * two methods in step when views are added.
     */
    private void showTopicViews() {
        mNoTopicTv.setVisibility(GONE);

        mTitle.setVisibility(VISIBLE);
        mPeopleCountTv.setVisibility(VISIBLE);
        mJoinBtn.setVisibility(VISIBLE);
    }

    private void showNoTopicView() {
        mNoTopicTv.setVisibility(VISIBLE);

        mTitle.setVisibility(GONE);
        mPeopleCountTv.setVisibility(GONE);
        mJoinBtn.setVisibility(GONE);
    }

    //监听器
    public void setTopicHeadListener(TopicHeadListener listener) {
        this.headerListener = listener;
    }

    public interface TopicHeadListener {
        void topicFinish(View view);

        void moreSetting(View view);

        void joinTopic(View view);
    }
}
