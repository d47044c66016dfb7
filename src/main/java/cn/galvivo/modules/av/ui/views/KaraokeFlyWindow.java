/*
 * Shows a clickable banner for one song request. bindMusicMsg fills in the requester's head icon
 * and name, builds a request sentence from a string resource, and keeps the message. A click
 * passes that kept message to the registered MusicSelectListener, but only while
 * CurLiveInfo.is_host is set. A message must therefore be bound before clicks carry anything.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.ui.view.HeadIconView;

public class KaraokeFlyWindow extends LinearLayout implements View.OnClickListener {

    private Context context;

    private HeadIconView iconView;
    private TextView nameView;
    private TextView infoView;

    /**
     * Receives the bound message on click; while it is null, clicks do nothing.
     */
    private MusicSelectListener callBack;

    public void setKarokFlyWindowCallBack(MusicSelectListener callBack) {
        this.callBack = callBack;
    }

    private IMMusicMsg musicMsg;

    public KaraokeFlyWindow(Context context) {
        this(context, null);
    }

    public KaraokeFlyWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KaraokeFlyWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        this.setOnClickListener(this);
        LayoutInflater.from(context).inflate(
                R.layout.view_karaoke_fly_window, this, true);
        iconView = (HeadIconView) findViewById(R.id.fly_window_icon);
        nameView = (TextView) findViewById(R.id.fly_window_name);
        infoView = (TextView) findViewById(R.id.fly_window_info);
        // Caps the request text at 80% of the screen width, e.g. 864 px on a 1080 px wide screen.
        infoView.setMaxWidth((int) (MyApplication.getScreenRect().width() * 0.8));
    }

    public void bindMusicMsg(IMMusicMsg musicMsg) {
        // A null message is ignored, so the window keeps showing, and passing on clicks, the
        // previously bound one.
        if (musicMsg == null) {
            return;
        }
        this.musicMsg = musicMsg;
        // Without userInfo, the icon and name keep whatever an earlier bind set.
        if (musicMsg.userInfo != null) {
            iconView.setHeadIcon(null, musicMsg.userInfo.icon, musicMsg.userInfo.vip);
            nameView.setText(musicMsg.userInfo.name + "");
        }
        String infoText = MyApplication.getResString(R.string.want_listen_music);
        // The resource text holds a {music} placeholder that is swapped for the song name.
        infoText = infoText.replace("{music}", musicMsg.name);
        infoView.setText(infoText);
    }

    @Override
    public void onClick(View v) {
        // Only the host's taps reach the listener, and they carry the message from the latest
        // bind.
        if (callBack != null && CurLiveInfo.is_host) {
            callBack.onMusicSelected(musicMsg);
        }
    }

    public interface MusicSelectListener {
        void onMusicSelected(IMMusicMsg musicMsg);
    }
}
