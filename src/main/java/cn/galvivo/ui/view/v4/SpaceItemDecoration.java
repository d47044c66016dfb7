/*
 * Spaces list items by 2.5 dp on every side, doubling the gap on the outer edges of a two-column
 * grid.
 */
package cn.galvivo.ui.view.v4;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galvivo.util.AppUtil;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private float space = 2.5F;

    @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int dp = AppUtil.dp2px(space);
        outRect.top = dp;
        outRect.left = dp;
        outRect.right = dp;
        outRect.bottom = dp;
        // Positions 0 and 1 make up the first row, so they get a double top gap.
        if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) {
            outRect.top = dp * 2;
        }
        // Even positions are treated as the left column and odd ones as the right. For example,
        // position 4 gets a double gap on its left and position 5 on its right.
        if (parent.getChildAdapterPosition(view) % 2 == 0) {
            outRect.left = dp * 2;
        } else {
            outRect.right = dp * 2;
        }
    }
}
