package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.Medals;
import cn.galvivo.modules.main.ui.activity.MedalInfoActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

/**
 * Head of the medal page: how many medals are lit, the progress towards the next one, the help
 * link and the medals the user owns (each opens its detail).
 */
public class MedalHeaderView extends LinearLayout {
    private Context context;
    private TextView countView;
    private ProgressBar progressBar;
    private TextView helpView;
    private LinearLayout myMedalBox;

    public MedalHeaderView(Context context) {
        super(context);
        init(context);
    }

    public MedalHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_medal_header, this, true);
        countView = (TextView) findViewById(R.id.medal_count);
        progressBar = (ProgressBar) findViewById(R.id.medal_progress);
        helpView = (TextView) findViewById(R.id.medal_help);
        myMedalBox = (LinearLayout) findViewById(R.id.my_medal_box);
    }

    public void setMedals(final Medals medals) {
        countView.setText(context.getString(R.string.medal_active_count, medals.active_count));
        progressBar.setProgress(medals.progress);
        if (medals.help_info != null && EmptyCheckUtil.hasText(medals.help_info.help_text)) {
            helpView.setVisibility(View.VISIBLE);
            helpView.setText(medals.help_info.help_text);
            helpView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (medals.help_info.route != null) {
                        UnifyJumpHandler.INS.jump(context, medals.help_info.route, false);
                    }
                }
            });
        } else {
            helpView.setVisibility(View.GONE);
        }
        myMedalBox.removeAllViews();
        if (EmptyCheckUtil.hasCollectionItems(medals.my_medals)) {
            for (final Medals.MedalInfo medal : medals.my_medals) {
                View item = LayoutInflater.from(context).inflate(R.layout.item_sub_medal, myMedalBox, false);
                ImageLoader.loadImageDirect(context, medal.logo_url, R.color.white,
                        (ImageView) item.findViewById(R.id.sub_medal_image));
                ((TextView) item.findViewById(R.id.sub_medal_text)).setText(medal.desc);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MedalInfoActivity.start(context, medal.medal_id, medal.logo_url, false);
                    }
                });
                myMedalBox.addView(item);
            }
        }
    }
}
