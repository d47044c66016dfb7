/*
 * A dialog showing one user's quiz result (avatar, name, tag, motto, time, rank and reward) with a
 * confirm button and a share button. onCreate inflates the layout and finds the views. setAnswer
 * then stores the response and share key and fills those views, so it has to be called after the
 * dialog has been created, for example after show(). fillData also binds a QuizShareView to the
 * response, and the share button passes that view to QuizShareView.shareQuiz before closing the
 * dialog.
 */
package cn.galvivo.modules.im.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.model.bean.QuizAnswerResponse;
import cn.galvivo.modules.main.ui.views.QuizShareView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.EmptyCheckUtil;

/**
 * 单人赛果分享
 */
public class QuizShareDialog extends Dialog implements View.OnClickListener {

    private QuizAnswerResponse answerResponse;
    private String shareKey;

    private HeadIconView headIcon;
    private TextView nameText, tagText, mottoText, costTimeText, recvText, confirmText, rankText, diamondText, shareText;
    private QuizShareView shareView;
    private Context context;

    public QuizShareDialog(Context context) {
        super(context);
        this.context = context;
        // Window features must be requested before content is set, which is why this is done here
        // and not after setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tap outside does not close the dialog. Only the two buttons, or the back key, do.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dialog_quiz_share);

        headIcon = (HeadIconView) findViewById(R.id.hiv_user_pic);
        nameText = (TextView) findViewById(R.id.tv_user_name);
        tagText = (TextView) findViewById(R.id.tv_user_tag);
        mottoText = (TextView) findViewById(R.id.tv_motto);
        costTimeText = (TextView) findViewById(R.id.tv_cost_time);
        recvText = (TextView) findViewById(R.id.tv_recv);
        confirmText = (TextView) findViewById(R.id.tv_confirm);
        rankText = (TextView) findViewById(R.id.tv_rank);
        diamondText = (TextView) findViewById(R.id.tv_diamond);
        shareText = (TextView) findViewById(R.id.tv_share);

        confirmText.setOnClickListener(this);
        shareText.setOnClickListener(this);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    public void setAnswer(QuizAnswerResponse response, final String shareKey){
        this.shareKey = shareKey;
        this.answerResponse = response;
        fillData();
    }

    private void fillData() {
        // A null response leaves the views as they are and creates no share view.
        if(answerResponse == null) {
            return;
        }

        // vip is turned into a string by joining it to an empty string.
        headIcon.setHeadIcon(null, answerResponse.icon_url, "" + answerResponse.vip);
        nameText.setText(answerResponse.name);

        if(EmptyCheckUtil.hasText(answerResponse.user_tag)){
            tagText.setVisibility(View.VISIBLE);
            tagText.setText(answerResponse.user_tag);
        }else{
            tagText.setVisibility(View.GONE);
        }

        mottoText.setText(answerResponse.desc);
        costTimeText.setText(answerResponse.time_cost);
        rankText.setText(answerResponse.ranking);

        recvText.setText(answerResponse.receive);
        diamondText.setText(answerResponse.receive_kind);

        // A new share view is built on every fill and is not added to this dialog's layout. It
        // exists only to be handed to shareQuiz.
        shareView = new QuizShareView(context);
        shareView.bind(answerResponse, "single");
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference to the stored fields. If setAnswer was never given a
        // response, the share view passed on is still null.
        if(v == confirmText){
            dismiss();
        }else if(v == shareText){
            QuizShareView.shareQuiz(shareView, context, shareKey);
            dismiss();
        }
    }
}
