/*
 * Shows a horizontal strip of three tiles for the studio's audio settings. Tile 0 switches the
 * video's own sound on or off, tile 1 opens the multi-music picker and tile 2 opens the MV music
 * picker. The fragment reads its starting state (videoOpen, musicBeanList) from the shared
 * MediaSingleInstance in onCreateView. It writes a new music list back to that instance when a
 * SelectMusicEvent arrives on the EventBus. Every change saves the draft and posts a
 * MusicUpdateEvent for other listeners. The fragment registers with EventBus in onCreateView and
 * unregisters in onDestroyView, so events reach it only while its view exists.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.MediaProbe;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.MusicBean;
import cn.galvivo.modules.album_new.model.bean.MusicUpdateEvent;
import cn.galvivo.modules.album_new.model.bean.StudioSoundInfo;
import cn.galvivo.modules.album_new.model.msgevent.SelectMusicEvent;
import cn.galvivo.modules.album_new.ui.activity.MvMusicSelectActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.ui.activity.MultiMusicNewActivity;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.event.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class StudioMusicFragment extends BaseFragment {

    private RecyclerView musicList;
    private MusicAdapter musicAdapter;
    /**
     * Local copy of the original-sound switch. It is seeded from MediaSingleInstance when the view
     * is created and flipped by tile 0. It is written back to the shared instance only when new
     * music arrives in onMessageEvent, and getSoundInfo reports it.
     */
    private boolean videoOpen = false;
    /**
     * The current music in ResourceAudio form, so it can be handed back to the picker. It stays
     * null until the shared list has items at view creation or a SelectMusicEvent arrives.
     */
    private List<ResourceAudio> audioList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template, container, false);
        musicList = (RecyclerView) rootView.findViewById(R.id.rcv_template_list);
        // MyLinearLayoutManager is given horizontal orientation and no reverse layout, so the
        // tiles read from left to right.
        musicList.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        //初始化
        videoOpen = MediaSingleInstance.INSTANCE.videoOpen;

        musicAdapter = new MusicAdapter();
        musicList.setAdapter(musicAdapter);

        // Rebuilds audioList from music chosen earlier, so reopening the picker shows it. Every
        // rebuilt entry gets type 1 and keeps the stored musicPath unchanged.
        if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.musicBeanList)) {
            audioList = new ArrayList<>();
            for (MusicBean bean : MediaSingleInstance.INSTANCE.musicBeanList) {
                ResourceAudio audio = new ResourceAudio();
                audio.setName(bean.musicName);
                audio.setPath(bean.musicPath);
                audio.setSinger(bean.singer);
                audio.setType(1);
                audio.setEtag(bean.etag);
                audio.setStart(bean.startTime);
                audio.setEnd(bean.endTime);
                audioList.add(audio);
            }
        }


        // Paired with the unregister in onDestroyView. Greenrobot EventBus throws if the same
        // subscriber registers twice, so each view creation must be matched by a destroy.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    protected void loadData(ResultCallback callback, boolean showLoading, boolean setDefault) {
        super.loadData(callback, showLoading, setDefault);
    }

    /**
     * 获取选择音乐
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectMusicEvent event) {
        // A null list leaves the current selection and the shared state untouched. The handler
        // runs on the main thread because of ThreadMode.MAIN, so it may touch views.
        if (event.audioList == null) {
            return;
        }
        audioList = event.audioList;
        // Converts each picked ResourceAudio into the MusicBean form that MediaSingleInstance
        // holds.
        List<MusicBean> list = new ArrayList<>();
        for (ResourceAudio audio : event.audioList) {
            MusicBean bean = new MusicBean();
            bean.musicName = audio.getName();
            bean.musicPath = audio.getPath();
            bean.singer = audio.getSinger();
            bean.type = audio.getType();
            bean.etag = audio.getEtag();
            if (audio.getType() == 1) {
                bean.musicPath = audio.getPath();
            } else if (audio.getType() == 2) {//非本地的音乐，需要拼接路径
                bean.musicPath = AppConfig.rootDir + audio.getPath();
                bean.musicSubUrl = audio.getPath();
            }
            bean.startTime = audio.getStart();
            // The probed duration is converted from milliseconds to seconds as a float; for
            // example, 183500 ms gives 183.5. If the probe returns 0, the end time supplied by the
            // picker is used instead.
            bean.endTime = MediaProbe.getDuration(bean.musicPath) * 1f / 1000;
            if (bean.endTime == 0) bean.endTime = audio.getEnd();
            list.add(bean);
        }

        // Replaces the shared list as a whole and copies the local switch. Clearing isMvMusic
        // makes tile 1, not tile 2, show its delete icon on the next bind.
        MediaSingleInstance.INSTANCE.musicBeanList = list;
        MediaSingleInstance.INSTANCE.videoOpen = videoOpen;
        MediaSingleInstance.INSTANCE.isMvMusic = false;

        notifyMusicChanged(true);
    }

    /**
     * Marks the draft dirty and saves it at once, then posts a MusicUpdateEvent. musicDataChange
     * tells receivers whether the music list changed (true) or only the sound switch changed
     * (false).
     */
    private void notifyMusicChanged(boolean isData) {
        DraftHandler.INS.setSaveDraft(true);
        DraftHandler.INS.saveDraft();

        MusicUpdateEvent event = new MusicUpdateEvent("");
        event.musicDataChange = isData;
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all tiles on return, because the picker activities may have changed isMvMusic or
        // musicBeanList while this fragment was hidden.
        if (musicAdapter != null)
            musicAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so no SelectMusicEvent reaches a fragment
        // without views.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public StudioSoundInfo getSoundInfo() {
        // Builds a new snapshot on each call, so a later toggle does not update an object that was
        // returned earlier.
        StudioSoundInfo info = new StudioSoundInfo();
        info.videoOpen = videoOpen;
        return info;
    }

    class MusicItemHolder extends ItemViewHolder {
        public View blockView;
        public RelativeLayout bgLayout;
        public ImageView iconView;
        public TextView descText;
        public ImageView deleteIcon;


        /**
         * When findViews is false, as in holderFor, the view fields stay null. bindHolder
         * dereferences them, so only holders made by createHolder can be bound.
         */
        public MusicItemHolder(View itemView, boolean findViews) {
            super(itemView, findViews);

            if (findViews) {
                blockView = itemView.findViewById(R.id.view_block);
                bgLayout = (RelativeLayout) itemView.findViewById(R.id.rl_music_bg);
                iconView = (ImageView) itemView.findViewById(R.id.iv_music_icon);
                descText = (TextView) itemView.findViewById(R.id.tv_desc);
                deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }

    class MusicAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {
        @Override
        public int getAdapterItemCount() {
            // The fixed count of three matches the index branches in bindHolder: 0 is the sound
            // switch, 1 is music and 2 is MV.
            return 3;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index, boolean isItem) {
            bindHolder((MusicItemHolder) viewHolder, index, isItem);
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View itemView) {
            return holderFor(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
            return createHolder(parent, viewType, isItem);
        }

        public MusicItemHolder holderFor(View itemView) {
            return new MusicItemHolder(itemView, false);
        }

        public MusicItemHolder createHolder(ViewGroup parent, int viewType, boolean isItem) {
            View rootView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_studio_music, parent, false);
            return new MusicItemHolder(rootView, true);
        }

        public void bindHolder(MusicItemHolder holder, int index, boolean isItem) {
            // Holders are recycled across positions, so these resets stop a delete icon, divider
            // block or click listener left by another tile from showing up here.
            holder.deleteIcon.setVisibility(View.GONE);
            holder.blockView.setVisibility(View.GONE);
            holder.bgLayout.setOnClickListener(null);

            if (index == 0) {
                holder.blockView.setVisibility(View.VISIBLE);
                if (videoOpen) {
                    holder.iconView.setImageResource(R.drawable.voice_open);
                    holder.descText.setText("原音开");
                    holder.descText.setTextColor(Color.parseColor("#dfdfdf"));
                } else {
                    holder.iconView.setImageResource(R.drawable.voice_close);
                    holder.descText.setText("原音关");
                    holder.descText.setTextColor(Color.parseColor("#797979"));
                }

                holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips only the local flag, then redraws every tile so the icon and label
                        // change. It then notifies with isData false; the shared videoOpen is not
                        // written here.
                        videoOpen = !videoOpen;

                        try {
                            JSONObject params = new JSONObject();
                            params.put("open", videoOpen);
                            Analytics.sendEvent(153, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        StatUtils.recordEvent(40015);

                        musicAdapter.notifyDataSetChanged();
                        notifyMusicChanged(false);
                    }
                });

            } else if (index == 1) {


                // An MV selection takes precedence: the music tile's delete icon shows only when
                // no MV music is set and the shared list has items.
                if (MediaSingleInstance.INSTANCE.isMvMusic) {
                    holder.deleteIcon.setVisibility(View.GONE);
                } else if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.musicBeanList)) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

                holder.iconView.setImageResource(R.drawable.album_music);
                holder.descText.setText("音乐");
                holder.descText.setTextColor(Color.parseColor("#dfdfdf"));

                holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the project's duration and the current selection, converted to
                        // the picker's bean type. The list is empty if nothing was chosen. The
                        // picker's result comes back through SelectMusicEvent.
                        int duration = MediaSingleInstance.INSTANCE.duration;

                        ArrayList<MusicNetBeanResponse.MusicBean> beanList = new ArrayList<>();
                        if (audioList != null) {
                            for (int i = 0; i < audioList.size(); i++) {
                                beanList.add(audioList.get(i).resourceAudioTransMusicBean());
                            }
                        }
                        StatUtils.recordEvent(40016);
                        MultiMusicNewActivity.start(getContext(), duration, beanList, null, "album");
                    }
                });
            } else if (index == 2) {

                // The MV tile's delete icon follows isMvMusic alone, which onMessageEvent clears
                // whenever ordinary music is picked.
                if (MediaSingleInstance.INSTANCE.isMvMusic) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

                holder.iconView.setImageResource(R.drawable.album_mv_logo);
                holder.descText.setText("MV");
                holder.descText.setTextColor(Color.parseColor("#dfdfdf"));

                holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatUtils.recordEvent(40017);

                        MvMusicSelectActivity.start(getContext(), 0);
                    }
                });
            }

            // The background is set after the per-index branches, so content and background are
            // chosen independently for each position.
            if (index > 2) {
                holder.bgLayout.setBackgroundResource(R.drawable.shape_red_5round_rect);
            } else {
                holder.bgLayout.setBackgroundResource(R.drawable.shape_gray_5round_rect);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
