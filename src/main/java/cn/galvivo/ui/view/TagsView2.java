/*
 * Shows a JSON array of strings as rows of clickable tag labels that wrap to the container's
 * width, and passes each tap to an OnTagClickListener. loadTags clears the container, waits until
 * the container has been measured, then hands each tag to addTag. addTag estimates the tag's width
 * and either adds it to the current row or starts a new one. currentRow and currentRowWidth hold
 * the row being filled, so they are only valid during one loadTags pass.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class TagsView2 extends LinearLayout implements View.OnClickListener {
    private OnTagClickListener tagClickListener;
    /**
     * Estimated pixel width of the tags already in currentRow; zero makes addTag open a new row.
     */
    private int currentRowWidth = 0;
    private LinearLayout tagsContainer;
    private LinearLayout currentRow;
    private Context context;
    public interface OnTagClickListener {
        void onTagClick(View tagView);
    }

    public TagsView2(Context context) {
        super(context);
        init(context);
    }

    public TagsView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public TagsView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c) {
        context = c;
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and findViewById below can find the tags container.
        LayoutInflater.from(c).inflate(R.layout.view_tags2, this, true);
        tagsContainer = findViewById(R.id.tags);
    }

    public void setOnTagClickListener(OnTagClickListener l) {
        tagClickListener = l;
    }

    public void loadTags(final String tagsJson) {
        tagsContainer.removeAllViews();
        currentRowWidth = 0;
        // Before the first layout pass the measured width is 0, so the call retries itself every
        // 100 ms with the same JSON until a width is known.
        int w = tagsContainer.getMeasuredWidth();

        if (w == 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTags(tagsJson);
                }
            }, 100);
            return;
        }

        // Usable row width without horizontal padding; for example, a 1080 px container with 24 px
        // padding on each side gives 1032.
        int width = w - tagsContainer.getPaddingLeft() - tagsContainer.getPaddingRight();
        currentRow = createRow(width);
        tagsContainer.addView(currentRow);
        try {
            // Null or empty input adds no tags. A parse error is only printed, and tags added
            // before the error stay on screen.
            if (EmptyCheckUtil.hasText(tagsJson)) {
                JSONArray data = new JSONArray(tagsJson);
                for (int i = 0; i < data.length(); i++) {
                    String tag = data.getString(i);
                    addTag(tag, tagsContainer, width);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addTag(String tag, LinearLayout parent, int parentWidth) {
        View tagItem = LayoutInflater.from(context).inflate(R.layout.tag_item2, null);
        TextView tag_name = tagItem.findViewById(R.id.tag_name);
        tag_name.setSingleLine(true);
        tag_name.setOnClickListener(this);
        tag_name.setText(tag);
        // Width is estimated from the text alone plus a fixed 46dp, measured before the item is
        // laid out.
        float tw = tag_name.getPaint().measureText(tag) + AppUtil.dp2px(46);
        // A tag starts a new row when the row is empty or the tag would overflow it. For example,
        // with parentWidth 1000, currentRowWidth 700 and tw 350, the total is 1050 > 1000, so a
        // new row opens. A tag wider than parentWidth still gets a row to itself.
        if (currentRowWidth <= 0 || (currentRowWidth + tw) > parentWidth) {
            currentRowWidth = 0;
            currentRow = createRow(parentWidth);
            currentRow.addView(tagItem);
            currentRowWidth += tw;
            parent.addView(currentRow);
        } else {
            currentRow.addView(tagItem);
            currentRowWidth += tw;
        }
    }

    private LinearLayout createRow(int parentWidth) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Every row is given the full content width and centres its tags vertically.
        row.setLayoutParams(new LayoutParams(parentWidth, LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void onClick(View v) {
        // Only the tag TextViews register this listener, and the TextView itself is passed on, so
        // the receiver can read its text.
        if (v.getId() == R.id.tag_name && tagClickListener != null) {
            tagClickListener.onTagClick(v);
        }
    }
}
