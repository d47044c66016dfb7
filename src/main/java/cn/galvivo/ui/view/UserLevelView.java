/*
 * Compound badge that inflates view_user_level and shows an icon plus a "Lv" text label, both
 * styled by the level's band of ten.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

public class UserLevelView extends RelativeLayout {
    private Context context;
    private View rootView;

    private ImageView levelIcon;
    private TextView levelText;

    public UserLevelView(Context context) {
        this(context, null);
    }

    public UserLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_user_level, this, true);

        levelIcon = (ImageView)rootView.findViewById(R.id.iv_first);
        levelText = (TextView)rootView.findViewById(R.id.tv_second);
    }

    /**
     * Bands run ≤10, 11–20, 21–30 and so on up to ≥61; zero and negative levels fall into the
     * lowest band. Example: level 35 matches >= 31 first, giving the host_level_41 icon, the
     * host_level_40 background and the text "Lv35".
     */
    public void setUserLevel(int level) {
        levelText.setText("Lv" + level);
        if(level >= 61) {
            levelIcon.setImageResource(R.drawable.host_level_68);
            levelText.setBackgroundResource(R.drawable.host_level_70);
        } else if(level >= 51) {
            levelIcon.setImageResource(R.drawable.host_level_61);
            levelText.setBackgroundResource(R.drawable.host_level_60);
        } else if(level >= 41) {
            levelIcon.setImageResource(R.drawable.host_level_51);
            levelText.setBackgroundResource(R.drawable.host_level_50);
        } else if(level >= 31) {
            levelIcon.setImageResource(R.drawable.host_level_41);
            levelText.setBackgroundResource(R.drawable.host_level_40);
        } else if(level >= 21) {
            levelIcon.setImageResource(R.drawable.host_level_31);
            levelText.setBackgroundResource(R.drawable.host_level_30);
        } else if(level >= 11) {
            levelIcon.setImageResource(R.drawable.host_level_21);
            levelText.setBackgroundResource(R.drawable.host_level_20);
        } else {
            levelIcon.setImageResource(R.drawable.host_level_11);
            levelText.setBackgroundResource(R.drawable.host_level_10);
        }
    }
}
