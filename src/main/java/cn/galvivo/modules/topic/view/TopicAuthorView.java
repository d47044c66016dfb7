/*
 * Inflates the author-head layout into this RelativeLayout when it is constructed. It keeps no
 * references to the child views and adds no behaviour of its own.
 */
package cn.galvivo.modules.topic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cn.galvivo.R;

/**
 * 话题作者View
 */
public class TopicAuthorView extends RelativeLayout {
    public TopicAuthorView(Context context) {
        // Code-created and XML-created instances all pass through the three-argument constructor,
        // so each one is inflated exactly once.
        this(context, null);
    }

    public TopicAuthorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopicAuthorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_author_head, this, true);
    }
}
