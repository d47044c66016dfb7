/*
 * Shows a menu of creation options (short film, album and, when Settings.showLive is set, live) in
 * a dialog-style activity, and animates it in and out. onCreate collects the option and info
 * views, derives the layout geometry from the screen width, then starts the entry animation. The
 * animationDone flag blocks exit until the last option box has finished flying in. Taps on the
 * centre button or background, the film and album actions after their login check, and the
 * LiveOptionHandler onReady callback all call playExitAnimation. That method runs at most once per
 * activity and finishes the activity when the bottom panel's animation ends.
 */
package cn.galvivo.modules.main.ui.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.short_film.activity.NewPhotoAndVideoSelectActivity2;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.animation.AnimatorEndListener;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.StatSender;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeActivity extends DialogActivity implements View.OnClickListener, LiveOptionHandler.OnPublishReadyListener {
    /**
     * Width of one option slot: screen width minus 20dp on each side, divided by the number of
     * options. For example, a 1080px screen where 20dp is 60px gives (1080 - 120) / 3 = 320 with
     * three options, or 480 with two.
     */
    private int itemWidth;
    private int halfScreenWidth;

    private View bottomView;
    private View filmBox, albumBox, liveBox;
    private List<View> infoViews;
    private List<View> optionViews;

    private ImageView makeButton;
    private ImageView makeWhiteIcon;
    private View addBg;

    /**
     * False while the entry animation runs; set true only when the last option box's fly-in ends.
     */
    private boolean animationDone;
    /**
     * Set by the first exit call so later calls return early.
     */
    private boolean exiting;

    private LoadingDialog progressDialog;
    /**
     * Shared by the entry and exit animations so the bottom panel grows from and shrinks back to
     * the same point.
     */
    private int pivotY = AppUtil.dp2px(200.0f);
    /**
     * Animation durations in milliseconds.
     */
    private int bottomDuration = 200;
    private int infoDuration = 200;
    private int iconDuration = 200;
    private Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_make);

        activityContext = this;

        makeButton = (ImageView) findViewById(R.id.make);
        makeWhiteIcon = (ImageView) findViewById(R.id.make_white);

        filmBox = findViewById(R.id.film_box);
        // All boxes start GONE. Only those in optionViews are made visible later, so a live box
        // left out of the list can't be seen or tapped.
        filmBox.setVisibility(View.GONE);
        albumBox = findViewById(R.id.album_box);
        albumBox.setVisibility(View.GONE);
        liveBox = findViewById(R.id.live_box);
        liveBox.setVisibility(View.GONE);

        filmBox.setOnClickListener(this);
        albumBox.setOnClickListener(this);
        liveBox.setOnClickListener(this);
        makeButton.setOnClickListener(this);

        optionViews = new ArrayList<>();
        optionViews.add(filmBox);
        optionViews.add(albumBox);
        if (Settings.getInstance().showLive) {
            optionViews.add(liveBox);
        }

        infoViews = new ArrayList<>();
        infoViews.add(findViewById(R.id.film_info));
        infoViews.add(findViewById(R.id.album_info));
        // Kept the same length and order as optionViews.
        if (Settings.getInstance().showLive) {
            infoViews.add(findViewById(R.id.live_info));
        }

        bottomView = findViewById(R.id.bottom_view);

        halfScreenWidth = MyApplication.getScreenRect().width() / 2;
        // The divisor is optionViews.size(), so the slot width depends on whether the live option
        // is shown.
        itemWidth = (int) (((float) (MyApplication.getScreenRect().width() - 2 * AppUtil.dp2px(20.0f))) * 1.0f / optionViews.size());

        addBg = findViewById(R.id.add_bg);
        // The background view is not kept in a field, so onClick matches it by id.
        findViewById(R.id.background).setOnClickListener(this);

        playEntryAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismiss the progress dialog so it does not outlive this activity's window.
        AppUtil.safeDismiss(progressDialog);
        progressDialog = null;
    }

    @Override
    public void onClick(View v) {
        if (v == filmBox) {
            startShortFilm();
        } else if (v == albumBox) {
            StatUtils.recordEvent(30001);
            startNewAlbum();
        } else if (v == liveBox) {
            // When makeVideoLogin is 1, the live option always opens login, without the isLoggedIn
            // check that the film and album options use.
            if (Settings.getInstance().makeVideoLogin == 1) {
                RegisterAndLoginActivity.start(this, true, false);
            } else {
                logTargetType("live");
                // This activity is the listener, so onReady runs the exit animation once
                // publishing is ready.
                new LiveOptionHandler(activityContext).requestPublish(false, this);
            }
        } else if (v == makeButton || v.getId() == R.id.background) {
            // playExitAnimation ignores the tap if the entry animation is still running.
            playExitAnimation();
        }
    }

    private void startShortFilm() {
        if (Settings.getInstance().makeVideoLogin == 1 &&
                !ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(this, true, false);
        } else {
            StatUtils.recordEvent(20001);

            // Any earlier dialog is dismissed before the field is replaced, so none is left
            // showing without a reference.
            AppUtil.safeDismiss(progressDialog);
            progressDialog = AppUtil.getCancelableProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
            AppUtil.safeShow(progressDialog);
            LogController.setEnabledMask(1);
            LogController.setModuleEnabled(LogModule.VIDEO, true);
            // Clears the draft and media cache so the selector starts with no earlier selection.
            // isToNewAlbum false marks the short-film flow.
            DraftHandler.INS.clearDraft();
            MediaSingleInstance cache = MediaSingleInstance.INSTANCE;
            cache.clearCache();
            MediaSingleInstance.INSTANCE.isToNewAlbum = false;
            NewPhotoAndVideoSelectActivity2.start(this, null, true, false);
            CloudLogUtil.INSTANCE.writeLine("点击做短片");
            CloudLogUtil.INSTANCE.uploadShortFilmLog();
            // Runs after the selector is launched, and the exit animation then finishes this
            // activity.
            playExitAnimation();
            StatSender.reportEventId(10000);
        }
    }

    private void startNewAlbum() {
        if (Settings.getInstance().makeVideoLogin == 1 &&
                !ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(this, true, false);
        } else {
            DraftHandler.INS.clearDraft();
            MediaSingleInstance cache = MediaSingleInstance.INSTANCE;
            cache.clearCache();
            logTargetType("new_film");
            MediaSingleInstance.INSTANCE.isToNewAlbum = true;
            // The album flow gets a new draft keyed by a fresh UUID before its selector opens.
            MediaSingleInstance.INSTANCE.draft = DraftFactory.create(AppUtil.getUUID());
            NewPhotoAndVideoSelectActivity.launch(this, null, true, false);
            playExitAnimation();
        }
    }

    public void logTargetType(String type) {
        JSONObject object = new JSONObject();
        // JSONObject.put declares JSONException. If it is thrown, only the stack trace is printed
        // and nothing is reported.
        try {
            object.put("target_type", type);
            Analytics.reportStatus(119, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Timeline: at 0ms the bottom panel, the icons and the ripple background start; at 100ms the
     * option boxes fly in; at 300ms the info labels fade in.
     */
    private void playEntryAnimation() {
        animationDone = false;

        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1.0f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(bottomView, scaleXHolder, scaleYHolder).setDuration(bottomDuration);
        // The pivot sits 110dp right of the screen centre, so the panel scales out from that
        // point.
        bottomView.setPivotX(halfScreenWidth + AppUtil.dp2px(110.0f));
        bottomView.setPivotY(pivotY);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
        PropertyValuesHolder rotationHolder = PropertyValuesHolder.ofFloat("rotation", 0.0f, 45.0f);
        // One rotation holder is shared by both icons. The button rotates 0 to 45 and fades in
        // while the white icon turns the same way and fades out, giving a cross-fade.
        ObjectAnimator.ofPropertyValuesHolder(makeButton, rotationHolder, alphaHolder).setDuration(iconDuration).start();
        alphaHolder = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        ObjectAnimator.ofPropertyValuesHolder(makeWhiteIcon, rotationHolder, alphaHolder).setDuration(iconDuration).start();

        // addBg grows 10x wide and 5x tall while fading from 0.8 to 0, which reads as a burst.
        PropertyValuesHolder bgScaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 10);
        PropertyValuesHolder bgScaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 5);
        alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.8f, 0.0f);
        animator = ObjectAnimator.ofPropertyValuesHolder(addBg, bgScaleXHolder, bgScaleYHolder, alphaHolder).setDuration(iconDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();

        // Option boxes fly out from the centre button, reusing the 0 -> 1 scale holders
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < optionViews.size(); i++) {
                    View view = optionViews.get(i);
                    view.setVisibility(View.VISIBLE);
                    // The start offset places each box at the screen centre. With halfScreenWidth
                    // 540, itemWidth 320 and 10dp = 30px, box 0 (centre 190) starts 350px right,
                    // box 1 (centre 510) starts 30px right, and box 2 (centre 830) starts 290px
                    // left. Every box also starts 80dp lower.
                    PropertyValuesHolder translateXHolder = PropertyValuesHolder.ofFloat("translationX", halfScreenWidth - (itemWidth * i + itemWidth / 2 + AppUtil.dp2px(10.0f)), 0);
                    PropertyValuesHolder translateYHolder = PropertyValuesHolder.ofFloat("translationY", AppUtil.dp2px(80.0f), 0);
                    PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, scaleXHolder, scaleYHolder, translateXHolder, translateYHolder, alphaHolder).setDuration(infoDuration);
                    objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    objectAnimator.start();
                    // All boxes start together with the same duration, so the end of the last one
                    // marks the whole fly-in as done.
                    if (i == optionViews.size() - 1) {
                        objectAnimator.addListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animationDone = true;
                            }
                        });
                    }
                }
            }
        }, 100);

        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The info labels fade in after the boxes have begun moving.
                for (int i = 0; i < infoViews.size(); i++) {
                    View view = infoViews.get(i);
                    view.setVisibility(View.VISIBLE);
                    ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f).setDuration(infoDuration);
                    fadeAnimator.start();
                }
            }
        }, 300);
    }

    private void playExitAnimation() {
        // Ignore until the entry animation has finished, and only run once
        if (!animationDone) {
            return;
        }

        if (exiting) {
            return;
        }

        // Set before any animation starts so that a second trigger, such as onReady arriving after
        // a tap, returns above.
        exiting = true;

        for (int i = 0; i < infoViews.size(); i++) {
            View view = infoViews.get(i);
            ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f).setDuration(infoDuration).start();
        }

        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f);
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
        // Unlike the entry animation, this one also fades the panel out.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(bottomView, scaleXHolder, scaleYHolder, alphaHolder).setDuration(bottomDuration);
        bottomView.setPivotX(halfScreenWidth + AppUtil.dp2px(110.0f));
        bottomView.setPivotY(pivotY);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        // Only the bottom panel's animation finishes the activity. The other exit animations last
        // the same 200ms or less, so they are done by then.
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                MakeActivity.this.finish();
            }
        });

        // Reverses the entry rotation. Here the 1-to-0 alpha fades the button out, and the next
        // holder fades the white icon back in.
        PropertyValuesHolder rotationHolder = PropertyValuesHolder.ofFloat("rotation", 45.0f, 0.0f);
        ObjectAnimator.ofPropertyValuesHolder(makeButton, rotationHolder, alphaHolder).setDuration(iconDuration).start();
        alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
        ObjectAnimator.ofPropertyValuesHolder(makeWhiteIcon, rotationHolder, alphaHolder).setDuration(iconDuration).start();

        // addBg shrinks from its expanded 10x/5x size back to normal while its alpha goes from 0
        // to 1.
        scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 10, 1.0f);
        scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 5, 1.0f);
        alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
        ObjectAnimator.ofPropertyValuesHolder(addBg, scaleXHolder, scaleYHolder, alphaHolder).setDuration(iconDuration).start();
    }

    @Override
    public void onReady() {
        playExitAnimation();
    }
}
