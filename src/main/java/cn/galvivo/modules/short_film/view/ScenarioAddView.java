/*
 * Shows a full-screen overlay of up to six image boxes for choosing what to add to a short film.
 * The type-to-logo map is loaded from a stored JSON preference, and bundled drawables serve as
 * fallbacks. Whether the film already has a head decides which types fill the boxes and in what
 * order. Each box's tag carries its type, and a click passes that type to the listener, or "0" for
 * a tap on the background. Boxes slide up from below the screen with staggered delays on show and
 * slide back on hide. The view turns invisible 400 ms after hiding starts, and the animating flag
 * turns repeated hide calls into no-ops.
 */
package cn.galvivo.modules.short_film.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.short_film.bean.AddItemsInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.event.Analytics;

import com.google.gson.Gson;

import java.util.HashMap;

public class ScenarioAddView extends RelativeLayout implements View.OnClickListener {

    private final Context context;

    public interface ScenarioAddItemListener {
        void onItemSelected(String item);
    }

    private View background;
    private ImageView box1;
    private ImageView box2;
    private ImageView box3;
    private ImageView box4;
    private ImageView box5;
    private ImageView box6;

    private int box1Top;
    private int box3Top;
    private int box5Top;
    private int screenHeight;
    private Handler handler;
    private ScenarioAddItemListener listener;
    /**
     * Keyed by item type string; filled only from the stored preference, so it stays empty when
     * nothing valid was stored.
     */
    private HashMap<String, String> logoUrls = new HashMap<>();
    /**
     * Bundled drawables per type, used directly when no logo URLs exist and passed to ImageLoader
     * otherwise.
     */
    private ArrayMap<String, Integer> iconResIds = new ArrayMap<>();

    private int animDuration = 800;
    /**
     * Set by hide and cleared only when its delayed finish runs, so calls to hide during those 400
     * ms return at once.
     */
    private boolean animating = false;


    public ScenarioAddView(Context context) {
        super(context);
        this.context = context;
        loadConfig();
        initLayout();
    }

    private void loadConfig() {
        // An empty or missing preference makes Gson return null, which skips the loop and leaves
        // logoUrls empty. A type listed twice keeps the last URL.
        String addList = MyPreference.INSTANCE.getAttributeString("ADD_ITEMS_LIST", "");
        Gson gson = new Gson();
        AddItemsInfo info = gson.fromJson(addList, AddItemsInfo.class);
        if (info != null) {
            for (AddItemsInfo.AddItemsBean bean : info.getAdd_items()) {
                logoUrls.put(bean.getType(), bean.getLogo_url());
            }
        }
        iconResIds.put("head", R.drawable.short_film_title);
        iconResIds.put("normal", R.drawable.short_film_video);
        iconResIds.put("photo", R.drawable.short_film_photo);
        iconResIds.put("text", R.drawable.short_film_sub);
        iconResIds.put("scene", R.drawable.short_film_mater);
        iconResIds.put("ae", R.drawable.short_film_custom);
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_scenario_add_new, this);
        setFocusable(true);
        setFocusableInTouchMode(true);

        handler = new Handler();
        screenHeight = MyApplication.getScreenRect().height();

