/*
 * Binds the draggable list of story segments, each a photo, video or empty slot with an editable
 * subtitle. Typing writes straight into the bound StoryItem's subtitle, so the list data holds the
 * current text. The editable flag controls both subtitle focus and swipe gestures, but only rows
 * bound after setEditable is called pick it up, so callers need to refresh the list after changing
 * it.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.ui.views.SwipeLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class StoryEditAdapter extends BaseItemDraggableAdapter<StoryItem, BaseViewHolder> {

    private boolean editable = true;

    public StoryEditAdapter(List<StoryItem> data) {
        super(R.layout.item_story_edit, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, StoryItem item) {
        bindStoryItem(holder, item);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    protected void bindStoryItem(BaseViewHolder holder, final StoryItem item) {
        EditText editText = (EditText) holder.getView(R.id.text);
        if (editText != null) {
            // Rows are recycled, so the watcher from the previous bind is kept in the view's tag
            // and removed here; otherwise edits would also be written into the item that row
            // showed before.
            if (editText.getTag() instanceof TextWatcher) {
                editText.removeTextChangedListener((TextWatcher) editText.getTag());
            }
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    item.subtitle = s.length() > 0 ? s.toString() : "";
                }
            };
            editText.addTextChangedListener(textWatcher);
            editText.setTag(textWatcher);
            editText.setFocusable(editable);
            editText.setFocusableInTouchMode(editable);
        }
        // The watcher is already attached, so setting the text here also runs afterTextChanged and
        // writes this same text back into item.subtitle.
        holder.setText(R.id.text, item.subtitle)
                .setVisible(R.id.img_video_flag, item.type.equals("videotype"))
                .addOnClickListener(R.id.img)
                .addOnClickListener(R.id.shoot_box)
                .addOnClickListener(R.id.image_box)
                .addOnClickListener(R.id.video_box)
                .addOnClickListener(R.id.material_box)
                .addOnClickListener(R.id.delete)
        ;
        // type must be non-null: photo rows load the local photo file, video rows the video
        // thumbnail, and any other type shows the add placeholder.
        if (item.type.equals("phototype")) {
            Glide.with(mContext).load(item.storyPhoto.localPath).into((ImageView) holder.getView(R.id.img));
        } else if (item.type.equals("videotype")) {
            Glide.with(mContext).load(item.storyVideo.thumbPath).into((ImageView) holder.getView(R.id.img));
        } else {
            holder.setImageResource(R.id.img, R.drawable.story_edit_add);
        }

        if (item.showSelectBox) {
            holder.getView(R.id.select_box).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.select_box).setVisibility(View.GONE);
        }

        SwipeLayout swipeLayout = (SwipeLayout) holder.getView(R.id.swipe_layout);
        swipeLayout.setSwipeEnabled(editable);
    }
}
