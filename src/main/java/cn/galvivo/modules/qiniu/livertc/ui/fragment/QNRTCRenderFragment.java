/*
 * Shows a live room's video: a host publishes its camera into a Qiniu RTC room and tiles up to
 * three remote video and three remote audio users, while a plain viewer plays the room's RTMP
 * stream under name tiles placed where the host's merged picture puts linked users.
 * toggleRoomState moves a viewer onto its own RTC session when a link starts and back to playback
 * when it ends. RTC callbacks hand out six fixed surfaces tracked by remoteSurfaceMap and the
 * active and free lists, and post view work to mainHandler, where the layout methods place tiles
 * from those lists. The host's manager is built in onCreateView and joins the room on the first
 * onResume.
 */
package cn.galvivo.modules.qiniu.livertc.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.dialog.LiveBeautyDialog;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.qiniu.livertc.handler.ChatRoomController;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveActivity;
import cn.galvivo.modules.qiniu.livertc.ui.dialog.LiveUserInfoDialog;
import cn.galvivo.modules.qiniu.livertc.ui.views.RTMPVideoView;
import cn.galvivo.modules.qiniu.livertc.util.BeautyProcessor;
import cn.galvivo.modules.qiniu.livertc.util.EffectEnum;
import cn.galvivo.modules.qiniu.livertc.util.FrameRenderer;
import cn.galvivo.modules.qiniu.livertc.util.GlContextHolder;
import cn.galvivo.modules.qiniu.livertc.util.GlFrameRenderer;
import cn.galvivo.modules.qiniu.livertc.util.UserFactory;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNLocalVideoCallback;
import com.qiniu.droid.rtc.QNLogLevel;
import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.QNRTCManager;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteSurfaceView;
import com.qiniu.droid.rtc.QNRoomEventListener;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.renderer.video.RTCSurfaceView;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoFrame;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Serves as the RTC room listener, the beauty dialog listener and the user dialog listener at
 * once; the SDK callbacks sit between the two marker comments further down.
 */
