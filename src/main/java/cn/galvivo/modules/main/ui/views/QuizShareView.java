/*
 * Builds a quiz-result share card and turns it into a shared image. fetchAndShare requests the
 * answer data, creates a new card, and fills it with bind. It then hands the card to
 * generateShareImage. bind fills the text fields at once but loads the avatar asynchronously, and
 * imageLoaded is set when the avatar arrives. generateShareImage polls that flag on a background
 * thread, renders the card to a 1000×800 bitmap, and saves it as a JPEG. Back on the main thread
 * it passes the file path to NewShareActivity.ShareParams. shareQuiz starts at the rendering step,
 * for a card that has already been bound.
 */
package cn.galvivo.modules.main.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.im.model.bean.QuizAnswerResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.CircleCropTransformation;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuizShareView extends LinearLayout {
    private Context context;

    private ImageView userIcon;
    private ImageView userVip;
    private TextView userName;
    private TextView userTag;
    private TextView motto;
    private TextView costTime;
    private TextView receive;
    private TextView rank;
    private TextView diamond;
    private TextView totalDiamond;
    private TextView pk;
    private View singleBox;

    /**
     * Set to true only in the avatar's Glide callback and read by the polling loop in
     * generateShareImage. Nothing here clears it, including a later bind.
     */
    public boolean imageLoaded;

    public QuizShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public QuizShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuizShareView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor routes here. Inflating with attachToRoot true makes the layout's views
     * children of this LinearLayout, so each findViewById below resolves against view_quiz_share.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_quiz_share, this, true);

        userIcon = (ImageView) findViewById(R.id.user_icon);
        userVip = (ImageView) findViewById(R.id.user_vip);
        userName = (TextView) findViewById(R.id.user_name);
        userTag = (TextView) findViewById(R.id.tv_user_tag);
        motto = (TextView) findViewById(R.id.tv_motto);
        costTime = (TextView) findViewById(R.id.tv_cost_time);
        receive = (TextView) findViewById(R.id.tv_recv);
        rank = (TextView) findViewById(R.id.tv_rank);
        diamond = (TextView) findViewById(R.id.tv_diamond);
        totalDiamond = (TextView) findViewById(R.id.total_diamond);
        pk = (TextView) findViewById(R.id.tv_pk);
        singleBox = findViewById(R.id.single_box);
    }

    /**
     * quizType must be non-null because equals is called on it. "single" shows the per-quiz stats
     * box, and any other value shows only the total diamonds.
     */
    public void bind(QuizAnswerResponse data, String quizType) {
        // The avatar goes to a SimpleTarget instead of straight into the ImageView, so the
        // callback can also raise imageLoaded once the circle-cropped bitmap is set.
        Glide.with(context)
                .load(data.icon_url)
                .asBitmap()
                .transform(new CircleCropTransformation(context))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        userIcon.setImageBitmap(resource);
                        imageLoaded = true;
                    }
                });

        if (data.vip > 0) {
            userVip.setVisibility(VISIBLE);
            // The level is compared as text, so vip 2 becomes "2" and gets vip_higher. A positive
            // level other than 1 or 2 keeps the badge visible with whatever image it already had.
            if (String.valueOf(data.vip).equals("1")) {
                userVip.setImageResource(R.drawable.vip_normal);
            } else if (String.valueOf(data.vip).equals("2")) {
                userVip.setImageResource(R.drawable.vip_higher);
            }
        } else {
            userVip.setVisibility(GONE);
        }

        userName.setText(data.name);

        // GONE rather than INVISIBLE, so an empty tag takes no space in the layout.
        if (EmptyCheckUtil.hasText(data.user_tag)) {
            userTag.setVisibility(VISIBLE);
            userTag.setText(data.user_tag);
        } else {
            userTag.setVisibility(GONE);
        }

        motto.setText(data.desc);

        if (quizType.equals("single")) {
            singleBox.setVisibility(VISIBLE);
            totalDiamond.setVisibility(GONE);
            costTime.setText(data.time_cost);
            receive.setText(data.receive);
            rank.setText(data.ranking);
            diamond.setText(data.receive_kind);
        } else {
            singleBox.setVisibility(GONE);
            totalDiamond.setVisibility(VISIBLE);
            totalDiamond.setText(data.total_diamond);
        }

        pk.setText(data.info);
    }

    public static void fetchAndShare(Context context, String quizId, String type, String shareId, JSONArray channels, boolean push) {
        // The dialog is shown before the request is enqueued, and each callback below dismisses it
        // first, so it closes on success, error and failure alike.
        final Dialog dialog = AppUtil.showProgressDialog(context, "正在获取分享数据");

        RetrofitManager.getInstance().getApi().getQuizAnswer(quizId, type)
                .enqueue(new Callback<BaseResponse<QuizAnswerResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<QuizAnswerResponse>> call, Response<BaseResponse<QuizAnswerResponse>> response) {
                        AppUtil.safeDismiss(dialog);

                        // Retrofit gives a null body for non-2xx HTTP responses, so those end
                        // silently once the dialog is closed.
                        if (response.body() != null) {
                            BaseResponse<QuizAnswerResponse> result = response.body();
                            QuizAnswerResponse data = result.data;
                            // A state of 200 in the app's envelope means success. Any other state
                            // shows data.error_msg only when data exists and the message has text.
                            if (result.state == 200) {
                                QuizShareView shareView = new QuizShareView(context);
                                shareView.bind(result.data, type);
                                generateShareImage(shareView, context, quizId, shareId, channels, push);
                            } else {
                                if (data != null && EmptyCheckUtil.hasText(data.error_msg)) {
                                    ToastUtil.showToast(context, data.error_msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<QuizAnswerResponse>> call, Throwable t) {
                        // A network failure only closes the dialog and shows no message.
                        AppUtil.safeDismiss(dialog);
                    }
                });
    }

    /**
     * Passes quizId as the share id and the literal "quiz" as the share kind, with no channels and
     * push off.
     */
    public static void shareQuiz(QuizShareView quizShareView, Context context, String quizId) {
        generateShareImage(quizShareView, context, quizId, "quiz", null, false);
    }

    private static void generateShareImage(final QuizShareView quizShareView,
                                           final Context context,
                                           final String shareId,
                                           final String shareKind,
                                           final JSONArray channels,
                                           final boolean push) {
        // The AsyncTask callbacks run in order. onPreExecute shows the dialog on the main thread,
        // doInBackground waits and renders off it, and onPostExecute returns to the main thread to
        // share or report.
        new AsyncTask<String, Integer, Boolean>() {
            Dialog dialog;
            String photoPath;
            String userPath;

            @Override
            protected void onPreExecute() {
                dialog = AppUtil.showProgressDialog(context, "正在生成分享图片");
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // wait for the avatar to load, giving up after 60 seconds
                int loadingTime = 0;
                // Polls every 300 ms and gives up after 200 polls (60,000 ms) by returning false,
                // which leads to the failure toast. An interrupt is only printed, and the loop
                // keeps counting.
                while (!quizShareView.imageLoaded) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    loadingTime += 300;

                    if (loadingTime >= 60 * 1000) {
                        return false;
                    }
                }

                // The card is rendered at a fixed pixel size, whatever the screen size is.
                int shareImageWidth = 1000;
                int shareImageHeight = 800;
                Bitmap bitmap = ImageUtil.INS.createBitmap(quizShareView, shareImageWidth, shareImageHeight);

                // photoPath is relative, for example "photos/" + userImageDir + "/" + uuid +
                // ".jpg". userPath prefixes it with the user root dir, and both are written under
                // rootDir at JPEG quality 80.
                photoPath = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                userPath = AppConfig.getUserRootDir() + photoPath;

                ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + photoPath, 80);
                // Only the second save decides success, while photoPath, not userPath, is what
                // gets shared.
                return ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + userPath, 80);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onResult(result);
            }

            // The dialog is dismissed before branching, so it closes whether sharing starts or the
            // toast is shown.
            protected void onResult(Boolean result) {
                AppUtil.safeDismiss(dialog);

                if (result) {
                    new NewShareActivity.ShareParams(context, shareId, shareKind)
                            .setSharePicPath(photoPath)
                            .setChannels(channels)
                            .setPushFlag(push)
                            .share();
                } else {
                    ToastUtil.showToast(context, "生成分享图片失败");
                }
            }

        }.execute();
    }

}
