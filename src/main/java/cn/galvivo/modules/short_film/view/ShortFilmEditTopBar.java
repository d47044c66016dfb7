/*
 * A top bar for the short-film editor holding a back icon, a right text button and a save-draft
 * button from its own layout. All three buttons report to one onClick, which compares the clicked
 * view by identity and forwards to the registered back or save listener. Missing listeners simply
 * make the click do nothing. The right and save buttons are exposed so callers can change their
 * text or attach their own handling.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.util.ClickDebouncer;

public class ShortFilmEditTopBar extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageView leftButton;
    private TextView rightButton;
    private TextView saveDraftButton;

    private BackKeyClickListener backKeyListener;
    private SaveClickListener saveClickListener;


    public ShortFilmEditTopBar(Context context) {
        this(context, null);
    }

    public ShortFilmEditTopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortFilmEditTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot true, so the buttons become children of this bar and
        // findViewById can reach them.
        LayoutInflater.from(context).inflate(R.layout.short_film_edit_top_bar, this, true);
        leftButton = (ImageView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (TextView) findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);
        saveDraftButton = (TextView) findViewById(R.id.save_draft_btn);
        saveDraftButton.setOnClickListener(this);
    }

    /**
     * Clicks on this button trigger no callback inside the bar, so callers needing behaviour
     * attach it through this getter.
     */
    public TextView getRightButton() {
        return rightButton;
    }

    public TextView getSaveDraftBtn() {
        return saveDraftButton;
    }

    public void setOnSaveClickListener(SaveClickListener listener) {
        saveClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each branch checks its own view and listener, so a click with no registered listener is
        // silently ignored.
        if (v == leftButton && backKeyListener != null) {
            backKeyListener.onBackKeyClick();
        }

        if (v == saveDraftButton && saveClickListener != null) {
            // The view goes through ClickDebouncer before the save callback runs.
            ClickDebouncer.disableViewBriefly(v);
            saveClickListener.onSaveClick();
        }

        if (v == rightButton) {
        }
    }

    /**
     * Replaces any earlier back listener; passing null turns the back button into a no-op.
     */
    public void setOnBackKeyClickListener(BackKeyClickListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    /**
     * 留给外面定制返回键监听
     */
    public interface BackKeyClickListener {
        void onBackKeyClick();
    }

    /**
     * 点击保存时回调
     */
    public interface SaveClickListener {
        void onSaveClick();
    }


}