        setupBoxes();
        bindClicks();
        getPosition();
    }

    private void setupBoxes() {
        background = findViewById(R.id.background);
        box1 = (ImageView) findViewById(R.id.box_1);
        box2 = (ImageView) findViewById(R.id.box_2);
        box3 = (ImageView) findViewById(R.id.box_3);
        box4 = (ImageView) findViewById(R.id.box_4);
        box5 = (ImageView) findViewById(R.id.box_5);
        box6 = (ImageView) findViewById(R.id.box_6);
        // Every box starts a full screen height below its place at 0.3 alpha, the same values
        // animateIn starts from, so the first show does not jump.
        box1.setTranslationY(screenHeight);
        box1.setAlpha(0.3f);
        box2.setTranslationY(screenHeight);
        box2.setAlpha(0.3f);
        box3.setTranslationY(screenHeight);
        box3.setAlpha(0.3f);
        box4.setTranslationY(screenHeight);
        box4.setAlpha(0.3f);
        box5.setTranslationY(screenHeight);
        box5.setAlpha(0.3f);
        box6.setTranslationY(screenHeight);
        box6.setAlpha(0.3f);
        // Without a head, the slots hold head, normal, photo, text, scene and ae. With a head,
        // every type moves up one slot and head is dropped. The drawable-only branch never offers
        // ae, so it shows one fewer box.
        if(logoUrls == null || logoUrls.isEmpty()) {
            if (!ShortFilmJSONManager.INS.hasFilmHead()) {
                box1.setImageResource(iconResIds.get("head"));
                box2.setImageResource(iconResIds.get("normal"));
                box3.setImageResource(iconResIds.get("photo"));
                box4.setImageResource(iconResIds.get("text"));
                box5.setImageResource(iconResIds.get("scene"));
                box6.setVisibility(View.GONE);
            } else {
                box1.setImageResource(iconResIds.get("normal"));
                box2.setImageResource(iconResIds.get("photo"));
                box3.setImageResource(iconResIds.get("text"));
                box4.setImageResource(iconResIds.get("scene"));
                box5.setVisibility(View.GONE);
                box6.setVisibility(View.GONE);
            }
        }else {
            if (!ShortFilmJSONManager.INS.hasFilmHead()) {
                ImageLoader.loadImage(context, logoUrls.get("head"), iconResIds.get("head"), box1);
                ImageLoader.loadImage(context, logoUrls.get("normal"), iconResIds.get("normal"), box2);
                ImageLoader.loadImage(context, logoUrls.get("photo"), iconResIds.get("photo"), box3);
                ImageLoader.loadImage(context, logoUrls.get("text"), iconResIds.get("text"), box4);
                ImageLoader.loadImage(context, logoUrls.get("scene"), iconResIds.get("scene"), box5);
                // The ae box appears only when a logo URL for ae was configured.
                if (TextUtils.isEmpty(logoUrls.get("ae"))) {
                    box6.setVisibility(View.GONE);
                } else {
                    ImageLoader.loadImage(context, logoUrls.get("ae"), iconResIds.get("ae"), box6);
                    box6.setVisibility(View.VISIBLE);
                }
            } else {
                ImageLoader.loadImage(context, logoUrls.get("normal"), iconResIds.get("normal"), box1);
                ImageLoader.loadImage(context, logoUrls.get("photo"), iconResIds.get("photo"), box2);
                ImageLoader.loadImage(context, logoUrls.get("text"), iconResIds.get("text"), box3);
                ImageLoader.loadImage(context, logoUrls.get("scene"), iconResIds.get("scene"), box4);
                if (TextUtils.isEmpty(logoUrls.get("ae"))) {
                    box5.setVisibility(View.GONE);
                } else {
                    ImageLoader.loadImage(context, logoUrls.get("ae"), iconResIds.get("ae"), box5);
                    box5.setVisibility(View.VISIBLE);
                }
                box6.setVisibility(View.GONE);
            }
        }

        setTextTag(ShortFilmJSONManager.INS.hasFilmHead());
    }

    /**
     * onItemClicked reads these tags, so they must follow the same slot order as the images above.
     * With a head, box6 gets no tag but is hidden.
     */
    private void setTextTag(boolean hasFilmHead) {
        if (!hasFilmHead) {
            box1.setTag("head");
            box2.setTag("normal");
            box3.setTag("photo");
            box4.setTag("text");
            box5.setTag("scene");
            box6.setTag("ae");
        } else {
            box1.setTag("normal");
            box2.setTag("photo");
            box3.setTag("text");
            box4.setTag("scene");
            box5.setTag("ae");
        }
    }

    private void bindClicks() {
        background.setOnClickListener(this);
        box1.setOnClickListener(this);
        box2.setOnClickListener(this);
        box3.setOnClickListener(this);
        box4.setOnClickListener(this);
        box5.setOnClickListener(this);
        box6.setOnClickListener(this);
    }

    /**
     * Each top is read once after the first layout, and the listener then removes itself so later
     * layouts do not overwrite it. Until that layout the tops stay 0. box2, box4 and box6 reuse
     * the top of box1, box3 and box5 respectively.
     */
    private void getPosition() {
        box1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                box1Top = box1.getTop();
                box1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        box3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                box3Top = box3.getTop();
                box3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        box5.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                box5Top = box5.getTop();
                box5.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // hide runs first and sets animating, so the second hide inside selectItem returns at once
        // and the listener still receives "0".
        if (v == background) {
            hide();
            selectItem("0");
        } else if (v == box1 || v == box2 || v == box3 || v == box4 || v == box5 || v == box6) {
            onItemClicked(v);
        }
    }

    private void onItemClicked(View v) {
        // Dispatches on the tag and not on the view, so the same box can mean head or normal
        // depending on hasFilmHead. An unknown tag matches no case and does nothing.
        switch ((String) v.getTag()) {
            case "head":
                Analytics.reportTimedEventStepOnly(110500, 110545);
                selectItem("head");
                StatUtils.recordEvent(20220);
                break;
            case "normal":
                Analytics.reportTimedEventStepOnly(110500, 110541);
                selectItem("normal");
                StatUtils.recordEvent(20221);
                break;
            case "photo":
                Analytics.reportTimedEventStepOnly(110500, 110542);
                selectItem("photo");
                StatUtils.recordEvent(20222);
                break;
            case "text":
                Analytics.reportTimedEventStepOnly(110500, 110543);
                selectItem("text");
                StatUtils.recordEvent(20223);
                break;
            case "scene":
                Analytics.reportTimedEventStepOnly(110500, 110544);
                selectItem("scene");
                StatUtils.recordEvent(20224);
                break;
            // Unlike the other types, ae reports no Analytics step and only records its stat
            // event.
            case "ae":
                selectItem("ae");
                StatUtils.recordEvent(21000);
                break;
        }
    }

    /**
     * The listener is notified before the exit animation starts; with no listener set, the view
     * still hides.
     */
    private void selectItem(String itemId) {
        if (listener != null) {
            listener.onItemSelected(itemId);
        }
        hide();
    }

    private void finishHide() {
        Analytics.onServiceStop(ScenarioAddView.class, null);
        this.clearFocus();
        // INVISIBLE keeps the view's layout, so the captured tops stay valid for the next show.
        setVisibility(View.INVISIBLE);
    }

    public void hide() {
        if (animating) {
            return;
        }

        animating = true;

        // Boxes leave in reverse order: box1 starts at 300 ms and box6 at 50 ms, each over 200 ms,
        // so the last box to start is the first on screen.
        animateOut(box1, 300, box1Top);
        animateOut(box2, 250, box1Top);

        animateOut(box3, 200, box3Top);
        animateOut(box4, 150, box3Top);

        animateOut(box5, 100, box5Top);

        // With a head, box6 is GONE and was never animated in, so it is skipped here too.
        if (!ShortFilmJSONManager.INS.hasFilmHead()) {
            animateOut(box6, 50, box5Top);
        }

        // After 400 ms the view is made invisible and the flag is cleared; any hide call before
        // then is ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishHide();
                animating = false;
            }
        }, 400);
    }


    /**
     * There is no animating check here, so calling show during a hide still queues the entry
     * animations.
     */
    public void show() {
        Analytics.onServiceStart(ScenarioAddView.class, null);
        setVisibility(View.VISIBLE);
        // The view was made focusable in initLayout, so taking focus lets dispatchKeyEvent receive
        // the back key.
        requestFocus();
        // Entry is staggered by 50 ms per box; with six boxes the last one starts at 250 ms and
        // finishes at 1050 ms, given the 800 ms duration.
        animateIn(box1, 0, box1Top);
        animateIn(box2, 50, box1Top);
        animateIn(box3, 100, box3Top);
        animateIn(box4, 150, box3Top);
        animateIn(box5, 200, box5Top);

        if (!ShortFilmJSONManager.INS.hasFilmHead()) {
            animateIn(box6, 250, box5Top);
        }
    }

    private void animateIn(final View view, long delay, final int yTop) {
        view.clearAnimation();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The box moves from a screen height below to a translationY equal to the captured
                // top. The 0.6 tension makes it dip slightly before it starts and overshoot before
                // settling.
                ObjectAnimator translationAnim = ObjectAnimator.ofFloat(view, "translationY", screenHeight, yTop);
                translationAnim.setDuration(animDuration);
                translationAnim.setInterpolator(new AnticipateOvershootInterpolator(0.6f));
                translationAnim.start();

                // Alpha keyframes are evenly spaced: 0.3 to 0.5 over the first 400 ms, then to 1
                // over the next 400 ms.
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 0.5f, 1f);
                alphaAnim.setDuration(animDuration);
                alphaAnim.start();
            }
        }, delay);
    }

    private void animateOut(final View view, long delay, final int yTop) {
        view.clearAnimation();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The exit is the reverse of animateIn, over 200 ms with the animator's default
                // interpolator.
                ObjectAnimator translationAnim = ObjectAnimator.ofFloat(view, "translationY", yTop, screenHeight);
                translationAnim.setDuration(200);
                translationAnim.start();

                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f);
                alphaAnim.setDuration(200);
                alphaAnim.start();
            }
        }, delay);
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Back is consumed for both its down and up events, so hide runs twice, and the second
        // call is absorbed by the animating flag.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            hide();
            return true;
        } else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    /**
     * Only one listener is held, and a later call replaces it; passing null stops notifications
     * but clicks still hide the view.
     */
    public void setScenarioAddItemListener(ScenarioAddItemListener listener) {
        this.listener = listener;
    }
}
