/*
 * Extends the music list with one trailing search row, present unless isLocked is true. Tapping
 * its search text calls onSearchClick, and all other binding and clicks fall through to
 * MusicAdapter.
 */
package cn.galvivo.ui.adapter;

import android.content.Context;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.modules.shoot.capture.MusicPlayer;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class ShootMusicAdapter extends MusicAdapter {
    /**
     * The row count depends on this flag, so after changing it the adapter must be notified for
     * the search row to appear or vanish.
     */
    public boolean isLocked;

    public ShootMusicAdapter(Context context, MusicPlayer player) {
        super(context, player);
    }

    @Override
    public void bindMusic(MusicHolder holder, int position, boolean isEdit) {
        // The extra last row shows only the search text; MusicAdapter.bindMusic restores these
        // views if the holder is reused for a song.
        if (!isLocked && position == getAdapterItemCount() - 1) {
            holder.bottomDivider.setVisibility(View.GONE);

            holder.searchText.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.GONE);
            holder.artistText.setVisibility(View.GONE);
            holder.addText.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            holder.tagImage.setVisibility(View.GONE);
            holder.controlBox.setVisibility(View.GONE);
        } else {
            super.bindMusic(holder, position, isEdit);
        }
    }

    @Override
    public int getAdapterItemCount() {
        // Twelve songs give 13 rows when unlocked, and an empty list gives none, not even the
        // search row; the inherited load-more check uses this count, so it fires one row later
        // when unlocked.
        return CollectionUtil.isNotEmpty(musicList) ? (isLocked ? musicList.size() : musicList.size() + 1) : 0;
    }

    @Override
    public void onClick(View v) {
        // The search text is handled here before any row-tap logic.
        if (v.getId() == R.id.tv_search) {
            if (actionListener != null) {
                actionListener.onSearchClick();
            }
        } else {
            super.onClick(v);
        }
    }
}
