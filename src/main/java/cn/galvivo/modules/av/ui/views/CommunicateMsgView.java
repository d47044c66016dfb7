/*
 * Shows a timed question card with a seconds countdown, a logo, and a vertical snapping list of
 * questions. The list scrolls to the next question every 3.5 seconds, and a row of dots marks the
 * one in view. One Handler drives both timers through two message codes, and setVisibility starts
 * or stops the question rotation. Tapping the left answer sends that item's IMOne string to the
 * AnswerListener, stops both timers and hides the card. The countdown reaching zero also hides the
 * card.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.List;

public class CommunicateMsgView extends RelativeLayout {

    private ImageView logoImage;
    private TextView timeText;
    private RecyclerView qaList;
    private QaAdapter qaAdapter;
    private MyLinearLayoutManager layoutManager;
    private LinearLayout indexLayout;

    private Context context;
    /**
     * Message codes for the shared handler; they only need to differ from each other within this
     * handler.
     */
    private final int switchMessageWhat = 10021;
    private final int countdownWhat = 10022;
    /**
     * Position of the question being shown. showMsg does not reset it, so a new message continues
     * rotating from the previous index.
     */
    private int currentIndex;
    private int remainSeconds;
    public CommunicateMsgView(Context context) {
        this(context, null);
    }

    public CommunicateMsgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommunicateMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_communicate_msg, this);
        logoImage = (ImageView) view.findViewById(R.id.iv_logo);
        indexLayout = (LinearLayout) view.findViewById(R.id.ll_index);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        qaList = (RecyclerView) view.findViewById(R.id.rcv_qa);
        // 1: vertical orientation
        layoutManager = new MyLinearLayoutManager(context, 1, false);
        qaList.setLayoutManager(layoutManager);
        // LinearSnapHelper makes each fling settle with one item centred in the list.
        new LinearSnapHelper().attachToRecyclerView(qaList);
        qaList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible;
                // the check below still passes, so every dot is dimmed and none is highlighted.
                int findFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (indexLayout.getChildCount() > findFirst) {
                    for (int i = 0; i < indexLayout.getChildCount(); i++) {
                        indexLayout.getChildAt(i).setBackgroundResource(R.drawable.shape_oval_dot_alpha_thirty);
                        if (i == findFirst) {
                            indexLayout.getChildAt(i).setBackgroundResource(R.drawable.shape_oval_dot__alpha_sixty);
                        }
                    }
                }
            }

        });
    }

    public void showMsg(CommunicateMsg communicateMsg) {
        if (communicateMsg == null) {
            return;
        }
        // Example: showTime "5" shows "5s", and the ticks then show 4s, 3s, 2s and 1s. The fifth
        // tick, reaching 0, hides the view about five seconds in.
        timeText.setText(communicateMsg.showTime + "s");
        // parseInt throws NumberFormatException if showTime is not a whole number.
        remainSeconds = Integer.parseInt(communicateMsg.showTime);
        startCountdown();
        ImageLoader.loadImage(context, communicateMsg.logoUrl, R.drawable.chat_waiter_girl, logoImage);
        // Dots are rebuilt only for two or more questions. With one question or none, the
        // indicator is hidden and any old dots stay in the hidden layout.
        if (communicateMsg.qaList != null&&communicateMsg.qaList.size()>1) {
            indexLayout.setVisibility(VISIBLE);
            indexLayout.removeAllViews();
            for (int i = 0; i < communicateMsg.qaList.size(); i++) {
                addIndexDot(i);
            }
        }else{
            indexLayout.setVisibility(GONE);
        }
        if (communicateMsg.qaList != null) {
            qaAdapter = new QaAdapter(communicateMsg.qaList);
            qaList.setAdapter(qaAdapter);
            // Rotation starts at once, so the list scrolls to currentIndex + 1 immediately and
            // then again every 3.5 seconds.
            advanceQa();
        }
    }


    private void cancelSwitch() {
        if (handler != null) {
            handler.removeMessages(switchMessageWhat);
        }
    }

    /**
     * Removing before sending keeps at most one pending switch message, so calls from showMsg,
     * setVisibility and the handler do not stack timers. The next tick is scheduled even when no
     * adapter is set. For example, with 3 items and the index at 0, the index goes 1, 2, 0, 1.
     */
    private void advanceQa() {
        if (handler != null) {
            handler.removeMessages(switchMessageWhat);
            handler.sendEmptyMessageDelayed(switchMessageWhat, 3500);
            if (qaAdapter == null){
                return;
            }
            currentIndex++;
            if (currentIndex >= qaAdapter.getItemCount()) {
                currentIndex = 0;
            }
            qaList.smoothScrollToPosition(currentIndex);
        }
    }

    /**
     * Each tick schedules the next one from handleMessage, one second apart, until remainSeconds
     * reaches 0.
     */
    private  void  startCountdown(){
        if (handler != null) {
        handler.sendEmptyMessageDelayed(countdownWhat, 1000);
        }
    }

    /**
     * Becoming visible advances the rotation at once and restarts its timer. Any other visibility
     * cancels pending switches but leaves the countdown running.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (View.VISIBLE==visibility){
            advanceQa();
        }else{
            cancelSwitch();
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread creating the view. The
     * field is assigned only after the superclass constructor returns, so a call made during that
     * constructor would see null; the null checks above cover that.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case switchMessageWhat:
                    advanceQa();

                    break;
                case countdownWhat:
                    remainSeconds--;
                    if (remainSeconds > 0) {
                        timeText.setText(remainSeconds + "s");
                        startCountdown();
                    } else {
                        // Hiding through the overridden setVisibility also cancels the question
                        // rotation.
                        setVisibility(GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Each dot is 4 dp square; the first starts highlighted to match the list's first item.
     */
    private void addIndexDot(int index) {
        ImageView dot = new ImageView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(AppUtil.dp2px(4), AppUtil.dp2px(4));
        dot.setLayoutParams(layoutParams);
        if (index==0){
            dot.setBackgroundResource(R.drawable.shape_oval_dot__alpha_sixty);
        }else{
            dot.setBackgroundResource(R.drawable.shape_oval_dot_alpha_thirty);
        }
        indexLayout.addView(dot);
    }

    public class QaViewHolder extends RecyclerView.ViewHolder {
        private TextView questionText, leftText, rightText;

        public QaViewHolder(View itemView) {
            super(itemView);
            questionText = (TextView) itemView.findViewById(R.id.tv_question);
            leftText = (TextView) itemView.findViewById(R.id.tv_left);
            rightText = (TextView) itemView.findViewById(R.id.tv_right);
        }
    }

    public class QaAdapter extends RecyclerView.Adapter {

        public List<CommunicateMsg.QAItem> qaItems;

        public QaAdapter(List<CommunicateMsg.QAItem> qaItems) {
            this.qaItems = qaItems;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            fillViewHolder((QaViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // A size is returned only when EmptyCheckUtil.hasCollectionItems accepts qaItems;
            // otherwise the list shows no rows.
            if (EmptyCheckUtil.hasCollectionItems(qaItems)) {
                return qaItems.size();
            }
            return 0;
        }

        public QaViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_qa_msg, parent, false);
            return new QaViewHolder(rootView);
        }

        public void fillViewHolder(QaViewHolder viewHolder, int position) {
            // item is final so the click listener below can capture the question bound at this
            // position.
            final CommunicateMsg.QAItem item = qaItems.get(position);
            viewHolder.questionText.setText(item.question);
            viewHolder.leftText.setText(item.answerOne);
            viewHolder.rightText.setText(item.answerTwo);
            viewHolder.leftText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAnswer(item.IMOne);
                    if (handler != null) {
                        // Both timers are cleared before hiding, so neither a later switch nor a
                        // countdown tick runs after an answer.
                        handler.removeMessages(switchMessageWhat);
                        handler.removeMessages(countdownWhat);
                    }
                    setVisibility(GONE);

                }
            });
            viewHolder.rightText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * With no listener set, the answer is dropped without any other effect.
     */
    private void notifyAnswer(String IM) {
        if (listener != null) {
            listener.onSend(IM);
        }
    }

    private AnswerListener listener;

    public void setSendCommunicateMsg(AnswerListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the IM string attached to the chosen answer.
     */
    public interface AnswerListener {
        void onSend(String IMOne);
    }
}
