/*
 * Inflates a tip layout into itself and exposes one action text view. A tap on that view disables
 * it briefly through ClickDebouncer, then calls the registered OnNextListener if one is set.
 * ButterKnife fills mActionTv during inflation, before the click listener is attached.
 */
package cn.galvivo.modules.topic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.util.ClickDebouncer;

public class ShowTipView extends RelativeLayout {
    private OnNextListener listener;

    @BindView(R.id.tv_action)
    TextView mActionTv;

    /**
     * Only attribute-based constructors are declared, so the view is created from XML layouts.
     */
    public ShowTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_show_tip,this,true);
        // Must run before mActionTv is used; otherwise that field is still null.
        ButterKnife.bind(this,view);

        mActionTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps rapid repeated taps from firing onNext several times in a row.
                ClickDebouncer.disableViewBriefly(view);
                // Taps before a listener is set do nothing.
                if (listener != null) {
                    listener.onNext();
                }
            }
        });
    }

    public interface OnNextListener {
        void onNext();
    }

    public void setOnGonNextListener(OnNextListener listener) {
        this.listener = listener;
    }
}
