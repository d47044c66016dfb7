/*
 * Lays out tag labels parsed from a JSON array string into fixed-height rows, and lets the user
 * collapse the box to one row or expand it to all rows. setTags sizes the container from the
 * screen width; addTagItem then measures each label and starts a new row when the label would not
 * fit, counting rows in rowCount. The expand buttons call setTagsBox, whose expanded height
 * depends on that rowCount, so setTags must run first. Taps on tag labels are forwarded to the
 * OnTagClickListener.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;

import org.json.JSONArray;
import org.json.JSONException;

// 标签Box
public class TagsView extends LinearLayout implements View.OnClickListener {

    protected ImageView expandUpView;
    protected ImageView expandDownView;
    private LinearLayout tagsContainer;
    private Context context;
    private OnTagClickListener tagClickListener;

    /**
     * Running width of the row being filled, and that row itself; both are reset by setTags and
     * advanced by addTagItem.
     */
    private int currentRowWidth = 0;
    private LinearLayout currentRow;
    /**
     * Number of rows built by the last setTags, starting at 1 for the first, empty row.
     */
    private int rowCount = 1;

    public TagsView(Context context) {
        super(context);
        init(context);
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.view_tags, this, true);

        tagsContainer = (LinearLayout) findViewById(R.id.tags);

        expandUpView = (ImageView) findViewById(R.id.expand_up);
        expandUpView.setOnClickListener(this);

        expandDownView = (ImageView) findViewById(R.id.expand_down);
        expandDownView.setOnClickListener(this);

    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.tagClickListener = onTagClickListener;
    }

    public interface OnTagClickListener {
        /**
         * 标签的点击
         **/
        public void onTagClick(View v);

    }

    public void setTags(String tagStr) {
        DebugLog.print("----------------------------------------tagStr: "
                + tagStr);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tagsContainer
                .getLayoutParams();
        // Screen width less 101dp: with density 2 on a 720px-wide screen this gives 720 - 202 =
        // 518px.
        Float tagWidth = MyApplication.getScreenRect().width() - 101 * MyApplication.getScreenDensity();
        int container_Width = tagWidth.intValue();// 父容器的宽度
        lp.width = container_Width;// 宽度
        tagsContainer.setLayoutParams(lp);

        // Every call rebuilds from scratch: the old rows are removed and one empty row is added
        // before any tag.
        tagsContainer.removeAllViews();
        currentRowWidth = 0;
        rowCount = 1;
        currentRow = createRow(container_Width);
        tagsContainer.addView(currentRow);

        // Without text only the empty row remains; if parsing fails, the stack trace is printed
        // and the box is left with whatever rows exist at that point.
        if(EmptyCheckUtil.hasText(tagStr)){
            try {
                JSONArray tagsArray = new JSONArray(tagStr);
                for (int i = 0; i < tagsArray.length(); i++) {
                    addTagItem(tagsArray.getString(i), tagsContainer, container_Width);
                }
                // With a single row the up arrow is hidden; the down arrow's visibility is not
                // changed here.
                if (rowCount == 1) {
                    expandUpView.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //　添加一个标签
    private void addTagItem(String label, LinearLayout parent, int container_Width) {
        View tagView = LayoutInflater.from(context).inflate(R.layout.tag_item,null);
        TextView textView = (TextView) tagView.findViewById(R.id.tag_name);
        textView.setSingleLine(true);
        textView.setOnClickListener(this);// textview点击

        textView.setText(label);// 改变文本内容
        Paint paint = textView.getPaint();
        Float labelWidth = paint.measureText(label);

        // Text width plus 30dp of padding, so 100px of text at density 2 counts as 160px.
        labelWidth += 30 * MyApplication.getScreenDensity();//计算宽度

        // The 15 is subtracted without density scaling, letting a tag overrun the width slightly.
        // With a 518px row and 160px tags, three fit (480px); a fourth would need 480 + 160 - 15 =
        // 625px, so it opens a new row.
        if (currentRowWidth + labelWidth - 15 <= container_Width) {
            currentRow.addView(tagView);
            currentRowWidth += labelWidth;
        } else {
            // A new row always accepts its first tag, even one wider than the container.
            currentRowWidth = 0;
            currentRow = createRow(container_Width);
            currentRow.addView(tagView);
            currentRowWidth += labelWidth;
            parent.addView(currentRow);
            rowCount += 1;
        }
    }

    private LinearLayout createRow(int parentWidth) {
        LinearLayout row = new LinearLayout(context);
        // Every row is 50dp high, truncated to whole pixels; setTagsBox uses the same height.
        Float tagHeight = 50 * MyApplication.getScreenDensity();
        LayoutParams rowParams = new LayoutParams(parentWidth,
                tagHeight.intValue());
        row.setLayoutParams(rowParams);
        return row;
    }

    @Override
    public void onClick(View v) {
        // All tag labels share the tag_name id, so the listener receives the tapped TextView,
        // whose text is its label.
        if (v.getId() == R.id.tag_name) {
            if(tagClickListener != null){
                tagClickListener.onTagClick(v);
            }
        }
        if (v == expandUpView) {
            setTagsBox(false);
        }
        if (v == expandDownView) {
            setTagsBox(true);
        }
    }

    private void setTagsBox(boolean isDown) {
        // The cast requires this view's parent to give it LinearLayout.LayoutParams.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        Float tagHeight = 50 * MyApplication.getScreenDensity();
        if (isDown) {
            // Expanded height is the row count times the truncated row height, e.g. 3 rows at
            // density 1.5 give 3 * 75 = 225px.
            lp.height = rowCount * tagHeight.intValue();
            setLayoutParams(lp);
            expandUpView.setVisibility(View.VISIBLE);
            expandDownView.setVisibility(View.INVISIBLE);
        } else {
            // Collapsed to the height of a single row.
            lp.height = tagHeight.intValue();
            setLayoutParams(lp);
            expandUpView.setVisibility(View.INVISIBLE);
            expandDownView.setVisibility(View.VISIBLE);
        }
    }

}