public class QNRTCRenderFragment extends BaseFragment
        implements View.OnClickListener, LiveBeautyDialog.BeautyChangeListener, LiveUserInfoDialog.UserActionListener, QNRoomEventListener {
    static final String CLASS_TAG = QNRTCRenderFragment.class.getName();
    private Context context;
    private Handler mainHandler;
    private FrameLayout rootLayout;
    private RelativeLayout localLayout;
    private QNLocalSurfaceView localSurface;
    private TextView localNameView;
    private RelativeLayout localAudioLayout;
    private ImageView localIconView, localSpeechView;
    private TextView localAudioNameView;
    private RTMPVideoView rtmpView;
    private ImageView liveCoverView;
    private RelativeLayout remoteLayout1, remoteLayout2, remoteLayout3;
    private QNRemoteSurfaceView remoteSurface1, remoteSurface2, remoteSurface3;
    private ImageView closeView1, closeView2, closeView3;
    private TextView nameView1, nameView2, nameView3;
    private RelativeLayout audioLayout1, audioLayout2, audioLayout3;
    private QNRemoteSurfaceView audioSurface1, audioSurface2, audioSurface3;
    private ImageView audioIconView1, audioIconView2, audioIconView3;
    private TextView audioNameView1, audioNameView2, audioNameView3;
    private ImageView audioSpeechView1, audioSpeechView2, audioSpeechView3;
    private ImageView audioCloseView1, audioCloseView2, audioCloseView3;

    public String userId;
    public String roomToken;
    private boolean isLiveHost = false;
    public String livePublishUrl;
    /**
     * Stream parameters filled by loadVideoSettings; the plain ones feed initRtcManager for the
     * host, and the link ones feed initLinkRtcManager for a viewer who joins a link.
     */
    public int linkVideoWidth, linkVideoHeight, videoBitrate, audioBitrate, fps;
    public boolean hwCodecEnabled;
    public int linkVideoBitrate, linkAudioBitrate;

    /**
     * When true, onStateChanged counts reconnect events and shows a toast after too many of them;
     * onCreateView sets it for one device model only.
     */
    public boolean needsNetworkTip;
    /**
     * Maps each remote user id to the surface that renders that user. Entries are added in
     * onRemoteStreamAdded and removed in removeRemoteUser or resetViews, and findUserIdForView
     * reads the map backwards to turn a tapped tile into a user id.
     */
    private ConcurrentHashMap<String, RTCSurfaceView> remoteSurfaceMap;
    /**
     * Surfaces currently showing a remote user, in the order the layout methods stack them; the
     * matching free lists hold the surfaces still waiting to be handed out. All four are
     * synchronized lists because both RTC callbacks and posted main-thread runnables touch them.
     */
    private List<RTCSurfaceView> activeVideoSurfaces;
    private List<RTCSurfaceView> freeVideoSurfaces;
    private List<RTCSurfaceView> activeAudioSurfaces;
    private List<RTCSurfaceView> freeAudioSurfaces;
    private QNRTCManager rtcManager;
    private boolean errorShown;
    private boolean firstResume = true;
    /**
     * Pixel sizes read once from resources and the screen; the layout code combines them into tile
     * positions, as in the remoteVideoHeight calculation in initViews.
     */
    private int smallAreaMargin = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.small_area_marginbetween);
    private int marginRight = AppUtil.dp2px(10.0f);
    private int screenWidth = MyApplication.getScreenSize().width();
    private int screenHeight = MyApplication.getScreenSize().height();
    private int subMarginTop = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.live_av_sub_margin_top);
    private int subMarginBottom = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.live_av_sub_margin_bottom);
    private int audioHeight = MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.small_audio_height);
    /**
     * Device models, filled in onCreateView, that get a fixed 480 by 640 capture size in place of
     * the configured one.
     */
    private List<String> lowResModels = new ArrayList<>();
    /**
     * Host only: linked video users in merge-slot order. addToMergeStream appends,
     * removeRemoteUser removes a user and re-slots the rest, and publishLinkStatus reports each
     * one as a video link.
     */
    private List<String> linkedUserIds = new ArrayList<>();
    /**
     * Count of RECONNECTING states since the last toast; it is reset to zero when the toast fires.
     */
    private int reconnectCount = 0;
    /**
     * Frames seen by onRenderingFrame since start or since the last camera switch; the first one
     * skips beauty processing.
     */
    int frameCount = 0;
    private QNBeautySetting beautySetting;
    private AnimationDrawable audioAnim1, audioAnim2, audioAnim3, localAnim;
    private int videoWidth, videoHeight;
    /**
     * Custom beauty pipeline objects, created only when SDK beauty is off. glContextHolder and
     * frameRenderer are built lazily on renderThread and are used only from tasks posted there.
     */
    BeautyProcessor beautyProcessor;
    GlContextHolder glContextHolder;
    FrameRenderer frameRenderer;
    /**
     * Texture id that the render thread writes and that onRenderingFrame reads after its latch
     * opens.
     */
    int processedTextureId;
    private HandlerThread renderThread;
    Handler renderHandler;
    /**
     * Player-space geometry of the merged stream's side tiles, recomputed by computeMergeLayout at
     * the start of each layoutLinkUsers pass.
     */
    private int mergeTop, mergeLeft, mergeItemHeight, mergeItemWidth, mergeGap;
    /**
     * Last link list as split by layoutLinkUsers; getUserIdAt uses a tapped tile's index to look
     * up its user here.
     */
    private List<LinkStatusBody.LinkStatusItem> videoLinkItems, audioLinkItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QNRTCEnv.setLogLevel(QNLogLevel.INFO);
        // Clears the shared link and beauty flags so state from an earlier room does not carry
        // into this one; initViews reads useQiniuBeauty right after this.
        LiveRoomState.isPublishing = false;
        LiveRoomState.isRecording = false;
        LiveRoomState.useQiniuBeauty = false;
        // Defaults and server overrides are loaded first, so the model check below can then
        // replace the capture size.
        loadVideoSettings();
        lowResModels.add("EML-AL00");
        lowResModels.add("MHA-AL00");
        if (lowResModels.contains(Build.MODEL)) {
            videoWidth = 480;
            videoHeight = 640;
        }
        if (Build.MODEL.equals("Redmi 5 Plus")) needsNetworkTip = true;
        context = getActivity();
        mainHandler = getHandler();
        userId = MySelfInfo.getInstance().getId();
        isLiveHost = LiveRoomState.isHost;
        // LiveRoomState.liveParam must be set before this fragment is created, because its fields
        // are read directly here even though loadVideoSettings tolerates null.
        roomToken = LiveRoomState.liveParam.roomToken;
        livePublishUrl = LiveRoomState.liveParam.livePublishUrl;
        View view = inflater.inflate(R.layout.fragment_qnrtc_render, container, false);
        initViews(view);
        return view;
    }

    /**
     * Binds every view, fills the surface pools and starts the setup for the current role. It runs
     * inside onCreateView, so the host's RTC manager already exists when the first onResume joins
     * the room.
     */
    private void initViews(View view) {
        rootLayout = view.findViewById(R.id.fl_rootview);
        localLayout = view.findViewById(R.id.rl_local_host);
        localSurface = view.findViewById(R.id.qn_local_view);
        localNameView = view.findViewById(R.id.iv_local_video_name);
        localAudioLayout = view.findViewById(R.id.rl_local_audio);
        localIconView = view.findViewById(R.id.iv_user_icon);
        localAudioNameView = view.findViewById(R.id.tv_user_name);
        localSpeechView = view.findViewById(R.id.iv_audio_speech);
        rtmpView = view.findViewById(R.id.textv_rtmp);
        liveCoverView = view.findViewById(R.id.iv_live_cover);

        remoteLayout1 = view.findViewById(R.id.rl_remote_video1);
        remoteSurface1 = view.findViewById(R.id.qn_remote_video1);
        closeView1 = view.findViewById(R.id.iv_video1_close);
        nameView1 = view.findViewById(R.id.iv_video1_name);

        remoteLayout2 = view.findViewById(R.id.rl_remote_video2);
        remoteSurface2 = view.findViewById(R.id.qn_remote_video2);
        closeView2 = view.findViewById(R.id.iv_video2_close);
        nameView2 = view.findViewById(R.id.iv_video2_name);

        remoteLayout3 = view.findViewById(R.id.rl_remote_video3);
        remoteSurface3 = view.findViewById(R.id.qn_remote_video3);
        closeView3 = view.findViewById(R.id.iv_video3_close);
        nameView3 = view.findViewById(R.id.iv_video3_name);

        audioLayout1 = view.findViewById(R.id.rl_remote_audio1);
        audioSurface1 = view.findViewById(R.id.qn_remote_audio1);
        audioIconView1 = view.findViewById(R.id.iv_user_icon1);
        audioNameView1 = view.findViewById(R.id.tv_user_name1);
        audioSpeechView1 = view.findViewById(R.id.iv_audio1_speech);
        audioCloseView1 = view.findViewById(R.id.iv_audio1_close);

        audioLayout2 = view.findViewById(R.id.rl_remote_audio2);
        audioSurface2 = view.findViewById(R.id.qn_remote_audio2);
        audioIconView2 = view.findViewById(R.id.iv_user_icon2);
        audioNameView2 = view.findViewById(R.id.tv_user_name2);
        audioSpeechView2 = view.findViewById(R.id.iv_audio2_speech);
        audioCloseView2 = view.findViewById(R.id.iv_audio2_close);

        audioLayout3 = view.findViewById(R.id.rl_remote_audio3);
        audioSurface3 = view.findViewById(R.id.qn_remote_audio3);
        audioIconView3 = view.findViewById(R.id.iv_user_icon3);
        audioNameView3 = view.findViewById(R.id.tv_user_name3);
        audioSpeechView3 = view.findViewById(R.id.iv_audio3_speech);
        audioCloseView3 = view.findViewById(R.id.iv_audio3_close);

        // Only the host can end a link, so the close icons get listeners only here and are hidden
        // for viewers further down.
        if (isLiveHost) {
            closeView1.setOnClickListener(this);
            closeView2.setOnClickListener(this);
            closeView3.setOnClickListener(this);
            audioCloseView1.setOnClickListener(this);
            audioCloseView2.setOnClickListener(this);
            audioCloseView3.setOnClickListener(this);
        }
        localLayout.setOnClickListener(this);
        localNameView.setOnClickListener(this);
        localAudioLayout.setOnClickListener(this);
        remoteLayout1.setOnClickListener(this);
        nameView1.setOnClickListener(this);
        remoteLayout2.setOnClickListener(this);
        nameView2.setOnClickListener(this);
        remoteLayout3.setOnClickListener(this);
        nameView3.setOnClickListener(this);
        audioLayout1.setOnClickListener(this);
        audioLayout2.setOnClickListener(this);
        audioLayout3.setOnClickListener(this);

        // Three small tiles plus two gaps fill the height left between the top and bottom margins,
        // and the width is three quarters of the height. With a 1920 px screen, margins of 200 and
        // 200 and a 20 px gap: (1920 - 400 - 40) / 3 = 493 high, and 493 * 0.75 = 369.75,
        // truncated to 369 wide.
        remoteVideoHeight = (int) ((MyApplication.getScreenSize().height() - subMarginTop - subMarginBottom - 2 * smallAreaMargin) / 3.0);
        remoteVideoWidth = (int) (remoteVideoHeight * 3.0f / 4.0f);
        remoteSurfaceMap = new ConcurrentHashMap<>();
        activeVideoSurfaces = Collections.synchronizedList(new LinkedList<RTCSurfaceView>());
        freeVideoSurfaces = Collections.synchronizedList(new LinkedList<RTCSurfaceView>());
        // All three video and three audio surfaces start out free; resetViews puts the pools back
        // into this same state.
        freeVideoSurfaces.add(remoteSurface1);
        freeVideoSurfaces.add(remoteSurface2);
        freeVideoSurfaces.add(remoteSurface3);
        activeAudioSurfaces = Collections.synchronizedList(new LinkedList<RTCSurfaceView>());
        freeAudioSurfaces = Collections.synchronizedList(new LinkedList<RTCSurfaceView>());
        freeAudioSurfaces.add(audioSurface1);
        freeAudioSurfaces.add(audioSurface2);
        freeAudioSurfaces.add(audioSurface3);

        if (isLiveHost) {
            localSurface.setVisibility(View.VISIBLE);
            rtmpView.setVisibility(View.GONE);
            // Custom beauty path: a dedicated HandlerThread owns the GL work of the beauty
            // processor, and onRenderingFrame blocks the SDK's render call until that thread has
            // finished each frame.
            if (!LiveRoomState.useQiniuBeauty) {
                BeautyProcessor.init(context);
                renderThread = new HandlerThread(CLASS_TAG);
                renderThread.start();
                renderHandler = new Handler(renderThread.getLooper());
                beautyProcessor = new BeautyProcessor.Builder(context)
                        .inputType(0)
                        .ownContext(false)
                        .readBack(false)
                        .beautyOn(true)
                        .effect(EffectEnum.EffectNone.effect())
                        .build();
            }
            initRtcManager();
            // Runs after beautyProcessor has been built, so the level applied through
            // onLevelSelected reaches it.
            requestLiveBeauty();
        } else {
            localSurface.setVisibility(View.GONE);
            rtmpView.setVisibility(View.VISIBLE);
            liveCoverView.setVisibility(View.VISIBLE);
            closeView1.setVisibility(View.GONE);
            closeView2.setVisibility(View.GONE);
            closeView3.setVisibility(View.GONE);
            audioCloseView1.setVisibility(View.GONE);
            audioCloseView2.setVisibility(View.GONE);
            audioCloseView3.setVisibility(View.GONE);
        }
        localNameView.setText(MySelfInfo.getInstance().getNickName());
        localAudioNameView.setText(MySelfInfo.getInstance().getNickName());
        ImageLoader.loadImageTransformed(context, MySelfInfo.getInstance().getAvatar(), R.mipmap.mine_unlogin, localIconView);
        // The speech icons' drawables must be AnimationDrawable, or these casts throw;
        // setSpeechAnimation starts and stops them.
        audioAnim1 = (AnimationDrawable) audioSpeechView1.getDrawable();
        audioAnim2 = (AnimationDrawable) audioSpeechView2.getDrawable();
        audioAnim3 = (AnimationDrawable) audioSpeechView3.getDrawable();
        localAnim = (AnimationDrawable) localSpeechView.getDrawable();
    }

    /**
     * Applies the cached beauty level at once. Once the server list arrives and has been passed to
     * resetLiveBeautys, it applies LiveBeautyBean.curLiveBeauty again. A failed request leaves the
     * cached level in place.
     */
    private void requestLiveBeauty() {
        RetrofitManager.getInstance().getApi().getLiveBeauty().enqueue(new Callback<BaseResponse<LiveBeautyBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveBeautyBean>> call, Response<BaseResponse<LiveBeautyBean>> response){
                if (response != null && response.body() != null && response.body().data != null) {
                    LiveBeautyBean result = response.body().data;
                    LiveBeautyBean.resetLiveBeautys(result.list, result.live_beauty);
                    onLevelSelected(LiveBeautyBean.curLiveBeauty);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveBeautyBean>> call, Throwable t) {
            }
        });
        onLevelSelected(LiveBeautyBean.curLiveBeauty);
    }

    /**
     * Tapping a tile body swaps that tile with the full-screen view (host only), tapping a name
     * label or an audio tile opens the user dialog, and tapping a close icon ends that user's
     * link.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_local_host:
                handleViewClickVisibility(localLayout, true);
                break;
            case R.id.iv_local_video_name:
                showRemoteControlDialog(userId);
                break;
            case R.id.rl_local_audio:
                showRemoteControlDialog(userId);
                break;
            case R.id.rl_remote_video1:
                handleViewClickVisibility(remoteLayout1, false);
                break;
            case R.id.iv_video1_name:
                // The host and linked users have real RTC tiles, so the user is found in
                // remoteSurfaceMap through the tile's close icon. A plain viewer's tiles are
                // overlays placed by layoutLinkUsers, so the user is taken from the link list by
                // tile index.
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    showRemoteControlDialog(findUserIdForView(closeView1));
                } else {
                    showRemoteControlDialog(getUserIdAt(0, true));
                }
                break;
            case R.id.rl_remote_video2:
                handleViewClickVisibility(remoteLayout2, false);
                break;
            case R.id.iv_video2_name:
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    showRemoteControlDialog(findUserIdForView(closeView2));
                } else {
                    showRemoteControlDialog(getUserIdAt(1, true));
                }
                break;
            case R.id.rl_remote_video3:
                handleViewClickVisibility(remoteLayout3, false);
                break;
            case R.id.iv_video3_name:
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    showRemoteControlDialog(findUserIdForView(closeView3));
                } else {
                    showRemoteControlDialog(getUserIdAt(2, true));
                }
                break;
            case R.id.rl_remote_audio1:
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    showRemoteControlDialog(findUserIdForView(audioCloseView1));
                } else {
                    showRemoteControlDialog(getUserIdAt(0, false));
                }
                break;
            case R.id.rl_remote_audio2:
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    showRemoteControlDialog(findUserIdForView(audioCloseView2));
                } else {
                    showRemoteControlDialog(getUserIdAt(1, false));
                }
                break;
            case R.id.rl_remote_audio3:
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    showRemoteControlDialog(findUserIdForView(audioCloseView3));
                } else {
                    showRemoteControlDialog(getUserIdAt(2, false));
                }
                break;
            case R.id.iv_video1_close:
                sendLinkControlSignal(closeView1, true);
                break;
            case R.id.iv_video2_close:
                sendLinkControlSignal(closeView2, true);
                break;
            case R.id.iv_video3_close:
                sendLinkControlSignal(closeView3, true);
                break;
            case R.id.iv_audio1_close:
                sendLinkControlSignal(audioCloseView1, false);
                break;
            case R.id.iv_audio2_close:
                sendLinkControlSignal(audioCloseView2, false);
                break;
            case R.id.iv_audio3_close:
                sendLinkControlSignal(audioCloseView3, false);
                break;
            default:
                break;
        }
    }

    /**
     * Viewers keep a fixed arrangement, so only the host can swap tiles.
     */
    private void handleViewClickVisibility(View view, boolean isLocalLayout) {
        if (isLiveHost) {
            swapWithMainView(view, isLocalLayout);
        }
    }

    /**
     * Acts only on a tile that is currently small, recognised by its width being remoteVideoWidth.
     * Tapping the small local tile hands full screen back to it. Tapping a small remote tile first
     * restores the local view if another remote holds full screen, then swaps local with the
     * tapped tile.
     */
    private void swapWithMainView(View view, boolean isLocalLayout) {
        FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) (((RelativeLayout) view).getLayoutParams());
        if (localParams.width != remoteVideoWidth) return;
        if (isLocalLayout) {
            promoteFirstRemoteToMain();
        } else {
            FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) (localLayout.getLayoutParams());
            if (closeParams.width == remoteVideoWidth) {
                promoteFirstRemoteToMain();
            }
            swapLocalWithView(view);
        }
    }

    /**
     * Exchanges the full-screen remote tile with the local tile, so local becomes full screen
     * again. The full-screen tile is taken to be child 0 of rootLayout, so nothing happens when
     * child 0 is not one of the three remote video layouts.
     */
    private void promoteFirstRemoteToMain() {
        RelativeLayout bigLayout;
        RTCSurfaceView bigSurface = null;
        int bigIndex = 0;
        View bigCloseView = null;
        // Child 0 is drawn first, so the full-screen tile is kept at index 0 and the smaller tiles
        // are drawn above it.
        bigLayout = (RelativeLayout) (rootLayout.getChildAt(0));
        if (bigLayout == remoteLayout1) {
            bigSurface = remoteSurface1;
            bigCloseView = closeView1;
        } else if (bigLayout == remoteLayout2) {
            bigSurface = remoteSurface2;
            bigCloseView = closeView2;
        } else if (bigLayout == remoteLayout3) {
            bigSurface = remoteSurface3;
            bigCloseView = closeView3;
        }
        TextView nameView = getNameViewForSurface(bigSurface);
        if (bigSurface != null) {
            // The remote tile takes over the local tile's old child index and top margin, so it
            // lands in the small slot that local held.
            bigIndex = rootLayout.indexOfChild(localLayout);
            rootLayout.removeView(bigLayout);
            rootLayout.removeView(localLayout);
            rootLayout.addView(localLayout, 0);
            rootLayout.addView(bigLayout, bigIndex);

            FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) (localLayout.getLayoutParams());
            int newTopMargin = localParams.topMargin;
            localParams.topMargin = 0;
            localParams.width = screenWidth;
            localParams.height = screenHeight;
            localParams.leftMargin = 0;
            localLayout.setLayoutParams(localParams);
            FrameLayout.LayoutParams bigParams = (FrameLayout.LayoutParams) (bigLayout.getLayoutParams());
            bigParams.topMargin = newTopMargin;
            bigParams.width = remoteVideoWidth;
            bigParams.height = remoteVideoHeight;
            bigParams.leftMargin = screenWidth - remoteVideoWidth - marginRight;
            bigLayout.setLayoutParams(bigParams);
            localNameView.setVisibility(View.GONE);
            bigCloseView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            // A small tile's surface is marked as a media overlay so it is composited above the
            // full-screen SurfaceView; the two flags are swapped to match the new sizes.
            localSurface.setZOrderMediaOverlay(false);
            bigSurface.setZOrderMediaOverlay(true);
        }
    }

    /**
     * Exchanges the child positions, sizes and overlay flags of localLayout and a remote video
     * layout, making the remote full screen and putting local in its small slot.
     */
    private void swapLocalWithView(View view) {
        int localIndex = rootLayout.indexOfChild(localLayout);
        int index = rootLayout.indexOfChild(view);
        rootLayout.removeView(localLayout);
        rootLayout.removeView(view);
        // The lower index is inserted first so that the second insertion lands where intended.
        // Example: with local at 0 and the view at 3, both are removed, the view is inserted at 0
        // and local at 3.
        if (index > localIndex) {
            rootLayout.addView(view, localIndex);
            rootLayout.addView(localLayout, index);
        } else {
            rootLayout.addView(localLayout, index);
            rootLayout.addView(view, localIndex);
        }
        RTCSurfaceView surface = null;
        View closeView = null;
        if (view == remoteLayout1) {
            surface = remoteSurface1;
            closeView = closeView1;
        } else if (view == remoteLayout2) {
            surface = remoteSurface2;
            closeView = closeView2;
        } else if (view == remoteLayout3) {
            surface = remoteSurface3;
            closeView = closeView3;
        }
        TextView nameView = getNameViewForSurface(surface);
        if (surface != null) {
            FrameLayout.LayoutParams bigParams = (FrameLayout.LayoutParams) (view.getLayoutParams());
            FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) (localLayout.getLayoutParams());
            localParams.topMargin = bigParams.topMargin;
            localParams.width = remoteVideoWidth;
            localParams.height = remoteVideoHeight;
            localParams.leftMargin = screenWidth - remoteVideoWidth - marginRight;
            localLayout.setLayoutParams(localParams);
            bigParams.topMargin = 0;
            bigParams.width = screenWidth;
            bigParams.height = screenHeight;
            bigParams.leftMargin = 0;
            view.setLayoutParams(bigParams);

            localSurface.setZOrderMediaOverlay(true);
            surface.setZOrderMediaOverlay(false);
            localNameView.setVisibility(View.VISIBLE);
            closeView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
        }
    }

    /**
     * Host only: removes the user from the local tiles at once, then tells that user through the
     * chat controller to end the link. A video tile and an audio tile use different action codes.
     */
    private void sendLinkControlSignal(ImageView view, boolean isVideo) {
        if (!isLiveHost) return;
        String signalUserId = findUserIdForView(view);
        if (signalUserId != null) {
            removeRemoteUser(signalUserId);
            QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
            if (isVideo) {
                activity.getChatController().sendAction(12076, signalUserId, null);
            } else {
                activity.getChatController().sendAction(12077, signalUserId, null);
            }
        }
    }

    /**
     * Switches a viewer between watching and linking, according to the LiveRoomState flags that
     * startVideoLink, startAudioLink and the stop methods set just before calling it. Linking
     * stops the RTMP player and creates and joins a link RTC session; unlinking tears that session
     * down and restarts playback.
     */
    private void toggleRoomState() {
        if (LiveRoomState.isPublishing) {
            localLayout.setVisibility(View.VISIBLE);
            localSurface.setVisibility(View.VISIBLE);
            rtmpView.setVisibility(View.GONE);
            pauseRtmpPlayer();
            // An existing manager means the link session is already running, so a repeated start
            // does not join twice; likewise the stop branch returns when there is no session.
            if (rtcManager != null) return;
            initLinkRtcManager();
            rtcManager.joinRoom(roomToken);
        } else {
            if (rtcManager == null) return;
            liveCoverView.setVisibility(View.VISIBLE);
            resetViews();
            // Local goes back to child 0 and remoteLayout1 to index 3, undoing the order that
            // layoutRemoteViews set.
            arrangeLocalAndRemote(true);
            rtcManager.leaveRoom();
            rtcManager.destroy();
            rtcManager = null;
            localLayout.setVisibility(View.GONE);
            localSurface.setVisibility(View.GONE);
            rtmpView.setVisibility(View.VISIBLE);
            // Playback is posted to mainHandler, so it starts only after this method has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playRtmpVideo();
                }
            });
        }
    }

    /**
     * The first resume does the initial start: the host joins the RTC room created in initViews,
     * and a viewer starts playback and lays out the link overlay. Later resumes only restart the
     * player for a viewer who is not linked, after onStop paused it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("QNRTCRenderFragment", "     qnLive");
        if (firstResume) {
            firstResume = false;
            if (isLiveHost) rtcManager.joinRoom(roomToken);
            else {
                // Posting twice puts the work behind whatever is already queued on the main
                // thread, giving layout a chance to run first; computeMergeLayout inside
                // layoutLinkUsers divides by the player view's measured height.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                playRtmpVideo();
                                layoutLinkUsers(LiveRoomState.linkStatus);
                            }
                        });
                    }
                });
            }
        } else {
            if (!LiveRoomState.isHost && !LiveRoomState.isPublishing) {
                rtmpView.resetSurface();
                rtmpView.start();
            }
        }
    }

    /* -------------   以下是qnRtc回调函数                       ------------- */

    @Override
    public void onJoinedRoom() {
        // Publishing is started from the join callback, and only for the host or a viewer who is
        // in a link.
        if (isLiveHost || LiveRoomState.isPublishing) rtcManager.publish();
    }

    @Override
    public void onLocalPublished() {
        if (isLiveHost) {
            // The host fills the whole 368 by 640 merge frame, the frame that computeMergeLayout
            // maps onto the viewers' player; addToMergeStream then places link users over it.
            // Subscribing to the current publishers also picks up users who published before this
            // point.
            rtcManager.setMergeStreamLayout(userId, 0, 0, 0, 368, 640);
            subscribePublishingUsers();
        }
        // A linked viewer rebuilds its tile state and shows either its name label (video link) or
        // its audio tile, then subscribes to everyone already publishing.
        if (LiveRoomState.isPublishing) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocalPublishedUi();
                }
            });
            subscribePublishingUsers();
        }
    }

    /**
     * Clears the pools first, so no tiles left from an earlier session stay mapped.
     */
    private void updateLocalPublishedUi() {
        resetViews();
        if (LiveRoomState.isRecording) {
            localNameView.setVisibility(View.VISIBLE);
            localAudioLayout.setVisibility(View.GONE);
        } else {
            localNameView.setVisibility(View.GONE);
            localAudioLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRemotePublished(final String fromUserId, boolean isVideo, final boolean isMai) {
        if (isLiveHost || LiveRoomState.isPublishing) {
            rtcManager.subscribe(fromUserId);
            if (isLiveHost) {
                final QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
                if (businessFragment != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            businessFragment.updateMaiState(isMai, fromUserId);
                        }
                    });
                }
            }
        }
    }

    @Override
    public QNRemoteSurfaceView onRemoteStreamAdded(final String fromUserId, boolean isConnected, final boolean isVideo, boolean isMai, boolean hasVideo) {
        QNRemoteSurfaceView qnRemoteSurfaceView = null;
        if (remoteSurfaceMap.containsKey(fromUserId)) {
            if (isVideo) {
                final RTCSurfaceView surface = remoteSurfaceMap.get(fromUserId);
                if (!activeVideoSurfaces.contains(surface)) {
                    activeVideoSurfaces.add(surface);
                    freeVideoSurfaces.remove(surface);
                } else {
                    freeVideoSurfaces.remove(surface);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSurfaceVisible(surface, true);
                        if (isLiveHost) {
                            addToMergeStream(fromUserId);
                        }
                    }
                });
                // The tag carries the user id that the layout methods pass to bindUserInfo;
                // removeRemoteUser clears it.
                surface.setTag(fromUserId);
                qnRemoteSurfaceView = (QNRemoteSurfaceView) surface;
            } else {
                final RTCSurfaceView surface = remoteSurfaceMap.get(fromUserId);
                if (!activeAudioSurfaces.contains(surface)) {
                    activeAudioSurfaces.add(surface);
                    freeAudioSurfaces.remove(surface);
                } else {
                    freeAudioSurfaces.remove(surface);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSurfaceVisible(surface, true);
                    }
                });
                surface.setTag(fromUserId);
                qnRemoteSurfaceView = (QNRemoteSurfaceView) surface;
            }
        } else {
            if (isVideo) {
                RTCSurfaceView surface = null;
                // When all three video surfaces are taken, a fourth video user gets null and is
                // not shown.
                if (isLiveHost) {
                    if (freeVideoSurfaces.size() <= 0) return null;
                    surface = freeVideoSurfaces.remove(0);
                } else {
                    // Keeping the host in remoteSurface1 lets layoutRemoteViews move that surface
                    // to the front of the list and make it full screen.
                    if (LiveRoomState.hostId.equals(fromUserId)) surface = remoteSurface1;
                    else if (!remoteSurfaceMap.containsValue(remoteSurface2)) surface = remoteSurface2;
                    else {
                        if (remoteSurfaceMap.containsValue(remoteSurface3)) return null;
                        else surface = remoteSurface3;
                    }
                }
                remoteSurfaceMap.put(fromUserId, surface);
                activeVideoSurfaces.add(surface);
                final RTCSurfaceView finalSurface = surface;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSurfaceVisible(finalSurface, true);
                        if (isLiveHost) {
                            addToMergeStream(fromUserId);
                            layoutVideoViews();
                        } else {
                            layoutRemoteViews();
                        }
                    }
                });
                surface.setTag(fromUserId);
                qnRemoteSurfaceView = (QNRemoteSurfaceView) finalSurface;
            } else {
                // Audio users take surfaces from the audio pool in the same way for both roles; a
                // fourth one gets null.
                if (freeAudioSurfaces.size() <= 0) return null;
                RTCSurfaceView surface = freeAudioSurfaces.remove(0);
                remoteSurfaceMap.put(fromUserId, surface);
                activeAudioSurfaces.add(surface);
                final RTCSurfaceView finalSurface = surface;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSurfaceVisible(finalSurface, true);
                        if (isLiveHost) layoutVideoViews();
                        else layoutRemoteViews();
                    }
                });
                surface.setTag(fromUserId);
                qnRemoteSurfaceView = (QNRemoteSurfaceView) finalSurface;
            }
        }
        return qnRemoteSurfaceView;
    }

    @Override
    public void onRemoteUserLeaved(String fromUserId) {
        handleRemoteUserGone(fromUserId);
    }

    @Override
    public void onRemoteUnpublished(String fromUserId) {
        handleRemoteUserGone(fromUserId);
    }

    @Override
    public void onStateChanged(QNRoomState qnRoomState) {
        switch (qnRoomState) {
            case RECONNECTING:
                if (!needsNetworkTip) break;
                ++reconnectCount;
                // The counter passes 7 on every eighth RECONNECTING state (the 8th, the 16th and
                // so on); that shows one toast and starts the count again. The message text
                // differs between host and linked viewer.
                if (reconnectCount > 7) {
                    reconnectCount = 0;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(context, "网络太差！ 请" + (isLiveHost ? "退出直播" : "退出连麦"));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSubscribed(String s) {

    }

    @Override
    public void onRemoteUserJoined(String s) {

    }

    @Override
    public void onUserKickedOut(String s) {

    }

    @Override
    public void onError(int errorCode, String description) {
        switch (errorCode) {
            case 10006:
                break;
            case 20102:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, "信令服务器连接超时");
                    }
                });
                break;
            case 20105:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, "当前网络不稳定请重试");
                    }
                });
                break;
            case 20300:
                break;
            default:
                showErrorOnce("errorCode: " + errorCode + "\ndescription: \n" + description);
        }
    }

    @Override
    public void onStatisticsUpdated(QNStatisticsReport qnStatisticsReport) {

    }

    @Override
    public void onAudioRouteChanged(QNAudioDevice qnAudioDevice) {

    }

    @Override
    public void onCreateMergeJobSuccess(String s) {

    }

    @Override
    public void onRemoteMute(String s, boolean b, boolean b1) {

    }

    @Override
    public void onRemoteStreamRemoved(String s) {

    }

    /* -------------  以上是qnRtc回调函数                       ------------- */

    private void handleRemoteUserGone(String fromUserId) {
        // Both steps post to mainHandler in this order, so refreshRemoteVideo still finds the
        // user's map entry before removeRemoteUser drops it.
        refreshRemoteVideo(fromUserId);
        removeRemoteUser(fromUserId);
    }

    /**
     * Host layout: hides every remote tile, shows active video tiles stacked down the right edge
     * with active audio tiles below them, then publishes the new link status. Each tile's slot
     * follows its surface's index in the active list.
     */
    private void layoutVideoViews() {
        int videoSize = activeVideoSurfaces.size();
        int audioSize = activeAudioSurfaces.size();
        hideRemoteViews();
        if (videoSize > 0) {
            for (int i = 0; i < videoSize; i++) {
                RTCSurfaceView surface = activeVideoSurfaces.get(i);
                RelativeLayout videoLayout = getLayoutForSurface(surface);
                if (videoLayout != null) {
                    surface.setVisibility(View.VISIBLE);
                    videoLayout.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoLayout.getLayoutParams();
                    // A tile the host has swapped to full screen keeps its size and position, and
                    // its name is not rebound; it still counts toward the index, so later tiles
                    // keep their slots.
                    if (params.width == screenWidth) {
                        continue;
                    }
                    params.width = remoteVideoWidth;
                    params.height = remoteVideoHeight;
                    params.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                    TextView nameView = getNameViewForSurface(surface);
                    bindUserInfo(nameView, null, (String) surface.getTag(), true);
                    // Slot i starts at subMarginTop + i * (remoteVideoHeight + smallAreaMargin);
                    // with 200, 493 and 20 this gives 200, 713 and 1226.
                    if (i == 0) {
                        params.topMargin = subMarginTop;
                    } else if (i == 1) {
                        params.topMargin = subMarginTop + remoteVideoHeight + smallAreaMargin;
                    } else if (i == 2) {
                        params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * 2;
                    }
                    videoLayout.setLayoutParams(params);
                }
            }
        }
        if (audioSize > 0) {
            for (int i = 0; i < audioSize; i++) {
                RTCSurfaceView surface = activeAudioSurfaces.get(i);
                RelativeLayout audioLayout = getLayoutForSurface(surface);
                if (audioLayout != null) {
                    surface.setVisibility(View.GONE);
                    audioLayout.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
                    params.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                    params.width = remoteVideoWidth;
                    params.height = audioHeight;
                    TextView nameView = getNameViewForSurface(surface);
                    ImageView iconView = getIconViewForSurface(surface);
                    bindUserInfo(nameView, iconView, (String) surface.getTag(), false);
                    setSpeechAnimation(surface, false);
                    if (i == 0) {
                        // Audio tiles start just below the video slots in use. With two video
                        // tiles and the numbers above, the first sits at 200 + 2 * 513 = 1226, and
                        // each next one sits audioHeight + smallAreaMargin lower.
                        params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * videoSize;
                    } else if (i == 1) {
                        params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * videoSize + audioHeight + smallAreaMargin;
                    } else if (i == 2) {
                        params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * videoSize + (audioHeight + smallAreaMargin) * 2;
                    }
                    audioLayout.setLayoutParams(params);
                }
            }
        }
        publishLinkStatus();
    }

    /**
     * Fills a tile's name and optional icon for a user id. The data comes from the chat
     * controller's user cache when the user is there, and otherwise from a TIM profile request
     * whose result arrives later. Either view may be null and is then skipped; nothing happens
     * when the activity or controller is gone.
     */
    private void bindUserInfo(final TextView nameView, final ImageView iconView, final String userId, boolean isVideo) {
        QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
        if (activity == null) return;
        final ChatRoomController controller = activity.getChatController();
        if (controller == null) return;
        if (controller.users != null && controller.users.get(userId) != null) {
            User user = controller.users.get(userId);
            if (iconView != null) ImageLoader.loadImageAuto(getContext(), user.getIcon(), R.mipmap.mine_unlogin, iconView);
            if (nameView != null) nameView.setText(user.getName());
        } else {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            TIMFriendshipManager.getInstance().getUsersProfile(userIds, new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    bindProfiles((List<TIMUserProfile>) o);
                }

                @Override
                public void onError(int i, String s) {
                }

                // Only the first returned profile is used; the request asks for a single id.
                public void bindProfiles(List<TIMUserProfile> timUserProfiles) {
                    TIMUserProfile profile = timUserProfiles.get(0);
                    if (iconView != null) ImageLoader.loadImageAuto(getContext(), profile.getFaceUrl(), R.mipmap.mine_unlogin, iconView);
                    User user = UserFactory.createUser(profile.getIdentifier(), profile.getNickName(), profile.getFaceUrl(), (int) profile.getGender().getValue(), (int) profile.getBirthday());
                    if (nameView != null) nameView.setText(user.getName());
                }
            });
        }
    }

    /**
     * Linked viewer layout: the host's stream in remoteSurface1 goes full screen, and everyone
     * else, including this user's own tile, is stacked on the right. A video link puts the local
     * camera in the first small slot; an audio link shows the local user as an audio tile below
     * the small video tiles.
     */
    private void layoutRemoteViews() {
        int videoSize = activeVideoSurfaces.size();
        int audioSize = activeAudioSurfaces.size();
        List<String> publishUsers = rtcManager.getPublishingUserList();
        // Layout waits until every user in the SDK's publishing list has a surface. Example: if
        // the list holds two users but only the host's surface has been added, 2 != 1 and this
        // returns; a later onRemoteStreamAdded call does the layout.
        boolean canAdjustSurfaces = (publishUsers.size() == videoSize + audioSize);
        if (!canAdjustSurfaces) return;
        hideRemoteViews();
        arrangeLocalAndRemote(false);
        // Moving remoteSurface1 to the head of the active list makes index 0, the full-screen
        // slot, belong to the host's tile.
        if (activeVideoSurfaces.contains(remoteSurface1)) {
            activeVideoSurfaces.remove(remoteSurface1);
            activeVideoSurfaces.add(0, remoteSurface1);
        }
        if (LiveRoomState.isRecording) {
            if (videoSize > 0) {
                for (int i = 0; i < videoSize; i++) {
                    RTCSurfaceView surface = activeVideoSurfaces.get(i);
                    RelativeLayout videoLayout = getLayoutForSurface(surface);
                    if (videoLayout != null) {
                        surface.setVisibility(View.VISIBLE);
                        videoLayout.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoLayout.getLayoutParams();
                        params.width = remoteVideoWidth;
                        params.height = remoteVideoHeight;
                        params.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                        TextView nameView = getNameViewForSurface(surface);
                        bindUserInfo(nameView, null, (String) surface.getTag(), true);
                        if (i == 0) {
                            if (nameView != null) nameView.setVisibility(View.GONE);
                            params.topMargin = 0;
                            params.width = screenWidth;
                            params.height = screenHeight;
                            params.leftMargin = 0;

                            // The local camera takes the first small slot at subMarginTop, so the
                            // remote tiles at index 1 and 2 fill the second and third slots
                            // without overlap.
                            FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) (localLayout.getLayoutParams());
                            localParams.topMargin = subMarginTop;
                            localParams.width = remoteVideoWidth;
                            localParams.height = remoteVideoHeight;
                            localParams.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                            localLayout.setLayoutParams(localParams);
                            localLayout.setVisibility(View.VISIBLE);
                            localNameView.setVisibility(View.VISIBLE);
                            localSurface.setVisibility(View.VISIBLE);
                        } else if (i == 1) {
                            params.topMargin = subMarginTop + remoteVideoHeight + smallAreaMargin;
                        } else if (i == 2) {
                            params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * 2;
                        }
                        videoLayout.setLayoutParams(params);
                    }
                }
            }
            if (audioSize > 0) {
                for (int i = 0; i < audioSize; i++) {
                    RTCSurfaceView surface = activeAudioSurfaces.get(i);
                    RelativeLayout audioLayout = getLayoutForSurface(surface);
                    if (audioLayout != null) {
                        surface.setVisibility(View.GONE);
                        audioLayout.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
                        params.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                        params.width = remoteVideoWidth;
                        params.height = audioHeight;
                        TextView nameView = getNameViewForSurface(surface);
                        ImageView iconView = getIconViewForSurface(surface);
                        bindUserInfo(nameView, iconView, (String) surface.getTag(), false);
                        setSpeechAnimation(surface, false);
                        if (i == 0) {
                            // videoSize includes the full-screen host, and the local tile took one
                            // small slot, so the count matches the slots in use: with the host and
                            // one other video user, audio starts in the third slot, at
                            // subMarginTop + 2 * (remoteVideoHeight + smallAreaMargin).
                            params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * videoSize;
                        } else if (i == 1) {
                            params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * videoSize + audioHeight + smallAreaMargin;
                        } else if (i == 2) {
                            params.topMargin = subMarginTop + (remoteVideoHeight + smallAreaMargin) * videoSize + (audioHeight + smallAreaMargin) * 2;
                        }
                        audioLayout.setLayoutParams(params);
                    }
                }
            }
        } else {
            // nextMargin follows the bottom of the last small video tile so the local audio tile
            // can go right under it; with no other video user it stays at subMarginTop.
            int nextMargin = subMarginTop;
            if (videoSize > 0) {
                for (int i = 0; i < videoSize; i++) {
                    RTCSurfaceView surface = activeVideoSurfaces.get(i);
                    RelativeLayout videoLayout = getLayoutForSurface(surface);
                    if (videoLayout != null) {
                        surface.setVisibility(View.VISIBLE);
                        videoLayout.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoLayout.getLayoutParams();
                        params.width = remoteVideoWidth;
                        params.height = remoteVideoHeight;
                        params.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                        TextView nameView = getNameViewForSurface(surface);
                        bindUserInfo(nameView, null, (String) surface.getTag(), true);
                        if (i == 0) {
                            if (nameView != null) nameView.setVisibility(View.GONE);
                            params.topMargin = 0;
                            params.width = screenWidth;
                            params.height = screenHeight;
                            params.leftMargin = 0;
                        } else if (i == 1) {
                            params.topMargin = subMarginTop;
                            nextMargin = params.topMargin + remoteVideoHeight;
                        } else if (i == 2) {
                            params.topMargin = subMarginTop + remoteVideoHeight + smallAreaMargin;
                            nextMargin = params.topMargin + remoteVideoHeight;
                        }
                        videoLayout.setLayoutParams(params);
                    }
                }
            }
            localLayout.setVisibility(View.VISIBLE);
            localAudioLayout.setVisibility(View.VISIBLE);
            localSurface.setVisibility(View.GONE);
            FrameLayout.LayoutParams localParams = (FrameLayout.LayoutParams) (localLayout.getLayoutParams());
            // Example with one other video user: that tile spans subMarginTop to subMarginTop +
            // remoteVideoHeight, so the local audio tile starts one smallAreaMargin below it.
            localParams.topMargin = nextMargin + smallAreaMargin;
            localParams.width = remoteVideoWidth;
            localParams.height = audioHeight;
            localParams.leftMargin = screenWidth - remoteVideoWidth - marginRight;
            localLayout.setLayoutParams(localParams);
            setSpeechAnimation(localSurface, false);
            if (audioSize > 0) {
                for (int i = 0; i < audioSize; i++) {
                    RTCSurfaceView surface = activeAudioSurfaces.get(i);
                    RelativeLayout audioLayout = getLayoutForSurface(surface);
                    if (audioLayout != null) {
                        surface.setVisibility(View.GONE);
                        audioLayout.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
                        params.leftMargin = screenWidth - remoteVideoWidth - marginRight;
                        params.width = remoteVideoWidth;
                        params.height = audioHeight;
                        TextView nameView = getNameViewForSurface(surface);
                        ImageView iconView = getIconViewForSurface(surface);
                        bindUserInfo(nameView, iconView, (String) surface.getTag(), false);
                        setSpeechAnimation(surface, false);
                        if (i == 0) {
                            // Remote audio tiles continue below the local audio tile in steps of
                            // audioHeight + smallAreaMargin, so index 0 sits one step below
                            // localParams.topMargin and index 2 sits three steps below.
                            params.topMargin = localParams.topMargin + smallAreaMargin + audioHeight;
                        } else if (i == 1) {
                            params.topMargin = localParams.topMargin + (smallAreaMargin + audioHeight) * 2;
                        } else if (i == 2) {
                            params.topMargin = localParams.topMargin + 3 * (smallAreaMargin + audioHeight);
                        }
                        audioLayout.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Reorders the local tile and remoteLayout1 in rootLayout and sets which of their surfaces is
     * overlaid. true puts local at the bottom with remoteSurface1 overlaid; false puts
     * remoteLayout1 at the bottom with the local surface overlaid, as layoutRemoteViews needs.
     */
    private void arrangeLocalAndRemote(boolean isRemoteSmall) {
        rootLayout.removeView(localLayout);
        rootLayout.removeView(remoteLayout1);
        if (isRemoteSmall) {
            rootLayout.addView(localLayout, 0);
            rootLayout.addView(remoteLayout1, 3);
            remoteSurface1.setZOrderMediaOverlay(true);
            localSurface.setZOrderMediaOverlay(false);
        } else {
            rootLayout.addView(remoteLayout1, 0);
            rootLayout.addView(localLayout, 3);
            remoteSurface1.setZOrderMediaOverlay(false);
            localSurface.setZOrderMediaOverlay(true);
        }
    }

    /**
     * Stops the user's speech animation. On the host, it also hands full screen back to the local
     * view when the leaving user's tile currently fills the screen.
     */
    private void refreshRemoteVideo(final String userId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (remoteSurfaceMap.containsKey(userId)) {
                    RTCSurfaceView surface = remoteSurfaceMap.get(userId);
                    RelativeLayout videoLayout = null;
                    if (surface == remoteSurface1) {
                        videoLayout = remoteLayout1;
                    } else if (surface == remoteSurface2) {
                        videoLayout = remoteLayout2;
                    } else if (surface == remoteSurface3) {
                        videoLayout = remoteLayout3;
                    }
                    setSpeechAnimation(surface, true);
                    if (videoLayout != null && videoLayout.getLayoutParams().width == screenWidth && isLiveHost) {
                        promoteFirstRemoteToMain();
                    }
                }
            }
        });
    }

    /**
     * Returns a user's surface to its pool, hides the tile and clears its tag, all on the main
     * thread. On the host it also re-slots the remaining linked video users in the merge frame,
     * republishes the link status and tells the business fragment that the user left.
     */
    private void removeRemoteUser(final String fromUserId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (remoteSurfaceMap.containsKey(fromUserId)) {
                    RTCSurfaceView surface = remoteSurfaceMap.remove(fromUserId);
                    setSurfaceVisible(surface, false);
                    surface.setTag(null);
                    boolean isVideoClosed;
                    if (activeVideoSurfaces.contains(surface)) {
                        activeVideoSurfaces.remove(surface);
                        freeVideoSurfaces.add(surface);
                        isVideoClosed = true;
                    } else {
                        if (activeAudioSurfaces.contains(surface)) {
                            activeAudioSurfaces.remove(surface);
                            freeAudioSurfaces.add(surface);
                        }
                        isVideoClosed = false;
                    }
                    if (isLiveHost) {
                        linkedUserIds.remove(fromUserId);
                        for (int i = 0; i < linkedUserIds.size(); ++i) {
                            String userId = linkedUserIds.get(i);
                            if (i == 0) {
                                // Slots are reassigned from the top so the removed user's gap
                                // closes: if the first of three leaves, the former second moves to
                                // y 80 and the third to y 250.
                                rtcManager.setMergeStreamLayout(userId, 235, 80, 1, 120, 160);
                            } else if (i == 1) {
                                rtcManager.setMergeStreamLayout(userId, 235, 250, 1, 120, 160);
                            } else if (i == 2) {
                                rtcManager.setMergeStreamLayout(userId, 235, 420, 1, 120, 160);
                            }
                        }
                        publishLinkStatus();
                        final QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
                        if (businessFragment != null) {
                            User user = new User();
                            // fromUserId must parse as an int here, or parseInt throws on the main
                            // thread.
                            user.setIdInServer(Integer.parseInt(fromUserId));
                            businessFragment.removeMaiUser(isVideoClosed, user);
                        }
                    }
                }
            }
        });
    }

    /**
     * Host only: gives a new video user a merge slot chosen by the number of active video
     * surfaces, a count that already includes this user's surface. The numbers match the tile
     * geometry computeMergeLayout uses: left 235, 120 by 160, tops 80, 250 and 420, each 160 + 10
     * below the one before.
     */
    synchronized private void addToMergeStream(String userId) {
        if (isLiveHost) {
            int size = activeVideoSurfaces.size();
            if (size < 4) {
                if (!linkedUserIds.contains(userId)) linkedUserIds.add(userId);
            }
            switch (size) {
                case 1:
                    rtcManager.setMergeStreamLayout(userId, 235, 80, 1, 120, 160);
                    break;
                case 2:
                    rtcManager.setMergeStreamLayout(userId, 235, 250, 1, 120, 160);
                    break;
                case 3:
                    rtcManager.setMergeStreamLayout(userId, 235, 420, 1, 120, 160);
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing when the SDK reports no publishers.
     */
    private void subscribePublishingUsers() {
        List<String> subs = rtcManager.getPublishingUserList();
        if (subs == null || subs.isEmpty()) return;
        for (String subUserId : subs) rtcManager.subscribe(subUserId);
    }

    /**
     * Hides every remote tile and returns all six surfaces to the free pools with no user mapped,
     * the same state initViews starts from.
     */
    private void resetViews() {
        hideRemoteViews();
        remoteSurfaceMap.clear();
        activeVideoSurfaces.clear();
        activeAudioSurfaces.clear();
        freeVideoSurfaces.clear();
        freeAudioSurfaces.clear();
        freeVideoSurfaces.add(remoteSurface1);
        freeVideoSurfaces.add(remoteSurface2);
        freeVideoSurfaces.add(remoteSurface3);
        freeAudioSurfaces.add(audioSurface1);
        freeAudioSurfaces.add(audioSurface2);
        freeAudioSurfaces.add(audioSurface3);
    }

    /**
     * Also stops every speech animation, including the local one.
     */
    private void hideRemoteViews() {
        remoteLayout1.setVisibility(View.GONE);
        remoteSurface1.setVisibility(View.GONE);
        remoteLayout2.setVisibility(View.GONE);
        remoteSurface2.setVisibility(View.GONE);
        remoteLayout3.setVisibility(View.GONE);
        remoteSurface3.setVisibility(View.GONE);
        audioLayout1.setVisibility(View.GONE);
        audioSurface1.setVisibility(View.GONE);
        audioLayout2.setVisibility(View.GONE);
        audioSurface2.setVisibility(View.GONE);
        audioLayout3.setVisibility(View.GONE);
        audioSurface3.setVisibility(View.GONE);
        setSpeechAnimation(audioSurface1, true);
        setSpeechAnimation(audioSurface2, true);
        setSpeechAnimation(audioSurface3, true);
        setSpeechAnimation(localSurface, true);
    }

    /**
     * Points the player at livePublishUrl and starts it once it is prepared; the cover image stays
     * up for 800 ms after the start before it is hidden.
     */
    private void playRtmpVideo() {
        rtmpView.setVideoPath(livePublishUrl);
        rtmpView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                rtmpView.start();
                if (mainHandler != null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (liveCoverView != null) liveCoverView.setVisibility(View.GONE);
                        }
                    }, 800L);
                }
            }
        });
    }

    /**
     * Builds the host's RTC manager with the front camera, the configured bitrates and frame size,
     * and all six remote surfaces registered as render targets, so onRemoteStreamAdded can return
     * any of them. It then installs either the SDK's own beauty or a local-video callback that
     * routes each camera texture through beautyProcessor on renderThread.
     */
    private void initRtcManager() {
        QNRTCSetting setting = new QNRTCSetting();
        setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.FRONT)
                .setHWCodecEnabled(hwCodecEnabled)
                .setVideoBitrate(videoBitrate)
                .setAudioBitrate(audioBitrate)
                .setVideoPreviewFormat(new QNVideoFormat(videoHeight, videoWidth, fps))
                .setVideoEncodeFormat(new QNVideoFormat(videoHeight, videoWidth, fps));
        rtcManager = new QNRTCManager();
        rtcManager.setRoomEventListener(this);
        rtcManager.addRemoteWindow(remoteSurface1);
        rtcManager.addRemoteWindow(remoteSurface2);
        rtcManager.addRemoteWindow(remoteSurface3);
        rtcManager.addRemoteWindow(audioSurface1);
        rtcManager.addRemoteWindow(audioSurface2);
        rtcManager.addRemoteWindow(audioSurface3);
        rtcManager.initialize(context, setting, localSurface);

        // Medium levels with beauty enabled; the setting goes to the manager here only on the SDK
        // beauty path, and the change handlers update it and apply it again.
        beautySetting = new QNBeautySetting(0.5f, 0.5f, 0.5f);
        beautySetting.setEnable(true);
        if (LiveRoomState.useQiniuBeauty) {
            rtcManager.setBeauty(beautySetting);
        } else {
            localSurface.setLocalVideoCallback(new QNLocalVideoCallback() {
                private byte[] previewData;

                @Override
                public void onPreviewFrame(byte[] data, int width, int height, int rotation, int format, long timestampNs) {
                    // Keeps only the latest preview buffer; drawFrame receives it along with the
                    // texture of the frame being rendered.
                    this.previewData = data;
                }

                @Override
                public void onSurfaceCreated() {
                    Log.e(CLASS_TAG, "onSurfaceCreated " + Thread.currentThread().getId());
                    // The EGL context is read on the thread running this callback, where it is
                    // current, and passed to the render thread to build GlContextHolder; the
                    // holder is created once and then reused.
                    final EGLContext context = EGL14.eglGetCurrentContext();
                    renderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (glContextHolder == null) glContextHolder = new GlContextHolder(context, 0);
                            beautyProcessor.onSurfaceCreated();
                        }
                    });
                }

                @Override
                public void onSurfaceChanged(int width, int height) {

                }

                @Override
                public void onSurfaceDestroyed(){
                    Log.e(CLASS_TAG, "onSurfaceDestroyed " + Thread.currentThread().getId());
                    if (renderHandler != null) {
                        renderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                beautyProcessor.onSurfaceDestroyed();
                            }
                        });
                    }
                }

                @Override
                public int onRenderingFrame(final int texId, final int width, final int height, VideoFrame.TextureBuffer.Type type, final long timestampNs) {
                    // Without a render thread, as after releaseResources, frames pass through
                    // unchanged.
                    if (renderHandler == null) return texId;
                    else {
                        // The first frame passes through; later frames are processed on the render thread, which this call waits for
                        if (frameCount++ < 1) return texId;
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        renderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The renderer is created on the first processed frame with that
                                // frame's width and height, and kept for later frames.
                                if (frameRenderer == null) {
                                    frameRenderer = new GlFrameRenderer(glContextHolder, width, height);
                                    frameRenderer.setup();
                                }
                                processedTextureId = beautyProcessor.drawFrame(previewData, texId, width, height);
                                frameRenderer.finishFrame();
                                countDownLatch.countDown();
                            }
                        });
                        try {
                            countDownLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The latch makes the render thread's write to processedTextureId visible
                        // here once await returns.
                        return processedTextureId;
                    }
                }
            });
        }
    }

    /**
     * Builds the RTC manager for a viewer's link: hardware codec off, the link bitrates and frame
     * size, video only for a video link (isRecording), and the same six remote surfaces. No beauty
     * hook is installed.
     */
    private void initLinkRtcManager() {
        QNRTCSetting setting = new QNRTCSetting();
        setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.FRONT)
                .setHWCodecEnabled(false)
                .setVideoEnabled(LiveRoomState.isRecording)
                .setVideoBitrate(linkVideoBitrate)
                .setAudioBitrate(linkAudioBitrate)
                .setVideoPreviewFormat(new QNVideoFormat(linkVideoHeight, linkVideoWidth, fps))
                .setVideoEncodeFormat(new QNVideoFormat(linkVideoHeight, linkVideoWidth, fps));

        rtcManager = new QNRTCManager();
        rtcManager.setRoomEventListener(this);
        rtcManager.addRemoteWindow(remoteSurface1);
        rtcManager.addRemoteWindow(remoteSurface2);
        rtcManager.addRemoteWindow(remoteSurface3);
        rtcManager.addRemoteWindow(audioSurface1);
        rtcManager.addRemoteWindow(audioSurface2);
        rtcManager.addRemoteWindow(audioSurface3);
        rtcManager.initialize(context, setting, localSurface);
    }

    /**
     * Does nothing for a surface with no matching layout, such as localSurface.
     */
    private void setSurfaceVisible(RTCSurfaceView surface, boolean visiable) {
        View videoLayout = getLayoutForSurface(surface);
        if (videoLayout != null) {
            if (visiable) {
                videoLayout.setVisibility(View.VISIBLE);
                surface.setVisibility(View.VISIBLE);
            } else {
                surface.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
            }
        }
    }

    private QNRTCViewBusinessFragment getBusinessFragment() {
        QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
        if (activity != null) {
            return activity.getBusinessFragment();
        }
        return null;
    }

    /**
     * Leaves the RTC room. On the custom beauty path it then posts GL cleanup to the render thread
     * that created those objects, quits that thread and clears its handler; quitSafely lets
     * messages that are already due finish first.
     */
    public void releaseResources() {
        releaseRtcManager();
        if (!LiveRoomState.useQiniuBeauty && isLiveHost && renderHandler != null) {
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    frameRenderer.release();

                    frameRenderer = null;
                    glContextHolder = null;
                    renderThread.quitSafely();
                    renderThread = null;
                    renderHandler = null;
                }
            });
        }
    }

    /**
     * The host stops the merge job before leaving. The surface fields are cleared afterwards, so
     * code that touches those surfaces must not run after this.
     */
    private void releaseRtcManager() {
        if (rtcManager != null) {
            if(isLiveHost) rtcManager.stopMergeStream();
            rtcManager.leaveRoom();
            rtcManager.destroy();
            rtcManager = null;
        }
        localSurface = null;
        remoteSurface1 = null;
        remoteSurface2 = null;
        remoteSurface3 = null;
        audioSurface1 = null;
        audioSurface2 = null;
        audioSurface3 = null;
    }

    /**
     * The flags are set before toggleRoomState because initLinkRtcManager reads isRecording to
     * enable video, and the publish callbacks read both flags.
     */
    public void startVideoLink() {
        LiveRoomState.isPublishing = true;
        LiveRoomState.isRecording = true;
        toggleRoomState();
        QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
        if (businessFragment != null) businessFragment.setWheatOn(true);
    }

    /**
     * Same as startVideoLink but with isRecording false, so the link session sends audio only.
     */
    public void startAudioLink() {
        LiveRoomState.isPublishing = true;
        LiveRoomState.isRecording = false;
        toggleRoomState();
        QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
        if (businessFragment != null) businessFragment.setWheatOn(false);
    }

    /**
     * Both stop variants clear the flags and run the teardown branch of toggleRoomState; unlike
     * the start methods, they do not notify the business fragment.
     */
    public void stopLinkInit() {
        LiveRoomState.isPublishing = false;
        LiveRoomState.isRecording = false;
        toggleRoomState();
    }

    public void stopLink() {
        LiveRoomState.isPublishing = false;
        LiveRoomState.isRecording = false;
        toggleRoomState();
    }

    private void pauseRtmpPlayer() {
        if (rtmpView != null) {
            rtmpView.pause();
            rtmpView.stop();
        }
    }

    /**
     * Maps a close icon to its surface, then scans remoteSurfaceMap for the key that holds that
     * surface. Returns null when the icon is unknown or the surface has no user.
     */
    private String findUserIdForView(ImageView view) {
        QNRemoteSurfaceView surfaceView = null;
        String userId = null;
        if (view == closeView1) {
            surfaceView = remoteSurface1;
        } else if (view == closeView2) {
            surfaceView = remoteSurface2;
        } else if (view == closeView3) {
            surfaceView = remoteSurface3;
        } else if (view == audioCloseView1) {
            surfaceView = audioSurface1;
        } else if (view == audioCloseView2) {
            surfaceView = audioSurface2;
        } else if (view == audioCloseView3) {
            surfaceView = audioSurface3;
        }
        if (surfaceView != null && remoteSurfaceMap.containsValue(surfaceView)) {
            for (Iterator<Map.Entry<String, RTCSurfaceView>> it = remoteSurfaceMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, RTCSurfaceView> item = it.next();
                if (item.getValue() == surfaceView) {
                    userId = item.getKey();
                    break;
                }
            }
        }
        return userId;
    }

    /**
     * A blank id, such as from a tile with no user, opens nothing.
     */
    private void showRemoteControlDialog(String fromUserId) {
        if (EmptyCheckUtil.isBlankText(fromUserId)) return;
        LiveUserInfoDialog dialog = new LiveUserInfoDialog(context);
        dialog.setUserId(fromUserId);
        dialog.setListener(this);
        dialog.show();
    }

    public View getRootView() {
        return rootLayout;
    }

    /**
     * Small tile size computed in initViews; swapWithMainView and refreshRemoteVideo compare
     * layout widths against these sizes to tell a small tile from a full-screen one.
     */
    private int remoteVideoWidth, remoteVideoHeight;

    /**
     * The dialog cannot be cancelled, so only its OK button dismisses it.
     */
    private void showErrorDialog(String text) {
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setCancelable(false)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns null for localSurface and for any surface outside the pools.
     */
    private RelativeLayout getLayoutForSurface(RTCSurfaceView surface) {
        return surface == remoteSurface1 ? remoteLayout1
                : surface == remoteSurface2 ? remoteLayout2
                : surface == remoteSurface3 ? remoteLayout3
                : surface == audioSurface1 ? audioLayout1
                : surface == audioSurface2 ? audioLayout2
                : surface == audioSurface3 ? audioLayout3
                : null;
    }

    /**
     * Resets frameCount so the first frame from the new camera skips processing, and tells
     * beautyProcessor whether the camera is now front-facing (1) or not (0).
     */
    public void switchCamera() {
        rtcManager.switchCamera(new QNCameraSwitchResultCallback() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                if (!LiveRoomState.useQiniuBeauty) {
                    frameCount = 0;
                    beautyProcessor.onCameraChange(isFrontCamera ? 1 : 0, 0);
                }
            }

            @Override
            public void onCameraSwitchError(String s) {
            }
        });
    }

    /**
     * Only a plain viewer runs the RTMP player, so only then is it paused here and stopped in
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!LiveRoomState.isHost && !LiveRoomState.isPublishing) rtmpView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!LiveRoomState.isHost && !LiveRoomState.isPublishing) rtmpView.stop();
    }

    /**
     * Releases the RTC session and the beauty thread before finishing the activity; userId must
     * parse as an integer to open the detail page.
     */
    @Override
    public void onEnterHomepage(String userId) {
        releaseResources();
        getActivity().finish();
        NewUserDetailFontActivity.start(context, Integer.valueOf(userId));
    }

    /**
     * Reports the current link members from the host side: each id in linkedUserIds as a video
     * link, then each mapped user whose surface is an active audio surface as an audio link. The
     * same list goes to the room through the chat controller as a link_userstate JSON array and to
     * the server for LiveRoomState.roomId; the server reply is ignored.
     */
    public void publishLinkStatus() {
        if (remoteSurfaceMap != null) {
            JSONArray array = new JSONArray();
            LinkStatusBody body = new LinkStatusBody();
            body.linkUser = new ArrayList<>();
            for (int i = 0; i < linkedUserIds.size(); ++i) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("userId", linkedUserIds.get(i));
                    obj.put("isVideo", true);
                    LinkStatusBody.LinkStatusItem item = new LinkStatusBody.LinkStatusItem();
                    item.userId = linkedUserIds.get(i);
                    item.isVideo = true;
                    body.linkUser.add(item);
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Audio users are found through the map because linkedUserIds holds only video users.
            for (Map.Entry<String, RTCSurfaceView> item : remoteSurfaceMap.entrySet()) {
                if (item.getValue() != null && activeAudioSurfaces.contains(item.getValue())) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("userId", item.getKey());
                        obj.put("isVideo", false);
                        LinkStatusBody.LinkStatusItem audioItem = new LinkStatusBody.LinkStatusItem();
                        audioItem.userId = item.getKey();
                        audioItem.isVideo = false;
                        body.linkUser.add(audioItem);
                        array.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("link_userstate", array);
                ((QNRTCLiveActivity) getActivity()).getChatController().sendAction(12078, null, obj);

                RetrofitManager.getInstance().getApi().updateLinkStatus(String.valueOf(LiveRoomState.roomId), body).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the host's 368 by 640 merge frame onto the player view's size, treating the frame as
     * scaled to cover the view and cropped evenly on the axis that overflows. It stores where the
     * merge tiles (left 235, top 80, 120 by 160, gap 10) land on screen.
     */
    private void computeMergeLayout() {
        int width = rtmpView.getWidth();
        int height = rtmpView.getHeight();
        double aspectRatio = width * 1.0 / height;
        double originalAspectRatio = 368;
        originalAspectRatio /= 640;
        // Frame wider than the view: scale by height and shift left by half the cropped width. For
        // a 1080 by 2340 view the scale is 2340 / 640 = 3.656 and the visible frame width is
        // (int)(0.4615 * 640) = 295, so 36.5 is cut per side. Then left = (235 - 36.5) * 3.656 =
        // 725, top = 292, the tile is 438 by 585 and the gap is 36.
        if (originalAspectRatio > aspectRatio) {
            double scale = height * 1.0 / 640;
            mergeTop = (int) (80.0 * scale);
            mergeItemWidth = (int) (120.0 * scale);
            mergeItemHeight = (int) (160.0 * scale);
            mergeGap = (int) (10.0 * scale);
            mergeLeft = (int) ((235.0 - (368 - (int) (aspectRatio * 640)) * 1.0 / 2.0) * scale);
        } else {
            // Frame taller than the view: scale by width and shift up by half the cropped height,
            // using integer division. For 1080 by 1600 the visible height is (int)(368 / 0.675) =
            // 545 and the cut is (640 - 545) / 2 = 47. With scale 1080 / 368 = 2.935, top = (80 -
            // 47) * 2.935 = 96 and left = 235 * 2.935 = 689.
            float scale = width * 1.0f / 368;
            mergeTop = (int) ((80 - (640 - (int) (368 / aspectRatio)) / 2) * scale);
            mergeItemWidth = (int) (120.0f * scale);
            mergeItemHeight = (int) (160.0f * scale);
            mergeGap = (int) (10.0f * scale);
            mergeLeft = (int) (235.0f * scale);
        }
    }

    /**
     * Plain viewer only: draws name and avatar tiles over the RTMP picture at the spots
     * computeMergeLayout worked out, video links first and audio links below them. The list is
     * split into videoLinkItems and audioLinkItems for later taps; an empty or null list only
     * hides every tile.
     */
    public void layoutLinkUsers(List<LinkStatusBody.LinkStatusItem> items) {
        if (isLiveHost || LiveRoomState.isPublishing) return;
        computeMergeLayout();
        if (EmptyCheckUtil.hasCollectionItems(items)) {
            videoLinkItems = new ArrayList<>();
            audioLinkItems = new ArrayList<>();
            for (LinkStatusBody.LinkStatusItem item : items) {
                if (item.isVideo) {
                    videoLinkItems.add(item);
                } else {
                    audioLinkItems.add(item);
                }
            }
            int videoSize = videoLinkItems.size();
            int audioSize = audioLinkItems.size();
            hideRemoteViews();
            if (videoSize > 0) {
                for (int i = 0; i < videoLinkItems.size(); ++i) {
                    LinkStatusBody.LinkStatusItem item = videoLinkItems.get(i);
                    RTCSurfaceView surface = null;
                    RelativeLayout videoLayout = null;
                    if (i == 0) {
                        surface = remoteSurface1;
                        videoLayout = remoteLayout1;
                    } else if (i == 1) {
                        surface = remoteSurface2;
                        videoLayout = remoteLayout2;
                    } else if (i == 2) {
                        surface = remoteSurface3;
                        videoLayout = remoteLayout3;
                    }
                    // There are only three video and three audio tiles, so items past index 2 get
                    // no layout and are skipped.
                    if (videoLayout != null) {
                        // The video is part of the RTMP picture, so the tile shows only its name
                        // label over it and its surface stays hidden.
                        surface.setVisibility(View.GONE);
                        videoLayout.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoLayout.getLayoutParams();
                        params.width = mergeItemWidth;
                        params.height = mergeItemHeight;
                        params.leftMargin = mergeLeft;
                        TextView nameView = getNameViewForSurface(surface);
                        nameView.setVisibility(View.VISIBLE);
                        bindUserInfo(nameView, null, item.userId, true);
                        if (i == 0) {
                            params.topMargin = mergeTop;
                        } else if (i == 1) {
                            params.topMargin = mergeTop + mergeItemHeight + mergeGap;
                        } else if (i == 2) {
                            params.topMargin = mergeTop + (mergeItemHeight + mergeGap) * 2;
                        }
                        videoLayout.setLayoutParams(params);
                    }
                }
            }
            if (audioSize > 0) {
                for (int i = 0; i < audioLinkItems.size(); ++i) {
                    LinkStatusBody.LinkStatusItem item = audioLinkItems.get(i);
                    RTCSurfaceView surface = null;
                    RelativeLayout audioLayout = null;
                    if (i == 0) {
                        surface = audioSurface1;
                        audioLayout = audioLayout1;
                    } else if (i == 1) {
                        surface = audioSurface2;
                        audioLayout = audioLayout2;
                    } else if (i == 2) {
                        surface = audioSurface3;
                        audioLayout = audioLayout3;
                    }
                    if (audioLayout != null) {
                        surface.setVisibility(View.GONE);
                        audioLayout.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
                        params.leftMargin = mergeLeft;
                        params.width = mergeItemWidth;
                        params.height = audioHeight;
                        TextView nameView = getNameViewForSurface(surface);
                        ImageView iconView = getIconViewForSurface(surface);
                        nameView.setVisibility(View.VISIBLE);
                        iconView.setVisibility(View.VISIBLE);
                        bindUserInfo(nameView, iconView, item.userId, false);
                        setSpeechAnimation(surface, false);
                        if (i == 0) {
                            // Audio tiles stack below the video tiles in use, each one audioHeight
                            // + mergeGap further down.
                            params.topMargin = mergeTop + (mergeItemHeight + mergeGap) * videoSize;
                        } else if (i == 1) {
                            params.topMargin = mergeTop + (mergeItemHeight + mergeGap) * videoSize + audioHeight + mergeGap;
                        } else if (i == 2) {
                            params.topMargin = mergeTop + (mergeItemHeight + mergeGap) * videoSize + (audioHeight + mergeGap) * 2;
                        }
                        audioLayout.setLayoutParams(params);
                    }
                }
            }
        } else {
            hideRemoteViews();
        }
    }

    /**
     * Returns null for localSurface; video surfaces map to their name labels and audio surfaces to
     * their audio name texts.
     */
    private TextView getNameViewForSurface(RTCSurfaceView surface) {
        return surface == remoteSurface1 ? nameView1
                : surface == remoteSurface2 ? nameView2
                : surface == remoteSurface3 ? nameView3
                : surface == audioSurface3 ? audioNameView3
                : surface == audioSurface1 ? audioNameView1
                : surface == audioSurface2 ? audioNameView2
                : null;
    }

    /**
     * Only audio tiles have an avatar, so video surfaces give null and bindUserInfo skips the
     * icon.
     */
    private ImageView getIconViewForSurface(RTCSurfaceView surface) {
        return surface == audioSurface3 ? audioIconView3
                : surface == audioSurface1 ? audioIconView1
                : surface == audioSurface2 ? audioIconView2
                : null;
    }

    /**
     * Surfaces without a speech animation are ignored.
     */
    private void setSpeechAnimation(RTCSurfaceView surface, boolean shouldStop) {
        AnimationDrawable anim = null;
        anim = surface == audioSurface1 ? audioAnim1
                : surface == audioSurface2 ? audioAnim2
                : surface == audioSurface3 ? audioAnim3
                : surface == localSurface ? localAnim
                : null;
        if (anim != null) {
            if (shouldStop) anim.stop();
            else anim.start();
        }
    }

    /**
     * errorShown is checked and set on the main thread, so at most one error dialog appears for
     * this fragment however many errors are posted.
     */
    private void showErrorOnce(final String text) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!errorShown) {
                    errorShown = true;
                    showErrorDialog(text);
                }
            }
        });
    }

    /**
     * Indexes into the last link list from layoutLinkUsers; returns null when that list is unset
     * or holds no more than pos items.
     */
    private String getUserIdAt(int pos, boolean isVideo) {
        if (isVideo) {
            if (EmptyCheckUtil.hasCollectionItems(videoLinkItems) && videoLinkItems.size() > pos) return videoLinkItems.get(pos).userId;
            else return null;
        } else {
            if (EmptyCheckUtil.hasCollectionItems(audioLinkItems) && audioLinkItems.size() > pos) return audioLinkItems.get(pos).userId;
            else return null;
        }
    }

    @Override
    public void onFollowChanged(String userId, int followState) {
    }

    /**
     * On the custom path the levels are scaled before use: white, eye and face are divided by 10
     * and blur by 6, so a blur of 3 becomes 0.5. A missing level or processor leaves everything
     * unchanged.
     */
    @Override
    public void onLevelSelected(LiveBeautyBean.LiveBeauty liveBeauty) {
        if (LiveRoomState.useQiniuBeauty) {
            if (rtcManager == null || beautySetting == null) {
                beautySetting.setEnable(true);
            }
        } else {
            if (liveBeauty == null || beautyProcessor == null) return;
            beautyProcessor.setWhiten(liveBeauty.white / 10f);
            beautyProcessor.setBlurLevel(liveBeauty.blur / 6f);
            beautyProcessor.setEyeLevel(liveBeauty.eye / 10f);
            beautyProcessor.setFaceLevel(liveBeauty.face / 10f);
        }
    }

    /**
     * On the SDK path the level is capped at 1: a white of 12 gives 1.2, which is stored as 1.0,
     * and the setting is pushed to the manager if one exists.
     */
    @Override
    public void onWhiteChanged(int white) {
        if (LiveRoomState.useQiniuBeauty) {
            if (beautySetting != null) {
                beautySetting.setEnable(true);
                float level = white / 10f;
                if (level > 1f) level = 1f;
                beautySetting.setWhiten(level);
                if (rtcManager != null) rtcManager.setBeauty(beautySetting);
            }
        } else {
            if (beautyProcessor == null) return;
            beautyProcessor.setWhiten(white / 10f);
        }
    }

    /**
     * On the SDK path, blur is divided by 6, capped at 1, and used for both the beauty level and
     * whitening.
     */
    @Override
    public void onBlurChanged(int blur) {
        if (LiveRoomState.useQiniuBeauty) {
            if (beautySetting != null) {
                beautySetting.setEnable(true);
                float level = blur / 6f;
                if(level > 1f) level = 1f;
                beautySetting.setBeautyLevel(level);
                beautySetting.setWhiten(level);
                if (rtcManager != null) rtcManager.setBeauty(beautySetting);
            }
        } else {
            if (beautyProcessor == null) return;
            beautyProcessor.setWhiten(blur / 60f);
        }
    }

    /**
     * On the SDK path, eye is divided by 10, capped at 1, and applied as both redden and whiten.
     */
    @Override
    public void onEyeChanged(int eye) {
        if (LiveRoomState.useQiniuBeauty) {
            if (beautySetting != null) {
                beautySetting.setEnable(true);
                float level = eye / 10f;
                if(level > 1f) level = 1f;
                beautySetting.setRedden(level);
                beautySetting.setWhiten(level);
                if (rtcManager != null) rtcManager.setBeauty(beautySetting);
            }
        } else {
            if (beautyProcessor == null) return;
            beautyProcessor.setEyeLevel(eye / 10f);
        }
    }

    /**
     * Face shaping exists only on the custom path; the SDK path ignores it.
     */
    @Override
    public void onFaceChanged(int face) {
        if (!LiveRoomState.useQiniuBeauty) {
            if (beautyProcessor == null) return;
            beautyProcessor.setFaceLevel(face / 10f);
        }
    }

    /**
     * Sets defaults first, then any non-zero value in liveParam replaces its default, so zero
     * means keep the default. The hardware codec flag is copied as it is whenever liveParam
     * exists.
     */
    private void loadVideoSettings() {
        videoWidth = 368;
        videoHeight = 640;
        videoBitrate = 420 * 1000;
        audioBitrate = 40 * 1000;
        fps = 15;
        hwCodecEnabled = false;
        linkVideoBitrate = 220 * 1000;
        linkAudioBitrate = 40 * 1000;
        linkVideoWidth = 240;
        linkVideoHeight = 320;
        if (LiveRoomState.liveParam != null) {
            if (LiveRoomState.liveParam.videoWidth != 0) videoWidth = LiveRoomState.liveParam.videoWidth;
            if (LiveRoomState.liveParam.videoHeight != 0) videoHeight = LiveRoomState.liveParam.videoHeight;
            if (LiveRoomState.liveParam.linkVideoWidth != 0) linkVideoWidth = LiveRoomState.liveParam.linkVideoWidth;
            if (LiveRoomState.liveParam.linkVideoHeight != 0) linkVideoHeight = LiveRoomState.liveParam.linkVideoHeight;
            if (LiveRoomState.liveParam.videoBitRate != 0) videoBitrate = LiveRoomState.liveParam.videoBitRate;
            if (LiveRoomState.liveParam.audioBitRate != 0) audioBitrate = LiveRoomState.liveParam.audioBitRate;
            if (LiveRoomState.liveParam.linkVideoBitrate != 0) linkVideoBitrate = LiveRoomState.liveParam.linkVideoBitrate;
            if (LiveRoomState.liveParam.linkAudioBitrate != 0) linkAudioBitrate = LiveRoomState.liveParam.linkAudioBitrate;
            if (LiveRoomState.liveParam.fps != 0) fps = LiveRoomState.liveParam.fps;
            hwCodecEnabled = LiveRoomState.liveParam.HWCodecEnable;
        }
    }
}
