/*
 * Voice chat message built around one sound element, made from an existing IM message, raw bytes,
 * or a file path plus a duration. showMessage lays out an animated voice icon, shows the duration
 * on the sender's side, and, for received messages, a red dot while MessageReadStore reports the
 * message unread. The bubble width grows with duration within fixed bounds. Tapping fetches the
 * audio bytes, writes them to a new audio file, plays them through AudioPlayer, and runs the
 * icon's frame animation until playback stops.
 */
package cn.galvivo.modules.im.model.bean;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.modules.im.util.AudioPlayer;
import cn.galvivo.modules.im.util.FileUtil;
import cn.galvivo.modules.im.util.MessageReadStore;

import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 语音消息
 */

public class VoiceMessage extends Message implements Serializable {
    private static final String TAG = "VoiceMessage";

    public VoiceMessage(TIMMessage message) {
        this.message = message;
    }

    public VoiceMessage(long duration, byte[] audio){
        message = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setData(audio);
        elem.setDuration(duration);

        //将elem添加到消息
        message.addElement(elem);
    }

    public VoiceMessage(long duration, String audioPath){
        message = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setPath(audioPath);

        elem.setDuration(duration);

        //将elem添加到消息
        message.addElement(elem);
    }



    @Override
    public void save() {
    }



    /**
     * 语音消息展示
     * @param viewHolder
     */
    @Override
    public void showMessage(final MessageAdapter.MessageViewHolder viewHolder, Context context) {
        LinearLayout linearLayout = new LinearLayout(MyApplication.getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        final ImageView voiceImage=new ImageView(MyApplication.getContext());
        // The background must be an animation drawable, since it is cast to AnimationDrawable
        // below.
        voiceImage.setBackgroundResource(message.isSelf()?R.drawable.right_voice:R.drawable.left_voice);

        final AnimationDrawable frameAnimatio = (AnimationDrawable) voiceImage.getBackground();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams voiceImgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        if(message.isSelf()) {
            viewHolder.rightVoiceLength.setVisibility(View.VISIBLE);
            // Element 0 is assumed to be a TIMSoundElem; a duration of 5 shows as 5 followed by a
            // double quote.
            viewHolder.rightVoiceLength.setText(String.valueOf(((TIMSoundElem)message.getElement(0)).getDuration())+"\"");
            viewHolder.leftVoiceLength.setVisibility(View.GONE);
            voiceImgParams.setMargins(10, 0, 0, 0);
            voiceImage.setLayoutParams(voiceImgParams);
            linearLayout.addView(voiceImage);
        }else {
            voiceImgParams.setMargins(0, 0, 10, 0);
            voiceImage.setLayoutParams(voiceImgParams);
            linearLayout.addView(voiceImage);
            viewHolder.rightVoiceLength.setVisibility(View.GONE);
            viewHolder.leftVoiceLength.setVisibility(View.VISIBLE);
            viewHolder.leftVoiceLength.setText(String.valueOf(((TIMSoundElem) message.getElement(0)).getDuration())+"\"");
            long now = System.currentTimeMillis()/1000;
            // Received messages older than seven days (604800 seconds) are marked read, so their
            // red dot is hidden.
            if(now - message.timestamp() > 86400*7){
                MessageReadStore.setRead(message.getMsgId(), true);
            }
            if (MessageReadStore.isRead(message.getMsgId())){
                viewHolder.leftRedPoint.setVisibility(View.GONE);
            } else {
                viewHolder.leftRedPoint.setVisibility(View.VISIBLE);
            }
        }

        clearView(viewHolder);
        RelativeLayout rl_bubble = getBubbleView(viewHolder);
        getBubbleView(viewHolder).addView(linearLayout);


        getBubbleView(viewHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio(frameAnimatio);
                // The red dot is hidden only when setRead reports true.
                if (MessageReadStore.setRead(message.getMsgId(), true)){
                    viewHolder.leftRedPoint.setVisibility(View.GONE); //消息已读
                }
            }
        });

        //最小宽度160，最大宽度为屏幕宽度的3/5
        int widthMin = 160;
        int widthMax = MyApplication.getScreenRect().width() * 3 / 5;
        // With a 1080-pixel screen, widthMax is 648; a 10-second clip gives 160 + 10.8 × 10 = 268.
        // At 60 seconds the raw 808 is clamped to 648 − 50 = 598.
        int width = (int)(widthMin + widthMax / 60F *  ((TIMSoundElem)message.getElement(0)).getDuration());
        //去掉播放图片的宽度
        int maxPlayImageWidth = 50;
        if(width > widthMax - maxPlayImageWidth){
            width = widthMax - maxPlayImageWidth;
        }
        // The lower clamp only matters if the duration is negative; a non-negative duration
        // already gives at least 160.
        if(width < widthMin){
            width = widthMin;
        }

        rl_bubble.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        rl_bubble.setGravity(message.isSelf() ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);
        showStatus(viewHolder);

    }

    @Override
    public SpannableStringBuilder getSummary() {
        return new SpannableStringBuilder(MyApplication.getContext().getString(R.string.summary_voice));
    }

    private void playAudio(final AnimationDrawable frameAnimatio){
        ((TIMSoundElem) message.getElement(0)).getSound(new TIMValueCallBack<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    File file = FileUtil.createFile(FileUtil.FileType.AUDIO);
                    // When no file can be created, or an IOException occurs while writing or
                    // opening it, playback is silently skipped.
                    if (file != null) {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bytes);
                        fos.close();
                        FileInputStream fis = new FileInputStream(file);
                        AudioPlayer.getInstance().play(fis);
                        frameAnimatio.start();
                        AudioPlayer.getInstance().setPlaybackListener(new AudioPlayer.PlaybackListener() {
                            @Override
                            public void onStop() {
                                frameAnimatio.stop();
                                // Resets the icon to its first frame so it looks idle after
                                // playback ends.
                                frameAnimatio.selectDrawable(0);
                            }
                        });
                    }
                } catch (IOException e) {
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

}
