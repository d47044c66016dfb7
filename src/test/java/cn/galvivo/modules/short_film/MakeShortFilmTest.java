package cn.galvivo.modules.short_film;

import static cn.galvivo.modules.short_film.FilmSupport.cameraPhoto;
import static cn.galvivo.modules.short_film.FilmSupport.find;
import static cn.galvivo.modules.short_film.FilmSupport.login;
import static cn.galvivo.modules.short_film.FilmSupport.next;
import static cn.galvivo.modules.short_film.FilmSupport.showSurface;
import static cn.galvivo.modules.short_film.FilmSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.MakeActivity;
import cn.galvivo.modules.short_film.activity.NewPhotoAndVideoSelectActivity2;
import cn.galvivo.modules.short_film.activity.SelectFilmHeadActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.activity.SwapOrderActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Job 28: making a short film from the Make menu: the user picks photos from the phone, gives the
 * film its title on the head screen, and the editor opens with the head, a photo scene of the
 * picked photos and the tail; the scenes can then be put in another order.
 */
@RunWith(StubServerRunner.class)
public class MakeShortFilmTest {
    private final StubServer server = StubServer.get();

    @Test
    public void picksPhotosTitlesTheFilmAndEditsItsScenes() throws Exception {
        login("13900000028");
        cameraPhoto("spring1.jpg", 1);
        cameraPhoto("spring2.jpg", 2);

        MakeActivity make = Robolectric.buildActivity(MakeActivity.class).setup().get();
        make.findViewById(R.id.film_box).performClick();

        NewPhotoAndVideoSelectActivity2 picker = next(make, NewPhotoAndVideoSelectActivity2.class);
        RecyclerView grid = find(picker.findViewById(R.id.view_pager), RecyclerView.class);
        // the date header and the two photos
        until(() -> {
            FilmSupport.layout(picker);
            return grid.getChildCount() == 3;
        });
        grid.getChildAt(1).findViewById(R.id.root_view).performClick();
        grid.getChildAt(2).findViewById(R.id.root_view).performClick();
        picker.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        SelectFilmHeadActivity head = next(picker, SelectFilmHeadActivity.class);
        showSurface((BaseFilmPreviewBox) head.findViewById(R.id.preview_player_view));
        until(() -> ShortFilmJSONManager.INS.getHeadScenario() != null);
        ((EditText) head.findViewById(R.id.headcontent_title)).setText("春游记");
        head.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        ShortFilmEditMainActivity editor = next(head, ShortFilmEditMainActivity.class);
        showSurface((BaseFilmPreviewBox) editor.findViewById(R.id.preview_player_view));
        RecyclerView segments = editor.findViewById(R.id.video_list_grid_view);
        // head, the photo scene, the tail and the "add" tile
        until(() -> {
            FilmSupport.layout(editor);
            return segments.getAdapter() != null && segments.getAdapter().getItemCount() == 4;
        });

        ShortFilmJSONManager film = ShortFilmJSONManager.INS;
        assertEquals("header", film.getScenariosJSONBean(0).type);
        assertEquals("春游记", ((ScenariosJSONBean.HeadJSONBean) film.getScenariosJSONBean(0).data).title);
        ScenariosJSONBean photos = film.getScenariosJSONBean(1);
        assertEquals("photo", photos.type);
        assertEquals(2, ((PhotoJSONBean) photos.data).photos.size());
        assertEquals("tail", film.getScenariosJSONBean(2).type);
        // the head screen asked the server for its templates
        Call templates = server.lastCall("video/template/table");
        assertNotNull(templates);
        assertEquals("head", templates.param("type"));

        // the order screen: the photo scene is moved before the head by removing the head
        editor.findViewById(R.id.order_btn).performClick();
        SwapOrderActivity order = next(editor, SwapOrderActivity.class);
        RecyclerView orderList = find(order.getWindow().getDecorView(), RecyclerView.class);
        until(() -> {
            FilmSupport.layout(order);
            return orderList.getChildCount() == 2;
        });
        orderList.getChildAt(0).findViewById(R.id.iv_left_top).performClick();
        order.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(order::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(order).getResultCode());
        assertEquals("photo", film.getScenariosJSONBean(0).type);
        assertEquals("tail", film.getScenariosJSONBean(film.getScenariosSize() - 1).type);
        assertEquals(View.VISIBLE, segments.getVisibility());
    }
}
