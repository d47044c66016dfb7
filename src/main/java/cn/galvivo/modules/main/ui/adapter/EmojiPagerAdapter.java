/*
 * Splits a flat array of emoji code points into ViewPager pages. Each page is a new seven-column
 * RecyclerView with 20 emoji slots plus a delete key, 21 cells in all. The outer adapter works out
 * the page count and builds the pages. The inner grid adapter maps each cell to an array index
 * through its page number. Each cell's holder reports clicks to the shared OnEmojiClickListener,
 * choosing the callback by which of its two child views is visible.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.EmojiUtils;

public class EmojiPagerAdapter extends PagerAdapter {
    /**
     * Emoji slots per page; the grid adds one extra cell after them for the delete key.
     */
    private int pageSize = 20;
    private int[] emojis;
    private Context context;
    private OnEmojiClickListener emojiListener;
    /**
     * Height of the emoji area. When positive, each cell gets a third of it, matching three rows
     * of seven. It is read as holders are created, so set it before pages are built.
     */
    public int itemHeight;

    public EmojiPagerAdapter(Context context, int[] emojis) {
        this.context = context;
        this.emojis = emojis;
    }

    public void setEmojiListener(OnEmojiClickListener emojiListener) {
        this.emojiListener = emojiListener;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last page still gets a page: 45 emojis give ceil(45 / 20.0) = 3
        // pages.
        return (int) Math.ceil(emojis.length * 1.0f / pageSize);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Each page is the RecyclerView itself, so the object returned by instantiateItem is the
        // view to remove.
        container.removeView((View) object);
    }

    public View createPage(ViewGroup parent, int position) {
        RecyclerView mainView = new RecyclerView(context);
        mainView.setLayoutManager(new GridLayoutManager(context, 7));
        EmojiGridAdapter adapter = new EmojiGridAdapter();
        adapter.page = position;
        mainView.setAdapter(adapter);
        // The page is added to the container here, as PagerAdapter requires of instantiateItem.
        parent.addView(mainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mainView;
    }


    private class EmojiGridAdapter extends RecyclerView.Adapter {
        public int page = 0;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEmoji((EmojiViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEmojiHolder(parent, viewType);
        }

        public EmojiViewHolder createEmojiHolder(ViewGroup parent, int viewType) {
            return new EmojiViewHolder(LayoutInflater.from(context).inflate(R.layout.item_emoji, parent, false));
        }

        public void bindEmoji(EmojiViewHolder holder, int position) {
            // Example: on page 2, position 4 maps to index 2 × 20 + 4 = 44.
            int index = page * pageSize + position;
            // the last cell of each page is the delete key
            if (position == pageSize) {
                holder.textView.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.VISIBLE);
            } else if (index >= emojis.length) {
                holder.textView.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.GONE);
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                holder.deleteView.setVisibility(View.GONE);
                holder.textView.setText(EmojiUtils.INS.getEmojiStringByUnicode(emojis[index]));
            }
        }

        @Override
        public int getItemCount() {
            // 20 emoji slots plus the delete key, on every page including the last.
            return pageSize + 1;
        }
    }

    private class EmojiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        private ImageView deleteView;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.emoji_text);
            deleteView = (ImageView) itemView.findViewById(R.id.emoji_del);
            if (itemHeight > 0) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.height = (int) (itemHeight / 3.F);
                itemView.setLayoutParams(layoutParams);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // When neither child is visible, as in a blank cell, a click does nothing.
            if (emojiListener == null) return;
            if (textView.getVisibility() == View.VISIBLE) {
                emojiListener.onEmojiClick(textView.getText());
            } else if (deleteView.getVisibility() == View.VISIBLE) {
                emojiListener.onDeleteClick();
            }
        }
    }

    public interface OnEmojiClickListener {
        void onEmojiClick(CharSequence emoji);

        void onDeleteClick();
    }
}
