/*
 * Shows the live video surface with up to three small guest video tiles and three audio-only slots
 * stacked in a column beside the main view. initViews sizes the tiles from the screen height and
 * hands the AV root view to the SDK. SDK first-frame callbacks and updateMembers events from the
 * host activity then fill, relabel or free tiles and slots. Slot ownership lives in view tags
 * holding user ids, and the counts of shown views drive the layout. Names and avatars come from
 * the presenter's user cache, or from a TIM profile fetch that fills that cache. onAreaClicked
 * maps a tap position to a tile or slot so it can be closed, opened in a user dialog or swapped
 * into the main view.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.presenter.LiveHelper;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.dialog.LiveUserInfoDialog2;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.TIMFriendshipManager;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.AVVideoView;
import com.tencent.ilivesdk.view.VideoListener;
import com.tencent.livesdk.ILVLiveManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveAvFragment extends BaseFragment implements LiveUserInfoDialog2.UserInfoListener {

    /**
     * Pixel sizes read from the application resources when the fragment object is constructed;
     * they feed the tile sizing in initViews and the tap geometry in onAreaClicked.
     */
    private int smallAudioHeight = MyApplication.getContext().getResources().getDimensionPixelSize(R.dimen.small_audio_height);
    private int smallAreaMargin = MyApplication.getContext().getResources().getDimensionPixelSize(R.dimen.small_area_marginbetween);
    private int smallAreaMarginRight = MyApplication.getContext().getResources().getDimensionPixelSize(R.dimen.small_area_marginright);
    /**
     * Set to subWidth in initViews; the close-button test for audio slots in onAreaClicked
     * measures x against it.
     */
    private int mainWidth = 0;
    private int subMarginTop = MyApplication.getContext().getResources().getDimensionPixelSize(R.dimen.live_av_sub_margin_top);
    private int subMarginBottom = MyApplication.getContext().getResources().getDimensionPixelSize(R.dimen.live_av_sub_margin_bottom);
    /**
     * Height and width of one small video tile, computed in initViews; both are zero until then,
     * so layout math run earlier would place everything at the top margin.
     */
    private int subHeight = 0;
    private int subWidth = 0;
    /**
     * Set once the overlay views exist; the first-frame callback checks it before touching them.
     */
    private boolean viewCreated;
    /**
     * Size in pixels of the square top-right zone that counts as a close-button hit, and height of
     * the strip at the bottom of a video tile that opens the user dialog.
     */
    private int closeHitSize = AppUtil.dp2px(30);
    private int bottomHitSize = AppUtil.dp2px(30);

    /**
     * Holds the main video at index 0 and the small tiles at index 1 and up.
     */
    public AVRootView avRootView;
    private ImageView logoImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_live_av, container, false);
        // Runs before viewCreated is set, so callbacks gated on that flag never see half-built
        // overlays.
        initViews(contentView);
        viewCreated = true;
        return contentView;
    }

    /**
     * Wires the AV root view into the SDK, sizes the small tiles and looks up every overlay view.
     */
    private void initViews(View view) {

        logoImage = (ImageView) view.findViewById(R.id.image_logo);

        avRootView = (AVRootView) view.findViewById(R.id.av_root_view);
        // The beauty filter, when the host activity has one, is attached before the root view is
        // handed to ILVLiveManager.
        if (getLiveActivity() != null && getLiveActivity().beautyFilter != null) {
            getLiveActivity().beautyFilter.attachView(avRootView);
        }
        avRootView.setAutoOrientation(false);
        ILVLiveManager.getInstance().setAvVideoView(avRootView);

        avRootView.setGravity(2);
        avRootView.setSubMarginY(subMarginTop);
        avRootView.setSubMarginX(smallAreaMarginRight);
        avRootView.setSubPadding(smallAreaMargin);
        // Three tiles and two gaps fill the screen height between the top and bottom margins.
        // Example: height 1920, top 100, bottom 200 and gap 10 give (1920 - 100 - 200 - 20) / 3 =
        // 533, and a 3:4 width of 399 (533 * 0.75, truncated).
        subHeight = (int) ((MyApplication.getScreenRect().height() - subMarginTop - subMarginBottom - smallAreaMargin * 2) / 3.0);
        avRootView.setSubHeight(subHeight);
        subWidth = (int) (subHeight * 3.0f / 4.0f);
        mainWidth = subWidth;
        avRootView.setSubWidth(subWidth);
        // Runs once the SDK has created the sub views; it walks indexes 0 to 9 and expects a view
        // at each of them.
        avRootView.setSubCreatedListener(new AVRootView.onSubViewCreatedListener() {
            @Override
            public void onSubViewCreated() {
                for (int i = 0; i < 10; ++i) {
                    AVVideoView avVideoView = avRootView.getViewByIndex(i);
                    avVideoView.setRotate(true);

                    // Tapping a small tile swaps it with the main view at index 0; the main view
                    // gets no tap handler.
                    if (i >= 1) {
                        final int viewIndex = i;
                        avVideoView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                avRootView.swapVideoView(0, viewIndex);
                                return super.onSingleTapConfirmed(e);
                            }
                        });
                    }

                    // A listener is installed only where none is set yet, so a repeated callback
                    // keeps the first listener on each view.
                    if (avVideoView.getVideoListener() == null) {
                        final int viewIndex = i;
                        avVideoView.setVideoListener(new VideoListener() {
                            @Override
                            public void onFirstFrameRecved(int width, int height, int angle, String identifier) {

                                LogController.logVerbose(LogModule.LIVE, "onFirstFrameRecved " + identifier);
                                // 收到主播画面的首帧时，关闭logo
                                if (identifier != null && identifier.equals(CurLiveInfo.hostID)) {
                                    hideLogo();
                                }

                                // For a small tile, the audio box is pushed below the tiles now
                                // showing and the matching overlay box is labelled with the
                                // sender's id.
                                if (viewIndex >= 1 && viewCreated) {
                                    updateAudioBoxLayout();
                                    showVideoMember(viewIndex, identifier);
                                }
                            }

                            @Override
                            public void onHasVideo(String identifier, int videoSrcType) {

                            }

                            @Override
                            public void onNoVideo(String identifier, int videoSrcType) {

                            }
                        });
                    }
                }
            }
        });

        // Container, name, avatar, close button and speaking icon of each of the three audio-only
        // slots, matched by number with the fields declared further down.
        audioBox = view.findViewById(R.id.audio_box);

        audio1 = view.findViewById(R.id.audio1);
        audio2 = view.findViewById(R.id.audio2);
        audio3 = view.findViewById(R.id.audio3);
        audio1UserName = (TextView) view.findViewById(R.id.audio1_user_name);
        audio2UserName = (TextView) view.findViewById(R.id.audio2_user_name);
        audio3UserName = (TextView) view.findViewById(R.id.audio3_user_name);
        audio1UserIcon = (ImageView) view.findViewById(R.id.audio1_user_icon);
        audio2UserIcon = (ImageView) view.findViewById(R.id.audio2_user_icon);
        audio3UserIcon = (ImageView) view.findViewById(R.id.audio3_user_icon);
        audio1Close = view.findViewById(R.id.audio_close1);
        audio2Close = view.findViewById(R.id.audio_close2);
        audio3Close = view.findViewById(R.id.audio_close3);
        audio1Speech = (ImageView) view.findViewById(R.id.audio1_speech);
        audio2Speech = (ImageView) view.findViewById(R.id.audio2_speech);
        audio3Speech = (ImageView) view.findViewById(R.id.audio3_speech);

        // Overlay boxes laid over small video tiles 1 to 3, carrying each tile's name label and
        // close button.
        videoBox1 = view.findViewById(R.id.live_video_box1);
        videoBox2 = view.findViewById(R.id.live_video_box2);
        videoBox3 = view.findViewById(R.id.live_video_box3);
        videoName1 = (TextView) view.findViewById(R.id.live_video_name1);
        videoName2 = (TextView) view.findViewById(R.id.live_video_name2);
        videoName3 = (TextView) view.findViewById(R.id.live_video_name3);
        videoClose1 = view.findViewById(R.id.live_video_close1);
        videoClose2 = view.findViewById(R.id.live_video_close2);
        videoClose3 = view.findViewById(R.id.live_video_close3);
        // The boxes stack like the tiles: with subHeight 533 and gap 10, box 2 starts 543 px and
        // box 3 starts 1086 px below box 1. The params are changed in place before the view is
        // returned to the framework.
        ViewGroup.LayoutParams layoutParams = videoBox1.getLayoutParams();
        layoutParams.width = subWidth;
        layoutParams.height = subHeight;
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) videoBox2.getLayoutParams();
        layoutParams2.topMargin = subHeight + smallAreaMargin;
        layoutParams2.width = subWidth;
        layoutParams2.height = subHeight;
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) videoBox3.getLayoutParams();
        layoutParams3.topMargin = subHeight * 2 + smallAreaMargin * 2;
        layoutParams3.width = subWidth;
        layoutParams3.height = subHeight;

    }

    /**
     * Called when the host's first frame arrives; while the fragment is attached it also makes the
     * activity hide its waiting view.
     */
    public void hideLogo() {
        logoImage.setVisibility(View.GONE);
        if (getLiveActivity() != null) {
            getLiveActivity().hideWaitView();
        }
    }

    /**
     * Both helpers cast the host activity to LiveNewActivity and return null when the fragment is
     * detached, so callers must check the result.
     */
    private LiveHelper getPresenter() {
        if (getActivity() != null) {
            return ((LiveNewActivity) getActivity()).getLivePresenter();
        }
        return null;
    }
    private LiveNewActivity getLiveActivity() {
        if (getActivity() != null) {
            return ((LiveNewActivity) getActivity());
        }
        return null;
    }

    /**
     * Dispatches member events from the activity by id, applying the action to every identifier in
     * the list; only ids 3, 4, 5, 6 and 100 are handled and any other id is ignored.
     */
    public void updateMembers(int event_id, String[] identifierList, Map<String, String> strMap) {
        switch (event_id) {
            case 3:
                //收到视频上麦
                for (int i = 0, lenth = identifierList.length; i < lenth; ++i) {
                    DebugLog.debug("av收到视频上麦" + identifierList[i]);
                    removeAudioMember(identifierList[i]);
                }
                break;
            case 4:
                //收到视频下麦
                DebugLog.debug("av收到视频下麦");
                // Tiles are closed and relabelled one by one, then the audio box is moved once for
                // the final count.
                for (int i = 0, lenth = identifierList.length; i < lenth; ++i) {
                    removeVideoMember(identifierList[i]);
                }
                updateAudioBoxLayout();
                break;
            case 5:
                //收到语音上麦
                for (int i = 0, lenth = identifierList.length; i < lenth; ++i) {
                    DebugLog.debug("av收到语音上麦" + identifierList[i]);
                    // strMap marks users already on video; they get no audio slot, but the
                    // speaking animation still starts in any slot they already hold.
                    if (!identifierList[i].equals(CurLiveInfo.hostID)) {
                        //只处理非主播开启语音
                        if (strMap == null || !strMap.containsKey(identifierList[i]) || !strMap.get(identifierList[i]).equals("on_video_maiing"))  {//如果视频上麦,则不处理
                            addAudioMember(identifierList[i]);
                        } else {
                            DebugLog.debug("avmap中包含视频上麦,不做任何操作");
                        }
                        startSpeechAnim(identifierList[i]);
                    }

                }
                break;
            case 6:
                //用户停止了语音
                for (int i = 0, lenth = identifierList.length; i < lenth; ++i) {
                    stopSpeechAnim(identifierList[i]);
                }
                break;
            case 100:
                //有用户退出语音
                for (int i = 0, lenth = identifierList.length; i < lenth; ++i) {
                    DebugLog.debug("av收到语音下麦" + identifierList[i]);
                    removeVideoMember(identifierList[i]);
                    removeAudioMember(identifierList[i]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips blank ids and the host's own id, so only guest views are closed in the root view.
     */
    public void closeRemoteView(String userId) {

        if (EmptyCheckUtil.hasText(userId) && !userId.equals(CurLiveInfo.hostID))
            avRootView.closeUserView(userId, 1, true);
    }

    private View videoBox1;
    private View videoBox2;
    private View videoBox3;
    private TextView videoName1;
    private TextView videoName2;
    private TextView videoName3;
    private View videoClose1;
    private View videoClose2;
    private View videoClose3;

    /**
     * Index 1 to 3 maps to video box 1 to 3, and any other index does nothing. The tag stores the
     * id so updateUser can find the box, and the close button shows only when the local user is
     * host and the tile belongs to a guest.
     */
    private void showVideoMember(int index, String identifier) {
        switch (index) {
            case 1:
                videoBox1.setVisibility(View.VISIBLE);
                videoBox1.setTag(identifier);
                videoClose1.setVisibility(CurLiveInfo.is_host && !CurLiveInfo.hostID.equals(identifier) ? View.VISIBLE : View.GONE);
                setUserName(videoName1, identifier);
                break;
            case 2:
                videoBox2.setVisibility(View.VISIBLE);
                videoBox2.setTag(identifier);
                videoClose2.setVisibility(CurLiveInfo.is_host && !CurLiveInfo.hostID.equals(identifier) ? View.VISIBLE : View.GONE);
                setUserName(videoName2, identifier);
                break;
            case 3:
                videoBox3.setVisibility(View.VISIBLE);
                videoBox3.setTag(identifier);
                videoClose3.setVisibility(CurLiveInfo.is_host && !CurLiveInfo.hostID.equals(identifier) ? View.VISIBLE : View.GONE);
                setUserName(videoName3, identifier);
                break;
        }
    }

    /**
     * Closes the user's view, then recomputes how many boxes to show and relabels each shown box
     * from the rendering view now at that index. Example: if countVideoViews gives 2 after the
     * close, box 3 hides and boxes 1 and 2 take the ids of root views 1 and 2.
     */
    private void removeVideoMember(String identifier) {
        closeRemoteView(identifier);

        int count = countVideoViews();
        videoBox1.setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
        videoBox2.setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
        videoBox3.setVisibility(count >= 3 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            AVVideoView avVideoView = avRootView.getViewByIndex(i+1);
            if (avVideoView != null && avVideoView.isRendering()) {
                showVideoMember(i+1, avVideoView.getIdentifier());
            }
        }
    }

    /**
     * Each slot's tag holds the user id it shows, or null when the slot is free; adding, removing,
     * refreshing and the speaking animation all key on that tag.
     */
    private View audioBox;

    private View audio1;
    private View audio2;
    private View audio3;

    private TextView audio1UserName;
    private TextView audio2UserName;
    private TextView audio3UserName;

    private ImageView audio1UserIcon;
    private ImageView audio2UserIcon;
    private ImageView audio3UserIcon;

    private View audio1Close;
    private View audio2Close;
    private View audio3Close;

    private ImageView audio1Speech;
    private ImageView audio2Speech;
    private ImageView audio3Speech;

    /**
     * Filled by startSpeechAnim; the stop and remove paths call stop() on them.
     */
    private AnimationDrawable audio1Anim;
    private AnimationDrawable audio2Anim;
    private AnimationDrawable audio3Anim;

    /**
     * Shows the user's current name (and avatar, in an audio slot) again in the slots holding it.
     */
    public void updateUser(String userId) {
        // Returns early while the overlay views are still null; a user held in several slots is
        // refreshed in each of them.
        if (userId == null || videoBox1 == null) return;
        if (userId.equals(videoBox1.getTag())) setUserName(videoName1, userId);
        if (userId.equals(videoBox2.getTag())) setUserName(videoName2, userId);
        if (userId.equals(videoBox3.getTag())) setUserName(videoName3, userId);
        if (userId.equals(audio1.getTag())) setUserIconAndName(audio1UserIcon, audio1UserName, userId);
        if (userId.equals(audio2.getTag())) setUserIconAndName(audio2UserIcon, audio2UserName, userId);
        if (userId.equals(audio3.getTag())) setUserIconAndName(audio3UserIcon, audio3UserName, userId);
    }

    /**
     * Loads the animated drawable into every slot the user holds and keeps its AnimationDrawable
     * so the stop and remove paths can stop it later.
     */
    private void startSpeechAnim(String userId) {
        if (audio1.getTag() != null && audio1.getTag().equals(userId)) {
            audio1Speech.setImageResource(R.drawable.live_speech_anim);
            audio1Anim = (AnimationDrawable) audio1Speech.getDrawable();
            audio1Anim.start();
        }
        if (audio2.getTag() != null && audio2.getTag().equals(userId)) {
            audio2Speech.setImageResource(R.drawable.live_speech_anim);
            audio2Anim = (AnimationDrawable) audio2Speech.getDrawable();
            audio2Anim.start();
        }
        if (audio3.getTag() != null && audio3.getTag().equals(userId)) {
            audio3Speech.setImageResource(R.drawable.live_speech_anim);
            audio3Anim = (AnimationDrawable) audio3Speech.getDrawable();
            audio3Anim.start();
        }

    }

    /**
     * Stops the cached animation and puts the static icon back in each matching slot.
     */
    private void stopSpeechAnim(String userId) {
        if (audio1.getTag() != null && audio1.getTag().equals(userId)) {
            audio1Anim.stop();
            audio1Speech.setImageResource(R.drawable.speech_3);
        }
        if (audio2.getTag() != null && audio2.getTag().equals(userId)) {
            audio2Anim.stop();
            audio2Speech.setImageResource(R.drawable.speech_3);
        }
        if (audio3.getTag() != null && audio3.getTag().equals(userId)) {
            audio3Anim.stop();
            audio3Speech.setImageResource(R.drawable.speech_3);
        }
    }


    /**
     * Ignores a user who already has a slot; otherwise takes the first free slot in order 1, 2, 3.
     * With all three taken the user gets no slot, but the layout is still updated.
     */
    private void addAudioMember(String identifier) {
        if ((audio1.getTag() != null && audio1.getTag().equals(identifier))
                || (audio2.getTag() != null && audio2.getTag().equals(identifier))
                || (audio3.getTag() != null && audio3.getTag().equals(identifier)))
            return;
        if (audio1.getTag() == null) {
            audio1.setVisibility(View.VISIBLE);
            // Only the host sees the close button on audio slots.
            if (CurLiveInfo.is_host) {
                audio1Close.setVisibility(View.VISIBLE);
            } else {
                audio1Close.setVisibility(View.GONE);
            }
            audio1.setTag(identifier);
            setUserIconAndName(audio1UserIcon, audio1UserName, identifier);
        } else if (audio2.getTag() == null) {
            audio2.setVisibility(View.VISIBLE);
            if (CurLiveInfo.is_host) {
                audio2Close.setVisibility(View.VISIBLE);
            } else {
                audio2Close.setVisibility(View.GONE);
            }
            audio2.setTag(identifier);
            setUserIconAndName(audio2UserIcon, audio2UserName, identifier);
        } else if (audio3.getTag() == null) {
            audio3.setVisibility(View.VISIBLE);
            if (CurLiveInfo.is_host) {
                audio3Close.setVisibility(View.VISIBLE);
            } else {
                audio3Close.setVisibility(View.GONE);
            }
            audio3.setTag(identifier);
            setUserIconAndName(audio3UserIcon, audio3UserName, identifier);
        }
        updateAudioBoxLayout();
    }

    /**
     * Frees only the first slot matching the id, hiding it and stopping its animation; a null id
     * is ignored.
     */
    private void removeAudioMember(String identifier) {
        if (identifier == null) return;
        if (identifier.equals(audio1.getTag())) {
            audio1.setVisibility(View.GONE);
            audio1.setTag(null);
            audio1Anim.stop();
        } else if (identifier.equals(audio2.getTag())) {
            audio2.setVisibility(View.GONE);
            audio2.setTag(null);
            audio2Anim.stop();
        } else if (identifier.equals(audio3.getTag())) {
            audio3.setVisibility(View.GONE);
            audio3.setTag(null);
            audio3Anim.stop();
        }
        updateAudioBoxLayout();
    }

    /**
     * Decides by visibility rather than tag and frees every shown slot; unlike removeAudioMember
     * it does not move the audio box.
     */
    public void clearAudioMembers() {
        if (audio1.getVisibility() == View.VISIBLE) {
            audio1.setVisibility(View.GONE);
            audio1.setTag(null);
            audio1Anim.stop();
        }

        if (audio2.getVisibility() == View.VISIBLE) {
            audio2.setVisibility(View.GONE);
            audio2.setTag(null);
            audio2Anim.stop();
        }

        if (audio3.getVisibility() == View.VISIBLE) {
            audio3.setVisibility(View.GONE);
            audio3.setTag(null);
            audio3Anim.stop();
        }
    }

    /**
     * Uses the presenter's user cache when it has the id; on a miss it fetches the profile through
     * TIM, builds a User, sets the name and caches it so later calls hit. On a fetch error the
     * label keeps its old text, and nothing happens without an activity or presenter.
     */
    private void setUserName(final TextView userNameTv, String userId) {
        LiveNewActivity activity = ((LiveNewActivity) getActivity());
        if (activity != null) {
            final LiveHelper presenter = activity.getLivePresenter();
            if (presenter != null) {
                if (presenter.users != null && presenter.users.get(userId) != null) {
                    userNameTv.setText(presenter.users.get(userId).getName());
                } else {
                    List<String> groupList = new ArrayList<>();
                    groupList.add(userId);

                    TIMFriendshipManager.getInstance().getUsersProfile(groupList, new TIMValueCallBack<List<TIMUserProfile>>() {
                        @Override
                        public void onError(int i, String s) {
                        }

                        @Override
                        public void onSuccess(List<TIMUserProfile> profiles) {
                            loadProfiles(profiles);
                        }

                        public void loadProfiles(List<TIMUserProfile> profiles) {
                            // Only one id was requested, so the first profile is the one wanted.
                            TIMUserProfile profile = profiles.get(0);
                            User user = presenter.buildUser(profile.getIdentifier(), profile.getNickName(), profile.getFaceUrl(), (int) profile.getGender().getValue(), (int) profile.getBirthday());
                            userNameTv.setText(user.getName());
                            presenter.users.put(profile.getIdentifier(), user);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same cache-then-fetch path as setUserName, also loading the avatar with mine_unlogin as the
     * placeholder.
     */
    private void setUserIconAndName(final ImageView userIconIv, final TextView userNameTv, String userId) {
        LiveNewActivity activity = ((LiveNewActivity) getActivity());
        if (activity != null) {
            final LiveHelper presenter = activity.getLivePresenter();
            if (presenter != null) {
                if (presenter.users != null && presenter.users.get(userId) != null) {
                    User user = presenter.users.get(userId);
                    ImageLoader.loadImageAuto(getContext(), user.getIcon(), R.mipmap.mine_unlogin, userIconIv);
                    userNameTv.setText(user.getName());
                } else {
                    List<String> groupList = new ArrayList<>();
                    groupList.add(userId);

                    TIMFriendshipManager.getInstance().getUsersProfile(groupList, new TIMValueCallBack<List<TIMUserProfile>>() {
                        @Override
                        public void onError(int i, String s) {
                        }

                        @Override
                        public void onSuccess(List<TIMUserProfile> profiles) {
                            loadProfiles(profiles);
                        }

                        public void loadProfiles(List<TIMUserProfile> profiles) {
                            TIMUserProfile profile = profiles.get(0);
                            ImageLoader.loadImageAuto(getContext(), profile.getFaceUrl(), R.mipmap.mine_unlogin, userIconIv);
                            User user = presenter.buildUser(profile.getIdentifier(), profile.getNickName(), profile.getFaceUrl(), (int) profile.getGender().getValue(), (int) profile.getBirthday());
                            userNameTv.setText(user.getName());
                            presenter.users.put(profile.getIdentifier(), user);
                        }
                    });
                }
            }
        }
    }

    /**
     * Counts the audio slots by visibility; the tap geometry for slots 2 and 3 depends on it.
     */
    private int countAudioMembers() {
        int counter = 0;
        if (audio1.getVisibility() == View.VISIBLE) counter++;
        if (audio2.getVisibility() == View.VISIBLE) counter++;
        if (audio3.getVisibility() == View.VISIBLE) counter++;
        return counter;
    }

    /**
     * Places the audio box under the tiles now showing and gives it a tile's width. Example:
     * subMarginTop 100, subHeight 533, gap 10 and two tiles give 100 + 1066 + 10 = 1176 px; with
     * no tiles it sits at 100.
     */
    private void updateAudioBoxLayout() {
        int videoCount = countVideoViews();

        int topMargin = subMarginTop;
        if (videoCount == 1) {
            topMargin += subHeight;
        } else if (videoCount == 2) {
            topMargin += subHeight * 2 + smallAreaMargin;
        } else if (videoCount == 3) {
            topMargin += subHeight * 3 + smallAreaMargin * 2;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) audioBox.getLayoutParams();
        layoutParams.width = subWidth;
        layoutParams.topMargin = topMargin;
        audioBox.setLayoutParams(layoutParams);
    }

    /**
     * Turns the root view's findValidViewIndex result into a tile count capped at three: 0 or 1
     * gives 0, 2 gives 1, 3 gives 2 and anything else gives 3.
     */
    private int countVideoViews() {
        int counter = 0;
        switch (avRootView.findValidViewIndex()) {
            case 0:
            case 1:
                counter = 0;
                break;
            case 2:
                counter = 1;
                break;
            case 3:
                counter = 2;
                break;
            default:
                counter = 3;
        }
        return counter;
    }

    // 根据点击位置判断点中了哪个小窗口（视频或语音）以及是否点中关闭按钮或底部信息区
    public void onAreaClicked(float x, float y) {
        // Coordinates are taken from the top of the small-view column, and tiles are tested top to
        // bottom with the first match returning. Each tile has a close corner (only while its
        // close button shows), a bottom strip that opens the user dialog, and a remaining area
        // that swaps the tile into the main view.
        AVVideoView videoRoot1 = avRootView.getViewByIndex(1);
        if (videoRoot1 != null && videoRoot1.isRendering() && y < videoRoot1.getHeight()) {
            if (videoClose1.getVisibility() == View.VISIBLE
                    && x > videoRoot1.getWidth() - closeHitSize
                    && y < closeHitSize) {

                if (getPresenter() != null) {
                    // Sends command 2050 for that user to the group and then drops the tile
                    // locally; without a presenter the tap does nothing.
                    getPresenter().sendGroupCmd(2050, videoRoot1.getIdentifier());
                    removeVideoMember(videoRoot1.getIdentifier());
                }
            } else {
                if (y > videoRoot1.getHeight() - bottomHitSize) {

                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(getContext());
                    userInfoDialog.setUserId(videoRoot1.getIdentifier());
                    userInfoDialog.setListener(this);
                    userInfoDialog.show();
                } else {

                    // After the swap the box is relabelled with the id the view now reports.
                    avRootView.swapVideoView(0, 1);
                    showVideoMember(1, videoRoot1.getIdentifier());
                }
            }
            return;
        }

        AVVideoView videoRoot2 = avRootView.getViewByIndex(2);
        // Tile 2 ends at 2h + gap. Example: h 533 and gap 10 give a close zone from y 543 to 573
        // and a dialog strip from 1046 to 1076.
        if (videoRoot2 != null && videoRoot2.isRendering() && y < videoRoot2.getHeight() * 2 + smallAreaMargin) {
            if (videoClose2.getVisibility() == View.VISIBLE
                    && x > videoRoot2.getWidth() - closeHitSize
                    && y > videoRoot2.getHeight() + smallAreaMargin
                    && y < videoRoot2.getHeight() + smallAreaMargin + closeHitSize) {

                if (getPresenter() != null) {
                    getPresenter().sendGroupCmd(2050, videoRoot2.getIdentifier());
                    removeVideoMember(videoRoot2.getIdentifier());
                }
            } else {
                if (y > videoRoot2.getHeight() * 2 + smallAreaMargin - bottomHitSize) {

                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(getContext());
                    userInfoDialog.setUserId(videoRoot2.getIdentifier());
                    userInfoDialog.setListener(this);
                    userInfoDialog.show();
                } else {

                    avRootView.swapVideoView(0, 2);
                    showVideoMember(2, videoRoot2.getIdentifier());
                }
            }
            return;
        }

        AVVideoView videoRoot3 = avRootView.getViewByIndex(3);
        // Tile 3 follows the same pattern from 2h + 2 gaps; with h 533 and gap 10 it spans y 1086
        // to 1619.
        if (videoRoot3 != null && videoRoot3.isRendering() && y < videoRoot3.getHeight() * 3 + smallAreaMargin * 2) {
            if (videoClose3.getVisibility() == View.VISIBLE
                    && x > videoRoot3.getWidth() - closeHitSize
                    && y > videoRoot3.getHeight() * 2 + smallAreaMargin * 2
                    && y < videoRoot3.getHeight() * 2 + smallAreaMargin * 2 + closeHitSize) {

                if (getPresenter() != null) {
                    getPresenter().sendGroupCmd(2050, videoRoot3.getIdentifier());
                    removeVideoMember(videoRoot3.getIdentifier());
                }
            } else {
                if (y > videoRoot3.getHeight() * 3 + smallAreaMargin * 2 - bottomHitSize) {

                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(getContext());
                    userInfoDialog.setUserId(videoRoot3.getIdentifier());
                    userInfoDialog.setListener(this);
                    userInfoDialog.show();
                } else {

                    avRootView.swapVideoView(0, 3);
                    showVideoMember(3, videoRoot3.getIdentifier());
                }
            }
            return;
        }

        // Audio slots sit below the shown tiles, each smallAudioHeight tall.
        int videoCount = countVideoViews();
        int audioCount = countAudioMembers();
        // 第一个audio区域
        int topY = videoCount * subHeight + videoCount * smallAreaMargin;
        int bottomY = topY + smallAudioHeight;
        if (audio1.getVisibility() == View.VISIBLE
                && y < bottomY) {
            // The close zone is the slot's top-right corner measured against mainWidth; a hit
            // sends command 2072 for the slot's user and passes the id to the activity's
            // addMemberView, while any other hit opens the user dialog.
            if (audio1.getTag() != null) {
                topY = bottomY - smallAudioHeight;
                if (audio1Close.getVisibility() == View.VISIBLE
                        && x > mainWidth - closeHitSize
                        && y > topY
                        && y < topY + closeHitSize) {

                    if (getPresenter() == null) return;
                    // 主动关闭连麦
                    getPresenter().sendGroupCmd(2072, (String) audio1.getTag());
                    if (getLiveActivity() != null) {
                        getLiveActivity().addMemberView((String) audio1.getTag());
                    }

                } else {
                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(getContext());
                    userInfoDialog.setUserId((String) audio1.getTag());
                    userInfoDialog.setListener(this);
                    userInfoDialog.show();
                }
            }
            return;
        }

        // 第二个audio区域
        topY = videoCount * subHeight + videoCount * smallAreaMargin + (audioCount > 1 ? audioCount - 1 : 0) * smallAreaMargin;
        bottomY = topY + (audioCount > 1 ? 2 : audioCount) * smallAudioHeight;
        if (audio2.getVisibility() == View.VISIBLE
                && y < bottomY) {
            if (audio2.getTag() != null) {
                topY = bottomY - smallAudioHeight;
                if (audio2Close.getVisibility() == View.VISIBLE
                        && x > mainWidth - closeHitSize
                        && y > topY
                        && y < topY + closeHitSize) {

                    if (getPresenter() == null) return;
                    // 主动关闭连麦
                    getPresenter().sendGroupCmd(2072, (String) audio2.getTag());
                    if (getLiveActivity() != null) {
                        getLiveActivity().addMemberView((String) audio2.getTag());
                    }
                } else {
                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(getContext());
                    userInfoDialog.setUserId((String) audio2.getTag());
                    userInfoDialog.setListener(this);
                    userInfoDialog.show();
                }
            }
            return;
        }

        // 第三个audio区域
        bottomY = videoCount * subHeight + (videoCount + 2) * smallAreaMargin + (audioCount > 2 ? 3 : audioCount) * smallAudioHeight;
        if (audio3.getVisibility() == View.VISIBLE
                && y < bottomY) {
            if (audio3.getTag() != null) {
                topY = bottomY - smallAudioHeight;
                if (audio3Close.getVisibility() == View.VISIBLE
                        && x > mainWidth - closeHitSize
                        && y > topY
                        && y < topY + closeHitSize) {

                    if (getPresenter() == null) return;
                    // 主动关闭连麦
                    getPresenter().sendGroupCmd(2072, (String) audio3.getTag());
                    if (getLiveActivity() != null) {
                        getLiveActivity().addMemberView((String) audio3.getTag());
                    }
                } else {
                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(getContext());
                    userInfoDialog.setUserId((String) audio3.getTag());
                    userInfoDialog.setListener(this);
                    userInfoDialog.show();
                }
            }
            return;
        }
    }

    /**
     * Only a follow change on the host matters: the state is stored in MySelfInfo, and any
     * non-zero state makes the presenter call getNoRoomId.
     */
    @Override
    public void onFollowChanged(String userId, int state) {
        if (CurLiveInfo.hostID.equals(userId)) {
            MySelfInfo.getInstance().setFollowState(state);
            if (state != 0) {
                LiveNewActivity activity = (LiveNewActivity)getActivity();
                if (activity != null) {
                    LiveHelper livePresenter = ((LiveNewActivity) getActivity()).getLivePresenter();
                    if (livePresenter != null) {
                        livePresenter.getNoRoomId();
                    }
                }
            }
        }
    }

    /**
     * Stores the user id as an int in CurLiveInfo.toUserId, then asks the presenter to exit the
     * live; Integer.parseInt throws NumberFormatException for a non-numeric id.
     */
    @Override
    public void onEnterProfile(String userId) {
        CurLiveInfo.toUserId = Integer.parseInt(userId);
        LiveHelper livePresenter = getPresenter();
        if (livePresenter != null) {
            livePresenter.exitLiveWithMessage(true, true);
        }
    }

    /**
     * Only the host side clears audio slots and video views here; a viewer's overlays are left
     * unchanged.
     */
    public void handleLiveEnd(boolean isHost) {
        if (isHost) {
            clearAudioMembers();
            resetVideoViews();
        }
    }

    /**
     * Hides all three video boxes and clears the user views in the root view, leaving the audio
     * slots to clearAudioMembers.
     */
    private void resetVideoViews() {
        videoBox1.setVisibility(View.GONE);
        videoBox2.setVisibility(View.GONE);
        videoBox3.setVisibility(View.GONE);
        if (avRootView != null) avRootView.clearUserView();
    }

    /**
     * Clears only the root view's user views; overlay boxes and audio slots keep their state.
     */
    public void clearUserViews() {
        if (avRootView != null) avRootView.clearUserView();
    }
}
