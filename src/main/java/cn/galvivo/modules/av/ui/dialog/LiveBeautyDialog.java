/*
 * Bottom panel in a live room for choosing a beauty level and tuning four beauty values with seek
 * bars. Its state lives in static fields of LiveBeautyBean: the list of levels and the current
 * level. onCreate shows the current level on the bars, and tapping a level moves the selection
 * flag, replaces the current level, redraws the bars and tells the listener. Dragging a bar
 * reports a scaled value only when the finger lifts, and dismissing the dialog sends the current
 * level to the server.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 直播间美颜设置面板
 */
public class LiveBeautyDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Kept for inflating the level rows and building their layout manager.
     */
    private Context context;
    private SeekBar whiteSeekBar;
    private SeekBar blurSeekBar;
    private SeekBar eyeSeekBar;
    private SeekBar faceSeekBar;
    private View topView;
    private View bottomView;
    private LevelAdapter levelAdapter;

    public LiveBeautyDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Optional receiver of level and slider changes. Every callback checks it for null first, so
     * the panel still works without one.
     */
    private BeautyChangeListener listener;

    public void setListener(BeautyChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_beauty_setting);

        // No dimming behind the panel, full screen width, and pinned to the bottom edge of the
        // screen.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        lp.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        whiteSeekBar = (SeekBar) findViewById(R.id.seek_bar_white);
        // All four bars share this dialog as their listener, and onStopTrackingTouch tells them
        // apart by comparing references.
        whiteSeekBar.setOnSeekBarChangeListener(this);

        blurSeekBar = (SeekBar) findViewById(R.id.seek_bar_blur);
        blurSeekBar.setOnSeekBarChangeListener(this);

        eyeSeekBar = (SeekBar) findViewById(R.id.seek_bar_eye);
        eyeSeekBar.setOnSeekBarChangeListener(this);

        faceSeekBar = (SeekBar) findViewById(R.id.seek_bar_face);
        faceSeekBar.setOnSeekBarChangeListener(this);

        topView = findViewById(R.id.top_view1);
        bottomView = findViewById(R.id.top_view2);

        RecyclerView levelList = (RecyclerView) findViewById(R.id.recycler_level);
        levelAdapter = new LevelAdapter();
        levelList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Five 40dp items each get itemSpace on both sides, which gives ten gaps that share the
        // leftover width. For example, on a 1080 px wide screen where dp2px(40) returns 120, (1080
        // - 600) / 10 gives 48 px on each side.
        final int itemSpace = (int) ((MyApplication.getScreenRect().width() - 5 * AppUtil.
                dp2px(40)) / 10f);
        levelList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = outRect.right = itemSpace;
            }
        });
        levelList.setAdapter(levelAdapter);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        // Must come last, because applyBeauty writes to the seek bars and the two views found
        // above.
        applyBeauty(LiveBeautyBean.curLiveBeauty);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        saveBeauty();
    }

    /**
     * Sends whatever level curLiveBeauty holds at that moment. Both the response and a failure are
     * ignored.
     */
    private void saveBeauty() {

        LiveBeautyBean.LiveBeautyReq liveBeautyReq = new LiveBeautyBean.LiveBeautyReq();
        liveBeautyReq.live_beauty = LiveBeautyBean.curLiveBeauty;
        RetrofitManager.getInstance().getApi().saveLiveBeauty(liveBeautyReq).enqueue(
                new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                    }
                });
    }

    /**
     * Turns the stored level values into seek bar progress. white, eye and face are multiplied by
     * 10, and blur is scaled so that 6 maps to 100. For example, blur 3 gives 30 / 6f * 10 = 50.
     * Calling setProgress here never reaches the listener, because only onStopTrackingTouch
     * reports changes.
     */
    private void applyBeauty(LiveBeautyBean.LiveBeauty level) {
        whiteSeekBar.setProgress(level.white * 10);
        blurSeekBar.setProgress((int) ((level.blur * 10) / 6f * 10));
        eyeSeekBar.setProgress(level.eye * 10);
        faceSeekBar.setProgress(level.face * 10);

        // INVISIBLE keeps the space of the two views, so the layout does not shift when a level is
        // not editable.
        topView.setVisibility(level.editable ? View.VISIBLE : View.INVISIBLE);
        bottomView.setVisibility(level.editable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Position of the selected level as last seen while binding. onClick uses it to clear the old
     * flag, and it stays 0 until a selected row has been bound.
     */
    private int selectedIndex;

    /**
     * Reads straight from the static list in LiveBeautyBean, so any change to that list shows up
     * after the next notify.
     */
    private class LevelAdapter extends BaseRecyclerAdapter {

        @Override
        public int getAdapterItemCount() {
            return LiveBeautyBean.liveBeautys.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType,boolean footer){
            return inflateLevelHolder(parent,viewType,footer);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position, boolean isItem) {
            bindLevel((LevelHolder) holder, position, isItem);
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View view) {
            return createLevelHolder(view);
        }

        public LevelHolder createLevelHolder(View view){
            return new LevelHolder(view);
        }

        public LevelHolder inflateLevelHolder(ViewGroup parent, int viewType, boolean isItem) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_beauty_level, parent,
                    false);
            return new LevelHolder(view);
        }

        public void bindLevel(LevelHolder holder, @SuppressLint("RecyclerView") int position, boolean isItem) {
            LiveBeautyBean.LiveBeauty level = LiveBeautyBean.liveBeautys.get(position);
            holder.levelView.setText(level.level);
            // The index is refreshed while rows are bound, and notifyDataSetChanged in onClick
            // rebinds the rows so the index follows the new choice.
            if(level.selected) {
                selectedIndex = position;
            }
            holder.levelView.setSelected(level.selected);
        }
    }

    private class LevelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView levelView;

        public LevelHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            levelView = (TextView) itemView.findViewById(R.id.tv_beauty_level);
        }

        @Override
        public void onClick(View view) {
            // The old flag is cleared before the new one is set, so only one level is marked as
            // selected. The new level then becomes the shared current level, the panel redraws,
            // and the listener is told last.
            int pos = getAdapterPosition();
            LiveBeautyBean.liveBeautys.get(selectedIndex).selected = false;
            LiveBeautyBean.LiveBeauty level = LiveBeautyBean.liveBeautys.get(pos);
            level.selected = true;
            LiveBeautyBean.curLiveBeauty = level;
            levelAdapter.notifyDataSetChanged();
            applyBeauty(level);
            if (listener != null) {
                listener.onLevelSelected(level);
            }
        }
    }

    /**
     * Slider callbacks get values already scaled back to level units by onStopTrackingTouch, and
     * onLevelSelected gets the whole chosen level.
     */
    public interface BeautyChangeListener {
        void onWhiteChanged(int value);

        void onLevelSelected(LiveBeautyBean.LiveBeauty level);

        void onBlurChanged(int value);

        void onEyeChanged(int value);

        void onFaceChanged(int value);
    }

    /**
     * Left empty, so the listener is not called for each step while a bar is dragged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener == null) {
            return;
        }
        // Reverses the scaling of applyBeauty and truncates. For example, white progress 57 gives
        // (int) 5.7 = 5.
        int progress = seekBar.getProgress();
        if (seekBar == whiteSeekBar) {
            listener.onWhiteChanged((int) (progress / 10f));
        } else if (seekBar == blurSeekBar) {
            // Blur maps 100 back to 6. For example, progress 50 gives 50 / 10f / 10 * 6 = 3.0,
            // which becomes 3.
            progress=(int)(progress / 10f / 10 * 6);
            listener.onBlurChanged(progress);
        } else if (seekBar == eyeSeekBar) {
            listener.onEyeChanged((int) (progress / 10f));
        } else if (seekBar == faceSeekBar) {
            listener.onFaceChanged((int)(progress / 10f));
        }
    }
}
