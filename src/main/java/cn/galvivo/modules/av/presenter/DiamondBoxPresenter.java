/*
 * Shows a queue of timed gift boxes in a live room, lets a logged-in viewer open the box at the
 * head, and asks the server for its reward. Boxes arrive from a room snapshot (the constructor or
 * addBoxes) or one at a time (addBox). Every one of these paths ends in refreshView, which shows
 * or hides the box view and repaints the head box. A self-repeating handler message re-runs
 * updateBoxState every 500 ms until stopTimer is called. A click on a due box sets isOpening,
 * plays the opening animation, and sends the request for its kind 400 ms later; each request ends
 * in finishOpen, which drops the head box.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.galvivo.R;
import cn.galvivo.base.Base;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.DiamondBoxResponse;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveDiamondOpenRequest;
import cn.galvivo.modules.av.model.bean.LiveDiamondOpenResponse;
import cn.galvivo.modules.av.model.bean.LiveResponse;
import cn.galvivo.modules.av.ui.dialog.DiamondBoxDialog;
import cn.galvivo.modules.av.ui.dialog.DiamondDialog;
import cn.galvivo.modules.av.ui.dialog.RedBagDialog;
import cn.galvivo.modules.av.ui.views.DiamondBoxView;
import cn.galvivo.modules.av.ui.views.LiveDiamondProgressView;
import cn.galvivo.modules.im.model.bean.RedBagOpenRequest;
import cn.galvivo.modules.im.model.bean.RedBagResponse;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiamondBoxPresenter extends Base implements View.OnClickListener {
    /**
     * Pending boxes, in the order set by IMSuperGiftMsg's own compareTo. Index 0 is the box the
     * view shows and the one a click opens, and finishOpen removes it.
     */
    private ArrayList<IMSuperGiftMsg> boxes = new ArrayList<>();
    private LiveDiamondProgressView progressView;
    private DiamondBoxView boxView;
    /**
     * True from a click on a due box until finishOpen runs. While it is set, clicks are ignored
     * and the timer leaves the view's waiting or opening state alone.
     */
    private boolean isOpening;
    private Context context;
    /**
     * Chooses the room id sent to the server: LiveRoomState.roomId when true, CurLiveInfo.room_id
     * otherwise. It is also passed to the result dialogs as the group-room flag.
     */
    private boolean isLocal;
    private ValueAnimator animator;
    /**
     * Handed to each reward and preview dialog when that dialog is created, so set it before any
     * box is opened.
     */
    private RedBagDialog.OnUserClickListener listener;

    public DiamondBoxPresenter(LiveDiamondProgressView progressView,
                               DiamondBoxView boxView, boolean isLocal) {
        this(progressView, boxView, null, isLocal);
    }

    public DiamondBoxPresenter(LiveDiamondProgressView progressView,
                               DiamondBoxView boxView, List<LiveResponse.Box> boxes, boolean isLocal) {
        this.isLocal = isLocal;
        this.progressView = progressView;
        this.boxView = boxView;
        this.context = boxView.getContext();
        boxView.setOnClickListener(this);
        if (EmptyCheckUtil.hasCollectionItems(boxes)) {
            // Each snapshot Box is copied into the same message type that addBox receives, so both
            // sources share one queue. Sender details are copied only when the box has a user.
            for (LiveResponse.Box box : boxes) {
                IMSuperGiftMsg msg = new IMSuperGiftMsg();
                msg.box_id = box.box_id;
                msg.box_ts = box.box_ts;
                msg.kind = box.kind;
                if (box.user != null) {
                    msg.userInfo = new IMGiftMsg.UserInfo();
                    msg.userInfo.name = box.user.name;
                    msg.userInfo.icon = box.user.icon;
                    msg.userInfo.id = box.user.id;
                    msg.userInfo.vip = box.user.vip;
                }
                this.boxes.add(msg);
            }
            Collections.sort(this.boxes);
            refreshView();
        }
        // Field initializers run before this constructor body, so the handler already exists here.
        // This first message 141 starts the 500 ms countdown loop.
        handler.sendEmptyMessageDelayed(141, 500);

        // Animates the lid over 800 ms by passing a progress that rises linearly from 0 to 1 to
        // setOpenIng. finishOpen later forces the progress to 1.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                if (boxView != null) {
                    boxView.setOpenIng(progress);
                }
            }
        });
        animator.setDuration(800);
        animator.setInterpolator(new LinearInterpolator());
    }

    public void setListener(RedBagDialog.OnUserClickListener listener) {
        this.listener = listener;
    }

    /**
     * With more than two boxes, the head is taken out before sorting and put back at index 0, so
     * the box on display stays first. Example: [A, B] plus C gives a size of 3; A is removed, [B,
     * C] is sorted, and A is reinserted in front. With two or fewer boxes, the new one is appended
     * without sorting.
     */
    public void addBox(IMSuperGiftMsg msg) {
        boxes.add(msg);
        if (boxes.size() > 2) {
            IMSuperGiftMsg firstMsg = boxes.remove(0);
            Collections.sort(boxes);
            boxes.add(0, firstMsg);
        }
        refreshView();
    }

    /**
     * Same conversion as the constructor, then the whole list, head included, is re-sorted.
     */
    public void addBoxes(List<LiveResponse.Box> list) {
        if (EmptyCheckUtil.hasCollectionItems(list)) {
            for (LiveResponse.Box box : list) {
                IMSuperGiftMsg msg = new IMSuperGiftMsg();
                msg.box_id = box.box_id;
                msg.box_ts = box.box_ts;
                msg.kind = box.kind;
                if (box.user != null) {
                    msg.userInfo = new IMGiftMsg.UserInfo();
                    msg.userInfo.name = box.user.name;
                    msg.userInfo.icon = box.user.icon;
                    msg.userInfo.id = box.user.id;
                    msg.userInfo.vip = box.user.vip;
                }
                this.boxes.add(msg);
            }
            Collections.sort(this.boxes);
            refreshView();
        }
    }

    /**
     * Empties the queue and hides the view; the countdown timer keeps running.
     */
    public void clear() {
        if (boxes != null) {
            boxes.clear();
        }
        refreshView();
    }

    /**
     * When boxes remain, the box view is attached to the progress view and given the count;
     * otherwise it is hidden and detached. Both branches end in updateBoxState.
     */
    private void refreshView() {
        if (EmptyCheckUtil.hasCollectionItems(boxes) && boxView != null) {
            boxView.setVisibility(View.VISIBLE);
            progressView.setDiamondBoxView(boxView);
            boxView.setDiamondCount(boxes.size());
        } else {
            if (boxView != null) {
                boxView.setVisibility(View.GONE);
                progressView.removeDiamondBoxView(boxView);
            }
        }
        updateBoxState();
    }

    /**
     * Times are Unix seconds. A head box whose box_ts is now or earlier shows as openable;
     * otherwise the view shows the time remaining. For example, box_ts = now + 75 passes 75 to
     * VideoUtils.formatSeconds. The kind and icon are still applied while isOpening is set.
     */
    private void updateBoxState() {
        if (boxView != null && EmptyCheckUtil.hasCollectionItems(boxes)) {
            IMSuperGiftMsg msg = boxes.get(0);
            boxView.boxType = msg.kind;
            boxView.imageUrl = msg.box_icon;
            long ts = System.currentTimeMillis() / 1000;
            if (!isOpening) {
                if (msg.box_ts <= ts) {
                    boxView.showOpening();
                } else {
                    boxView.showWaiting();
                    boxView.setWaitTime(VideoUtils.formatSeconds(msg.box_ts - ts));
                }
            }
        }
    }

    /**
     * A blank id ends the attempt at once, so the head box is dropped and the queue moves on.
     */
    private void openBox(String box_id) {
        if (!EmptyCheckUtil.hasText(box_id)) {
            finishOpen();
            return;
        }
        RetrofitManager.getInstance().getApi().receiveDiamondBox(isLocal ?
                LiveRoomState.roomId : CurLiveInfo.room_id, box_id)
                .enqueue(new Callback<BaseResponse<DiamondBoxResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<DiamondBoxResponse>> call,
                                           Response<BaseResponse<DiamondBoxResponse>> response) {
                        // State 200 shows the diamond count; any other state shows the server's
                        // error_msg if there is one. finishOpen runs after either outcome and also
                        // on network failure.
                        if (response.body() != null) {
                            if (response.body().state == 200) {
                                showMessageDialog(response.body().data.diamond_count);
                            } else {
                                if (response.body().data.error_msg != null) {
                                    ToastUtil.showToast(context, response.body().data.error_msg);
                                }
                            }
                        }
                        finishOpen();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<DiamondBoxResponse>> call, Throwable t) {
                        finishOpen();
                    }
                });
    }

    /**
     * The box id is sent as the request code. The reply is shown by showRedBagResult before
     * finishOpen drops the head box.
     */
    private void openRedBag(String box_id) {
        RedBagOpenRequest request = new RedBagOpenRequest();
        request.code = box_id;
        RetrofitManager.getInstance().getApi()
                .openLiveRedPack(String.valueOf(isLocal ?
                        LiveRoomState.roomId : CurLiveInfo.room_id), request)
                .enqueue(new Callback<BaseResponse<RedBagResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<RedBagResponse>> call,
                                           Response<BaseResponse<RedBagResponse>> response) {
                        showRedBagResult(response.body());
                        finishOpen();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<RedBagResponse>> call, Throwable t) {
                        finishOpen();
                    }
                });
    }

    private void openBenefitPackage(String box_id) {
        LiveDiamondOpenRequest request = new LiveDiamondOpenRequest();
        request.code = box_id;
        RetrofitManager.getInstance().getApi()
                .openLiveDiamondBenefit(String.valueOf(isLocal ?
                        LiveRoomState.roomId : CurLiveInfo.room_id), request)
                .enqueue(new Callback<BaseResponse<LiveDiamondOpenResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<LiveDiamondOpenResponse>> call,
                                           Response<BaseResponse<LiveDiamondOpenResponse>> response) {
                        showBenefitResult(response.body());
                        finishOpen();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<LiveDiamondOpenResponse>> call,
                                          Throwable t) {
                        finishOpen();
                    }
                });
    }

    /**
     * Nothing is shown once the hosting activity is finishing or destroyed, which keeps a dialog
     * from opening over a window that is going away. On state 200 with data, red_status 409006
     * selects bindResponse and any other value selects bindSender. State 401 shows a not-logged-in
     * toast, and other states show nothing.
     */
    private void showBenefitResult(BaseResponse<LiveDiamondOpenResponse> result) {
        if (context != null && context instanceof Activity &&
                (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())) {
            //do nothing
        } else {
            if (result != null) {
                if (result.state == 200) {
                    if (result.data == null) {
                        return;
                    }
                    if (result.data.red_status == 409006) {
                        DiamondDialog dialog = new DiamondDialog(context);
                        dialog.setResponse(result.data);
                        dialog.setGroupRoom(isLocal);
                        dialog.show();
                        dialog.refreshVisibility();
                        dialog.setClickListener(listener);
                        dialog.bindResponse();
                    } else {
                        DiamondDialog dialog = new DiamondDialog(context);
                        dialog.setResponse(result.data);
                        dialog.setGroupRoom(isLocal);
                        dialog.show();
                        dialog.refreshVisibility();
                        dialog.setClickListener(listener);
                        dialog.bindSender();
                    }
                } else if (result.state == 401) {
                    ToastUtil.showToast(context, "你还未未登陆");
                }
            }
        }
    }

    /**
     * Same checks and dialog choice as showBenefitResult, using the red pack dialog. State 400
     * additionally shows a toast saying the group was dissolved or the user has left it.
     */
    private void showRedBagResult(BaseResponse<RedBagResponse> result) {
        if (context != null && context instanceof Activity &&
                (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())) {
            //do nothing
        } else {
            if (result != null) {
                if (result.state == 200) {
                    if (result.data == null) {
                        return;
                    }
                    if (result.data.red_status == 409006) {
                        RedBagDialog dialog = new RedBagDialog(context);
                        dialog.setGroupRoom(isLocal);
                        dialog.setResponse(result.data);
                        dialog.show();
                        dialog.refreshVisibility();
                        dialog.setClickListener(listener);
                        dialog.bindResponse();
                    } else {
                        RedBagDialog dialog = new RedBagDialog(context);
                        dialog.setGroupRoom(isLocal);
                        dialog.setResponse(result.data);
                        dialog.show();
                        dialog.refreshVisibility();
                        dialog.setClickListener(listener);
                        dialog.bindSender();
                    }
                } else if (result.state == 401) {
                    ToastUtil.showToast(context, "你还未未登陆");
                } else if (result.state == 400) {
                    ToastUtil.showToast(context, "群组已被解散/您已不是该群群成员");
                }
            }
        }
    }

    private void showMessageDialog(String count) {
        if (count == null) {
            return;
        }
        DiamondBoxDialog dialog = new DiamondBoxDialog(context);
        dialog.show();
        dialog.setDiamondCount(count);
    }

    /**
     * Runs once per open attempt, whether it succeeded or failed. It drops the head box, sets the
     * lid progress to 1, clears isOpening and repaints with the next box.
     */
    private void finishOpen() {
        if (EmptyCheckUtil.hasCollectionItems(boxes)) {
            boxes.remove(0);
        }
        if (boxView != null) {
            boxView.setOpenIng(1);
        }
        isOpening = false;
        refreshView();
    }

    // refreshes the box countdown every 500 ms
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 141) {
                updateBoxState();
                handler.sendEmptyMessageDelayed(141, 500);
            }
        }
    };

    /**
     * Removes only the pending tick messages; open requests already posted with postDelayed still
     * run.
     */
    public void stopTimer() {
        if (handler != null) {
            handler.removeMessages(141);
        }
    }

    @Override
    public void onClick(View v) {
        // Logged-out viewers are sent to login, with the current room saved in
        // CurLiveInfo.toRoomId.
        if (ServerApi.isLoggedIn()) {
            if (EmptyCheckUtil.hasCollectionItems(boxes) && !isOpening) {
                final IMSuperGiftMsg msg = boxes.get(0);
                // A box counts as due only when its box_ts is strictly before the current second.
                if (msg.box_ts < System.currentTimeMillis() / 1000) {
                    isOpening = true;
                    boxView.boxType = msg.kind;
                    boxView.showOpened();
                    if (animator != null) {
                        animator.start();
                    }
                    if ("box".equals(boxView.boxType) ||
                            EmptyCheckUtil.isBlankText(msg.kind)) {
                        boxView.boxImage.setImageResource(R.drawable.diamond_box_open_anim);
                        ((AnimationDrawable) boxView.boxImage.getDrawable()).start();
                    }
                    // The 400 ms delay lets the opening animation start before the request is
                    // sent. The "box" kind and a blank kind both go to openBox.
                    if ("box".equals(msg.kind) || EmptyCheckUtil.isBlankText(msg.kind)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openBox(msg.box_id);
                            }
                        }, 400);
                    } else if ("redpack".equals(msg.kind)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openRedBag(msg.box_id);
                            }
                        }, 400);
                    } else if ("benefit_packages".equals(msg.kind)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openBenefitPackage(msg.box_id);
                            }
                        }, 400);
                    }
                } else {
                    // For a box that is not yet due, red packs and benefit packages open a preview
                    // dialog bound to the sender; a plain box does nothing.
                    if ("redpack".equals(msg.kind)) {
                        RedBagDialog dialog = new RedBagDialog(context);
                        dialog.setGiftMsg(msg);
                        dialog.show();
                        dialog.refreshVisibility();
                        dialog.setClickListener(listener);
                        dialog.bindGiftUser();
                    } else if ("benefit_packages".equals(msg.kind)) {
                        DiamondDialog dialog = new DiamondDialog(context);
                        dialog.setGiftMsg(msg);
                        dialog.setGroupRoom(isLocal);
                        dialog.show();
                        dialog.refreshVisibility();
                        dialog.setClickListener(listener);
                        dialog.bindGiftUser();
                    }

                }
            }
        } else {
            CurLiveInfo.toRoomId = CurLiveInfo.room_id;
            RegisterAndLoginActivity.start(context, true, false);
        }
    }
}
