/*
 * Edits the current video scenario held by VideoDetailEditManager: its overlay text, its playback
 * volume, and a link to the trimming screen. The VideoJSONBean cached in onCreate is the
 * scenario's own object, so the text watcher and the seek listener write into it directly. Volume
 * is stored as the fraction progress/max. A registered VolumeChangeListener hears the new value
 * only when the film is not muted. Tapping the edit area opens VideoEditActivity with the clip's
 * path, trim range, rotation and crop rectangle.
 */
package cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.VideoEditActivity;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.KeyboardUtils;

public class EditorPage1VideoFragment extends BaseFragment implements View.OnClickListener {

    private View editVideoLayout;
    private EditText editText;
    private SeekBar seekBar;

    /**
     * Null unless the scenario's data is a VideoJSONBean; in that case initViews returns early and
     * no listeners are attached.
     */
    private VideoJSONBean videoData;

    private VolumeChangeListener volumeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScenariosJSONBean scenario = VideoDetailEditManager.INS.getScenario();
        if (scenario != null && scenario.data instanceof VideoJSONBean) {
            videoData = (VideoJSONBean) scenario.data;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_editor_page1_video, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        if (videoData == null) return;

        editText = (EditText) rootView.findViewById(R.id.edit_text);
        editText.addTextChangedListener(new TextContentWatcher());

        seekBar = (SeekBar) rootView.findViewById(R.id.play_seekbar);
        seekBar.setOnSeekBarChangeListener(new VolumeSeekListener());

        editVideoLayout = rootView.findViewById(R.id.ll_edit_video);

        // Creates the text holder before setText can fire the watcher, because afterTextChanged
        // writes to videoData.text.content without a null check.
        if (videoData.text == null) {
            videoData.text = new VideoJSONBean.Text();
        }
        if (videoData.text.content != null) {
            editText.setText(videoData.text.content);
        }
        // Maps the 0–1 volume onto the bar. For example, a volume of 0.5 with a max of 100 gives
        // progress 50, and the cast truncates any fraction.
        seekBar.setProgress((int) (videoData.volume * seekBar.getMax()));

        editVideoLayout.setOnClickListener(this);
        editText.setOnClickListener(this);
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KeyboardUtils.showSoftInput(editText);
                return false;
            }
        });
        // The click on the bar only records a stat; volume changes come from the seek listener.
        seekBar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_text:

                StatUtils.recordEvent(20307);

                break;

            case R.id.ll_edit_video: {
                // Reads the rect fields below without a null check, so the clip's rect must be set
                // before this tap.
                String path = videoData.path;
                float startTime = videoData.start;
                float endTime = videoData.end;
                float rotate = videoData.rotate;
                Bundle bundle = new Bundle();
                bundle.putString("videofilepath",
                        path);
                bundle.putFloat("starttime", startTime);
                bundle.putFloat("endtime", endTime);
                bundle.putBoolean("isedit", true);
                // The rotation is cast to int, so fractional degrees are dropped.
                bundle.putInt("degree", (int) rotate);
                bundle.putInt("cutVideoX", videoData.rect.x);
                bundle.putInt("cutVideoY", videoData.rect.y);
                bundle.putInt("cutVideoW", videoData.rect.w);
                bundle.putInt("cutVideoH", videoData.rect.h);
                Intent intent = new Intent(getActivity(),
                        VideoEditActivity.class);
                intent.putExtras(bundle);
                ActivityUtils.startActivity(intent);

                StatUtils.recordEvent(20309);
            }
            break;

            case R.id.play_seekbar:

                StatUtils.recordEvent(20308);

                break;

            default:
                break;
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setVolumeChangeListener(VolumeChangeListener volumeListener) { this.volumeListener = volumeListener; }

    public interface VolumeChangeListener {
        void onVolumeChanged(float newVolume);
    }

    private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Volume is committed only when the drag ends, not on every progress change. For example,
         * progress 30 with a max of 100 stores 0.3. The value is saved even when muted, but the
         * listener is skipped when muted or unset.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            float newVolume = (float)progress / seekBar.getMax();

            videoData.volume = newVolume;
            if(!ShortFilmJSONManager.INS.getMuteStatus() && volumeListener != null) {
                volumeListener.onVolumeChanged(newVolume);
            }
        }
    }

    private class TextContentWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // initViews guarantees text is non-null before this watcher can run.
            videoData.text.content = s.toString();
        }
    }
}
