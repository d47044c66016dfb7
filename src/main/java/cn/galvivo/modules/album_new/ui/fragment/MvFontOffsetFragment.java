/*
 * Adjusts an offset in milliseconds in steps of 200 within about ±15000, shown as seconds with one
 * decimal. The starting value comes from the music bean in the arguments. Each button press
 * updates the label, records a stat event with the music id when there is a bean, and posts the
 * new offset as an MvOffsetAdjustEvent. An MvMusicChangeEvent loads the new music's offset into
 * the label without posting an event.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.modules.album_new.model.msgevent.MvMusicChangeEvent;
import cn.galvivo.modules.album_new.model.msgevent.MvOffsetAdjustEvent;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MvFontOffsetFragment extends BaseFragment {
    private ImageView recoverButton;
    private ImageView advanceButton;
    private ImageView delayButton;
    private TextView offsetText;
    /**
     * Milliseconds; refreshOffsetText divides by 1000 to show seconds.
     */
    private int offset = 0;
    private MusicNetBeanResponse.MusicBean mvMusicBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_mv_adjust_offset, container, false);
        initViews(view);
        bindListeners();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any view exists, so a music change can arrive while
        // offsetText is null, which is why refreshOffsetText checks it. Arguments are read here so
        // that initViews can show the starting offset.
        EventBus.getDefault().register(this);
        readArguments();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mvMusicBean = args.getParcelable("mMvMusicBean");
        }
        if (mvMusicBean!=null){
            offset=mvMusicBean.offset;
        }
    }

    private void bindListeners() {
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset posts an event even when the offset was already 0.
                offset = 0;
                refreshOffsetText();
                if (mvMusicBean != null) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("audio_id", mvMusicBean.id);
                    StatUtils.recordEventWithParams(51501011, map);
                }
                postOffsetEvent();
            }
        });

        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bound is checked before stepping, so from 0 the offset stops at exactly
                // 15000 after 75 presses. A starting value such as 14900 from the bean still steps
                // to 15100.
                if (offset >= 15000) {
                    ToastUtil.showToast(getContext(), "已达上限");
                    return;
                }
                offset += 200;
                refreshOffsetText();
                if (mvMusicBean != null) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("audio_id", mvMusicBean.id);
                    StatUtils.recordEventWithParams(51501012, map);
                }
                postOffsetEvent();
            }
        });

        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (offset <= -15000) {
                    ToastUtil.showToast(getContext(), "已达上限");
                    return;
                }
                offset -= 200;
                refreshOffsetText();
                if (mvMusicBean != null) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("audio_id", mvMusicBean.id);
                    StatUtils.recordEventWithParams(51501013, map);
                }
                postOffsetEvent();
            }
        });
    }

    private void initViews(View view) {
        recoverButton = view.findViewById(R.id.iv_recover);
        delayButton = view.findViewById(R.id.iv_delay);
        advanceButton = view.findViewById(R.id.iv_advance);
        offsetText = view.findViewById(R.id.tv_offset);
        refreshOffsetText();
    }

    private void postOffsetEvent() {
        // Only the offset field carries the value, and a fresh event is posted for each change.
        MvOffsetAdjustEvent event = new MvOffsetAdjustEvent("");
        event.offset = offset;
        EventBus.getDefault().post(event);
    }

    private void setOffset(int offset) {
        this.offset = offset;
        refreshOffsetText();
    }

    private void refreshOffsetText() {
        if (offsetText == null) return;

        // The sign is written separately, and the magnitude is split into whole seconds and
        // truncated tenths. For example, 1450 shows "+1.4秒", -200 shows "-0.2秒" and 50 shows
        // "+0.0秒".
        if (offset == 0) {
            offsetText.setText("0.0秒");
        } else if (offset > 0) {
            offsetText.setText("+" + (offset / 1000) + "." + (offset % 1000 / 100) + "秒");
        } else {
            offsetText.setText("-" + (-offset / 1000) + "." + (-offset % 1000 / 100) + "秒");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MvMusicChangeEvent event) {
        // Only the offset follows the new music. The stored mvMusicBean is kept, so later stat
        // events still carry the id read from the arguments, and no MvOffsetAdjustEvent is posted.
        MusicNetBeanResponse.MusicBean mvMusicBean = event.getMvMusicBean();
        if (mvMusicBean != null) {
            setOffset(mvMusicBean.offset);
        }
    }
}
