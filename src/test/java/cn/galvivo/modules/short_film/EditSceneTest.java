package cn.galvivo.modules.short_film;

import static cn.galvivo.modules.album_new.Screens.layout;
import static cn.galvivo.modules.short_film.FilmSupport.login;
import static cn.galvivo.modules.short_film.FilmSupport.next;
import static cn.galvivo.modules.short_film.FilmSupport.showSurface;
import static cn.galvivo.modules.short_film.FilmSupport.until;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.activity.BiliBulletActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A scene of the film is opened from the editor's scene list and given a filter; the
 * confirmed filter stays with the scene. Captions are written for the scenes on their own screen.
 */
@RunWith(StubServerRunner.class)
public class EditSceneTest {

    @After
    public void closeFilm() {
        FilmSupport.closeFilm();
    }

    @Test
    public void filtersThePhotoScene() throws Exception {
        login("13900000029");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("海边");
        RecyclerView segments = editor.findViewById(R.id.video_list_grid_view);
        // the photo scene, after the head
        segments.getChildAt(1).performClick();

        VideoDetailEditActivity scene = next(editor, VideoDetailEditActivity.class);
        showSurface((BaseFilmPreviewBox) scene.findViewById(R.id.preview_player_view));
        scene.findViewById(R.id.filter_btn).performClick();
        GridView filters = scene.findViewById(R.id.filter_gird_view);
        until(() -> {
            layout(scene);
            return filters.getChildCount() > 2;
        });
        // 清晨
        filters.performItemClick(filters.getChildAt(1), 1, filters.getItemIdAtPosition(1));
        scene.findViewById(R.id.right_btn).performClick();
        until(scene::isFinishing);

        ScenariosJSONBean photos = ShortFilmJSONManager.INS.getScenariosJSONBean(1);
        assertEquals(1, photos.filter_index);
        assertEquals("zpxj_04", ((PhotoJSONBean) photos.data).filter);
    }

    @Test
    public void captionsThePhotoScene() throws Exception {
        login("13900000129");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("海边");
        editor.findViewById(R.id.subtitles_btn).performClick();

        BiliBulletActivity captions = next(editor, BiliBulletActivity.class);
        RecyclerView scenes = captions.findViewById(R.id.rlv_list);
        until(() -> {
            layout(captions);
            return scenes.getChildCount() == 2;
        });
        // the head, then the photo scene's caption
        ((EditText) scenes.getChildAt(1).findViewById(R.id.et_set_bilibullet)).setText("浪花一朵朵");
        captions.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(captions::isFinishing);

        PhotoJSONBean photos = (PhotoJSONBean) ShortFilmJSONManager.INS.getScenariosJSONBean(1).data;
        assertEquals("浪花一朵朵", photos.text.content);
    }

    @Test
    public void listsAnOddNumberOfTextColors() throws Exception {
        StubServer server = StubServer.get();
        for (String color : new String[]{"#ff0000", "#00ff00", "#0000ff"}) {
            server.store().list("text_colors").add(FilmSupport.json("{\"color_id\":\"" + color + "\",\"color1\":\""
                    + color + "\",\"color2\":\"#ffffff\",\"json_data\":{}}"));
        }
        login("13900000229");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("海边");
        RecyclerView segments = editor.findViewById(R.id.video_list_grid_view);
        segments.getChildAt(1).performClick();

        VideoDetailEditActivity scene = next(editor, VideoDetailEditActivity.class);
        showSurface((BaseFilmPreviewBox) scene.findViewById(R.id.preview_player_view));
        until(() -> scene.findViewById(R.id.color_selector) != null);
        scene.findViewById(R.id.color_selector).performClick();
        RecyclerView colors = scene.findViewById(R.id.color_recycle_view);
        // three colors fill two rows, the second with one color
        until(() -> {
            layout(scene);
            return colors.getChildCount() == 2;
        });
        assertEquals(View.INVISIBLE, colors.getChildAt(1).findViewById(R.id.item_2).getVisibility());
    }
}
