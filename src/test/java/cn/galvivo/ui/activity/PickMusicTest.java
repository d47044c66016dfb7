package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.next;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.ui.activity.MvMusicSelectActivity;
import cn.galvivo.modules.album_new.model.msgevent.SelectMusicEvent;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.view.MusicNetHeaderView;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Picking music for an album: the library's music is listed, the one added is downloaded
 * whole, and OK hands the picked music to the album editor; a search finds music by its artist; the
 * MV music lists the library's music; a category tapped before its reloaded grid is laid out opens
 * nothing; the lists keep their categories when the system recreates the picker.
 */
@RunWith(StubServerRunner.class)
public class PickMusicTest {
    private final StubServer server = StubServer.get();
    private final List<SelectMusicEvent> picked = new ArrayList<>();

    @Subscribe
    public void onPicked(SelectMusicEvent event) {
        picked.add(event);
    }

    @Test
    public void theAddedMusicIsDownloadedAndHandedToTheAlbum() throws Exception {
        byte[] song = {1, 2, 3, 4, 5};
        server.store().files.put("audio/spring.mp3", song);
        music("m1", "春天", "Li", "audio/spring.mp3");
        EventBus.getDefault().register(this);

        MultiMusicNewActivity screen = open();
        until(() -> shows(screen, "春天"));

        findRow(screen, "春天").performClick();
        until(() -> findRow(screen, "春天").findViewById(R.id.music_add).getVisibility() == View.VISIBLE);
        findRow(screen, "春天").findViewById(R.id.music_add).performClick();
        File file = new File(AppConfig.rootDir + "audio/spring.mp3");
        until(() -> screen.findViewById(R.id.tv_ok).isSelected());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        screen.findViewById(R.id.tv_ok).performClick();
        until(() -> !picked.isEmpty());
        EventBus.getDefault().unregister(this);
        assertEquals("春天", picked.get(0).audioList.get(0).getName());
        assertEquals("audio/spring.mp3", picked.get(0).audioList.get(0).getPath());
    }

    @Test
    public void aSearchFindsTheMusicByItsArtist() throws Exception {
        music("m1", "春天", "Li", "audio/spring.mp3");
        music("m2", "夏天", "Wang", "audio/summer.mp3");
        MultiMusicNewActivity screen = open();
        until(() -> shows(screen, "春天"));

        screen.findViewById(R.id.search_box).performClick();
        until(() -> screen.findViewById(R.id.search_text) != null);
        EditText word = screen.findViewById(R.id.search_text);
        word.setText("Wang");
        View suggested = screen.findViewById(R.id.auto_complete_recycler_view);
        until(() -> shown(screen, suggested, "Wang"));
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        View results = screen.findViewById(R.id.search_result_recycler);
        until(() -> shown(screen, results, "夏天"));
        assertFalse(shows(results, "春天"));
        assertEquals("Wang", server.lastCall("audio_v2/fq").param("w"));
    }

    @Test
    public void theMvMusicListsTheLibrarysMusic() {
        music("m1", "春天", "Li", "audio/spring.mp3");
        music("m2", "夏天", "Wang", "audio/summer.mp3");
        // the album studio's MV entry
        ActManager.setFromStart(true);
        Activity studio = Robolectric.buildActivity(Activity.class).setup().get();
        MvMusicSelectActivity.start(studio, 0);
        MvMusicSelectActivity screen = next(studio, MvMusicSelectActivity.class);

        RecyclerView list = screen.findViewById(R.id.rcv_mv_list);
        until(() -> list.getAdapter().getItemCount() == 3);
        // below the search entry the list starts with
        list.scrollToPosition(2);
        until(() -> shown(screen, list, "春天") && shown(screen, list, "夏天"));
        assertEquals("20", server.lastCall("audio_v2/mv/list").param("length"));
    }

    @Test
    public void aCategoryTappedBeforeTheReloadedGridIsLaidOutOpensNothing() {
        music("m1", "春天", "Li", "audio/spring.mp3");
        MultiMusicNewActivity screen = open();
        until(() -> shows(screen, "轻音乐"));
        RecyclerView cats = screen.findViewById(R.id.header_recycler_view);
        View header = cats;
        while (!(header instanceof MusicNetHeaderView)) header = (View) header.getParent();
        // a refresh hands the header its categories again; the tap comes before the grid's next layout
        MusicNetBeanResponse.MusicCat cat = new MusicNetBeanResponse.MusicCat();
        cat.cat_id = "c1";
        cat.cat_name = "轻音乐";
        ((MusicNetHeaderView) header).setMusicCats(new ArrayList<>(Collections.singletonList(cat)));
        cats.getChildAt(0).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_container).getVisibility());

        ActivitySupport.layout(screen);
        cats.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void theListsKeepTheirCategoriesWhenTheSystemRecreatesThePicker() {
        music("m1", "春天", "Li", "audio/spring.mp3");
        ActManager.setFromStart(true);
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        MultiMusicNewActivity.start(editor, 30, null, null, "album");
        until(() -> shadowOf(editor).peekNextStartedActivity() != null);
        ActivityController<MultiMusicNewActivity> picker = Robolectric.buildActivity(MultiMusicNewActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().visible();
        until(() -> shown(picker.get(), picker.get().findViewById(R.id.view_pager), "轻音乐"));
        ActivitySupport.layout(picker.get());
        ((RecyclerView) picker.get().findViewById(R.id.header_recycler_view)).getChildAt(0).performClick();

        picker.recreate();

        // the library's list has its categories again, and the category shown over it its title
        until(() -> shown(picker.get(), picker.get().findViewById(R.id.view_pager), "轻音乐"));
        View category = picker.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(View.VISIBLE, category.findViewById(R.id.music_cat_top_bar).getVisibility());
        assertEquals("轻音乐", ((TextView) category.findViewById(R.id.topBarTitleTv)).getText().toString());
    }

    /** Whether the view shows the text once the screen is laid out again. */
    private static boolean shown(Activity screen, View view, String text) {
        ActivitySupport.layout(screen);
        return shows(view, text);
    }

    /** Opens the picker as the album editor does. */
    private static MultiMusicNewActivity open() {
        ActManager.setFromStart(true);
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        MultiMusicNewActivity.start(editor, 30, null, null, "album");
        return next(editor, MultiMusicNewActivity.class);
    }

    /** A song of the music library, its audio at the path on the CDN. */
    public static void music(String id, String name, String artist, String path) {
        JsonObject music = new JsonObject();
        music.addProperty("id", id);
        music.addProperty("code", id);
        music.addProperty("name", name);
        music.addProperty("artist", artist);
        music.addProperty("duration", 95);
        music.addProperty("audio_path", path);
        music.addProperty("cat_id", "c1");
        music.addProperty("cat_name", "轻音乐");
        StubServer.get().store().<JsonObject>list("music").add(music);
    }

    private static View findRow(Activity screen, String name) {
        ActivitySupport.layout(screen);
        RecyclerView list = screen.findViewById(R.id.recycler_view_net);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}
