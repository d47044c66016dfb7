/*
 * Shows a recommended video from a RecommendBean passed in the intent, with a button that leads
 * into making a new album. The first entry of the bean's list plays in a ColorvPlayView that does
 * not start on its own and follows the activity's resume, stop and destroy calls. Tapping go
 * reports the click, then opens either login or a fresh photo and video selection, depending on a
 * setting and the login state. The go button, close and back all leave with the same exit
 * animation.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.util.AppUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlbumRecommendActivity extends BaseActivity {

    private ColorvPlayView playView;
    private TextView goView;

    private TextView titleView;
    private RecommendUserActivity.RecommendBean recommendBean;
    private Video video;

    /**
     * The bean travels as a Serializable extra under "recommendBean" and is read back in onCreate.
     */
    public static void start(Context context, RecommendUserActivity.RecommendBean recommendBean){
        Intent intent = new Intent(context, AlbumRecommendActivity.class);
        intent.putExtra("recommendBean", recommendBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_recommend);
        titleView = (TextView) findViewById(R.id.tv_title);
        goView = (TextView) findViewById(R.id.tv_go);
        goView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reports the click with the bean's kind and info; the result is ignored, and the
                // navigation below goes on without waiting for it.
                RetrofitManager.getInstance().getApi().postRecommendClick(recommendBean.kind, recommendBean.info).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                    }
                });

                // Login comes first only when makeVideoLogin is 1 and no user is logged in;
                // otherwise the draft state is reset before the selector opens.
                if (Settings.getInstance().makeVideoLogin == 1 && !ServerApi.isLoggedIn()) {
                    RegisterAndLoginActivity.start(activity, true, false);
                } else {
                    //先清除草稿
                    DraftHandler handler = DraftHandler.INS;
                    handler.clearDraft();
                    // After the old draft and cached media are dropped, the flow is flagged as a
                    // new album and given a fresh draft keyed by a new UUID, so selection starts
                    // empty.
                    MediaSingleInstance.INSTANCE.clearCache();
                    MediaSingleInstance.INSTANCE.isToNewAlbum = true;
                    MediaSingleInstance.INSTANCE.draft = DraftFactory.create(AppUtil.getUUID());
                    NewPhotoAndVideoSelectActivity.launch(activity, null, true, false);
                }
                // This screen closes on either path, using the same exit animation as
                // onBackPressed.
                finish();
                overridePendingTransition(R.anim.slide_stay, R.anim.recommend_close_animtion);
            }
        });
        playView = (ColorvPlayView) findViewById(R.id.play_view);
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The go listener reads recommendBean only when tapped, and by then this line has set it.
        recommendBean = (RecommendUserActivity.RecommendBean) getIntent().getSerializableExtra("recommendBean");
        // Only the first list item is shown, and it must be a Video; an empty list throws here.
        video = (Video) recommendBean.list.get(0);
        titleView.setText(video.getName());

        // Tags the video with the "recommend" category before it is bound to the player.
        video.setCatId("recommend");

        playView.setAutoPlay(false);
        // Fixes the player at 270 dp, converted to pixels for this screen's density.
        playView.setWidth(AppUtil.dp2px(270.0F));
        // Every player callback is empty, so this screen reacts to no playback events.
        playView.bindSlide(video, new ColorvPlayView.PlayCallback() {
            @Override
            public void onFullScreenChanged(boolean full) {

            }

            @Override
            public void onCompactChanged(boolean isCompact) {

            }

            @Override
            public void onVideoStart() {

            }

            @Override
            public void onVideoEnd() {

            }

            @Override
            public void onMoreClick() {

            }
        });
        playView.setShowLandIcon(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle hook checks playView for null before it resumes, pauses or releases the
        // player.
        if (playView != null)
            playView.resumePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playView != null)
            playView.pauseForHost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playView != null)
            playView.releasePlayer();
    }


    @Override
    public void onBackPressed() {
        // Applies the exit animation after the default back handling finishes the activity; the
        // close icon also comes through here.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_stay, R.anim.recommend_close_animtion);
    }
}
