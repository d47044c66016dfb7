/*
 * RecyclerView holder that keeps its item view as contentView when the caller marks it as content;
 * otherwise contentView stays null.
 */
package cn.galvivo.ui.view.v4;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public View contentView;

    public ItemViewHolder(View itemView, boolean isContentView) {
        super(itemView);
        if (isContentView) {
            this.contentView = itemView;
        }
    }
}
