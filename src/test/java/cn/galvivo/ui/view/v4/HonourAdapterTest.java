package cn.galvivo.ui.view.v4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.Honour;
import cn.galvivo.testing.StubServerRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The honours list: each row shows the honour's name, its date after the "on the list" label and
 * its message; only the first row has a top divider and only the last has none below it.
 */
@RunWith(StubServerRunner.class)
public class HonourAdapterTest {

    @Test
    public void rowsShowTheHonourAndDividersOnlyBetweenRows() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XBaseView<Honour, HonourAdapter.HonourViewHolder> listView = new XBaseView<>(activity);
        listView.getRecyclerView().setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setUnifyListener(new HonourAdapter<HonourAdapter.HonourViewHolder>() {
            @Override
            protected Context getLoaderContext() {
                return activity;
            }

            @Override
            public HonourViewHolder createHolder(View itemView, boolean isItem) {
                return new HonourViewHolder(itemView, isItem);
            }
        });
        List<Honour> honours = new ArrayList<>();
        for (String name : new String[]{"Top 10 today", "Editor's pick", "Most liked"}) {
            Honour honour = new Honour();
            honour.setName(name);
            honour.setDate("2024-05-0" + (honours.size() + 1));
            honour.setMessage("for " + name);
            honour.setKind("video");
            honours.add(honour);
        }
        listView.getItemAdapter().setItems(honours);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);

        RecyclerView recycler = listView.getRecyclerView();
        View first = recycler.getChildAt(0);
        View middle = recycler.getChildAt(1);
        View last = recycler.getChildAt(2);
        assertEquals("Editor's pick", ((TextView) middle.findViewById(R.id.name)).getText().toString());
        assertEquals(activity.getString(R.string.shangbang_time) + " 2024-05-02",
                ((TextView) middle.findViewById(R.id.date)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.head_line).getVisibility());
        assertEquals(View.GONE, middle.findViewById(R.id.head_line).getVisibility());
        assertEquals(View.VISIBLE, middle.findViewById(R.id.bottom_line).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.bottom_line).getVisibility());
    }
}
