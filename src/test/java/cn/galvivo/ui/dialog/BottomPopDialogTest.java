package cn.galvivo.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.testing.StubServerRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The bottom action sheet: one row per item in order, dividers only between rows, and a tap hands
 * the tapped item to the listener.
 */
@RunWith(StubServerRunner.class)
public class BottomPopDialogTest {

    @Test
    public void aTapOnARowHandsOnItsItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PopStringItem> items = Arrays.asList(new PopStringItem("report", "Report", Color.BLACK),
                new PopStringItem("delete", "Delete", Color.RED), new PopStringItem("cancel", "Cancel", Color.BLACK));
        final List<PopStringItem> picked = new ArrayList<>();
        BottomPopDialog dialog = new BottomPopDialog(activity);
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                picked.add(item);
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.bottom_pop_root_view);
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        View middle = rows.getChildAt(1);
        View last = rows.getChildAt(2);
        assertEquals("Delete", ((TextView) middle.findViewById(R.id.item_text)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.divider1).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.divider2).getVisibility());
        assertEquals(View.VISIBLE, middle.findViewById(R.id.divider1).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.divider2).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.divider1).getVisibility());

        middle.performClick();
        assertEquals(1, picked.size());
        assertSame(items.get(1), picked.get(0));
    }
}
