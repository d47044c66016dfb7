/*
 * Hint shown while a voice message is recorded: a microphone with a frame animation that the
 * caller starts and stops, and a tip line that switches between two cancel prompts.
 */
package cn.galvivo.modules.im.ui.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

/**
 * 语音发送时的提示视图
 */
public class VoiceSendingView extends RelativeLayout
{

    private TextView cancelTip;
    private AnimationDrawable animation;


    public VoiceSendingView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater.from(context).inflate(R.layout.voice_sending, this);

        ImageView microphone = (ImageView) findViewById(R.id.microphone);
        cancelTip = (TextView) findViewById(R.id.tv_cancle_tip);

        microphone.setBackgroundResource(R.drawable.animation_voice);
        // The background is cast to AnimationDrawable, so animation_voice must be an animation
        // list; it does not run until startVoiceAnimation.
        animation = (AnimationDrawable) microphone.getBackground();
    }

    /**
     * 发送状态UI改变
     */
    public void updateTip(boolean onCancel)
    {
        // true shows the release-to-cancel prompt on a highlighted background; false shows the
        // slide-up-to-cancel prompt and clears the background.
        if(onCancel)
        {
            cancelTip.setText("松开手指，取消发送");
            cancelTip.setBackgroundResource(R.drawable.shape_voice_send);// 切换背景
        }
        else
        {
            cancelTip.setText("手指上滑，取消发送");
            cancelTip.setBackground(null);

        }
    }

    public void startVoiceAnimation(){
        animation.start();
    }
    public void stopVoiceAnimation(){
        animation.stop();
    }

}
