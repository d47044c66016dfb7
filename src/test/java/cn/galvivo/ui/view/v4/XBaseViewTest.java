package cn.galvivo.ui.view.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.testing.StubServerRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The refreshable list every list screen is built on (XBaseView driven by a BaseListLoader): a pull
 * down loads the first page, a pull up at the end appends the next one until a page comes back
 * empty, and a tap on a row hands that row's item to the loader.
 */
@RunWith(StubServerRunner.class)
public class XBaseViewTest {
    private Activity activity;
    private XBaseView<Row, RowHolder> listView;
    private RowLoader loader;
    private PagedSource source;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new XBaseView<>(activity);
        listView.getRecyclerView().setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        source = new PagedSource("a", "b", "c");
        loader = new RowLoader();
        listView.setPullLoadEnable(true);
        listView.setUnifyListener(loader);
    }

    @Test
    public void pullingDownLoadsTheFirstPageAndATapHandsOnThatRow() {
        drag(400);
        waitFor(() -> listView.getData().size() == 2);

        assertEquals(1, source.fetches);
        RecyclerView recycler = listView.getRecyclerView();
        layout();
        View second = recycler.getChildAt(1);
        assertEquals("b", ((TextView) second.findViewById(R.id.item_text)).getText().toString());

        second.performClick();
        assertSame(listView.getData().get(1), loader.clicked);
    }

    @Test
    public void pullingUpAppendsPagesUntilOneComesBackEmpty() {
        drag(400);
        waitFor(() -> listView.getData().size() == 2);

        drag(-400);
        waitFor(() -> listView.getData().size() == 3);
        assertEquals("c", listView.getData().get(2).name);

        drag(-400);
        waitFor(() -> source.pages == 2);
        idle();
        // The empty page ends paging: a further pull up asks the source for nothing.
        drag(-400);
        idle();
        assertEquals(2, source.pages);
        assertEquals(3, listView.getData().size());
    }

    @Test
    public void anAddedRowIsAnnouncedAtItsOwnPosition() {
        drag(400);
        waitFor(() -> listView.getData().size() == 2);
        int[] inserted = {-1};
        listView.getItemAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });

        listView.getItemAdapter().addItem(new Row("x"));
        assertEquals(2, inserted[0]);
    }

    @Test
    public void removingRowsOneOfWhichIsNotListedRemovesTheOthers() {
        drag(400);
        waitFor(() -> listView.getData().size() == 2);

        listView.getItemAdapter().removeItems(Arrays.asList(new Row("x"), listView.getData().get(1)));
        layout();
        assertEquals(1, listView.getData().size());
        View first = listView.getRecyclerView().getChildAt(0);
        assertEquals("a", ((TextView) first.findViewById(R.id.item_text)).getText().toString());
    }

    @Test
    public void anAppendedPageIsAnnouncedAsInsertedAfterTheRows() {
        drag(400);
        waitFor(() -> listView.getData().size() == 2);
        int[] inserted = {-1, 0};
        listView.getItemAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });

        drag(-400);
        waitFor(() -> listView.getData().size() == 3);
        assertEquals(2, inserted[0]);
        assertEquals(1, inserted[1]);
    }

    /** A finger drag over the list by dy pixels (positive pulls down). */
    private void drag(int dy) {
        layout();
        long t = SystemClock.uptimeMillis();
        float x = 100;
        float y = 600;
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private void layout() {
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static class Row implements ListItem {
        final String name;

        Row(String name) {
            this.name = name;
        }
    }

    static class RowHolder extends ItemViewHolder {
        final TextView text;

        RowHolder(View itemView, boolean isItem) {
            super(itemView, isItem);
            text = (TextView) itemView.findViewById(R.id.item_text);
        }
    }

    /** Serves the rows two at a time, as a server's pages. */
    static class PagedSource extends BaseListLoader.EmptyDataSource<Row> {
        final List<Row> all = new ArrayList<>();
        int fetches;
        int pages;

        PagedSource(String... names) {
            for (String name : names) {
                all.add(new Row(name));
            }
        }

        @Override
        public List<Row> fetchList(boolean refresh) {
            fetches++;
            return new ArrayList<>(all.subList(0, Math.min(2, all.size())));
        }

        @Override
        public List<Row> loadPage(int dataSize) {
            pages++;
            return new ArrayList<>(all.subList(Math.min(dataSize, all.size()), Math.min(dataSize + 2, all.size())));
        }
    }

    /** A screen's loader, wired the way the app's list screens wire theirs. */
    class RowLoader extends BaseListLoader<Row, RowHolder> {
        Row clicked;

        @Override
        protected Context getLoaderContext() {
            return activity;
        }

        @Override
        public RowHolder createHolder(View itemView, boolean isItem) {
            return new RowHolder(itemView, isItem);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_bottom_pop_dialog;
        }

        @Override
        public void bindItem(RowHolder holder, int position, Row item, int itemCount) {
            holder.text.setText(item.name);
        }

        @Override
        public void onItemClick(View view, Row row) {
            clicked = row;
        }

        @Override
        public void onRefresh(boolean isPullDown) {
            reloadData(listView, source, true);
        }

        @Override
        public void onLoadMore(boolean isSilence) {
            loadMore(listView, source);
        }
    }
}
