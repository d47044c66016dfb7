package cn.galvivo.modules.short_film;

import static cn.galvivo.modules.album_new.Screens.find;
import static cn.galvivo.modules.album_new.Screens.layout;
import static cn.galvivo.modules.short_film.FilmSupport.login;
import static cn.galvivo.modules.short_film.FilmSupport.next;
import static cn.galvivo.modules.short_film.FilmSupport.showSurface;
import static cn.galvivo.modules.short_film.FilmSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.activity.SecondaryPhotosEditActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.activity.SwapOrderActivity;
import cn.galvivo.modules.short_film.activity.VideoDetailEditActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.event.FinishShortFilmEvent;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Making a short film from the Make menu: the user picks photos from the phone, gives the
 * film its title on the head screen, and the editor opens with the head, a photo scene of the
 * picked photos and the tail; the order screen then changes the scenes.
 */
@RunWith(StubServerRunner.class)
public class MakeShortFilmTest {
    private final StubServer server = StubServer.get();

    @After
    public void closeFilm() {
        FilmSupport.closeFilm();
    }

    @Test
    public void picksPhotosTitlesTheFilmAndReordersItsScenes() throws Exception {
        login("13900000028");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("春游记");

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

        // the order screen: the head is taken out, so the photo scene opens the film
        editor.findViewById(R.id.order_btn).performClick();
        SwapOrderActivity order = next(editor, SwapOrderActivity.class);
        RecyclerView scenes = find(order.getWindow().getDecorView(), RecyclerView.class);
        until(() -> {
            layout(order);
            return scenes.getChildCount() == 2;
        });
        scenes.getChildAt(0).findViewById(R.id.iv_left_top).performClick();
        order.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(order::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        assertEquals(2, film.getScenariosSize());
        assertEquals("photo", film.getScenariosJSONBean(0).type);
        assertEquals(false, film.hasFilmHead());
    }

    @Test
    public void reEditingAPhotoSceneDropsAPhoto() throws Exception {
        login("13900000128");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("秋游");
        RecyclerView segments = editor.findViewById(R.id.video_list_grid_view);
        segments.getChildAt(1).performClick();
        VideoDetailEditActivity scene = next(editor, VideoDetailEditActivity.class);
        until(() -> scene.findViewById(R.id.selector_view) != null);
        scene.findViewById(R.id.selector_view).performClick();

        SecondaryPhotosEditActivity photos = next(scene, SecondaryPhotosEditActivity.class);
        RecyclerView grid = photos.findViewById(com.moxin.caipai.R.id.list_view);
        until(() -> {
            layout(photos);
            return grid.getChildCount() == 2;
        });
        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        photos.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(photos::isFinishing);
        assertEquals(1, ((PhotoJSONBean) ShortFilmJSONManager.INS.getScenariosJSONBean(1).data).photos.size());
    }

    @Test
    public void aSavedDraftReopensWithItsScenes() throws Exception {
        login("13900000228");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("旧梦");
        editor.findViewById(R.id.save_draft_btn).performClick();
        MessageDialog saved = FilmSupport.dialog(MessageDialog.class);
        assertEquals("草稿保存成功", ((TextView) saved.findViewById(R.id.content)).getText().toString());
        String code = ShortFilmJSONManager.INS.getSlideCode();
        Draft draft = DraftDao.getInstance().findByCode(4396, code);
        assertNotNull(draft);
        editor.finish();
        ShortFilmJSONManager.INS.destroy();

        // the drafts list opens the editor on the draft
        Application app = RuntimeEnvironment.getApplication();
        ShortFilmEditMainActivity reopened = Robolectric.buildActivity(ShortFilmEditMainActivity.class,
                new Intent(app, ShortFilmEditMainActivity.class).putExtra("type", 4396).putExtra("id", code)).setup().get();
        showSurface((BaseFilmPreviewBox) reopened.findViewById(R.id.preview_player_view));
        until(() -> ShortFilmJSONManager.INS.getScenariosSize() == 3
                && "旧梦".equals(((ScenariosJSONBean.HeadJSONBean) ShortFilmJSONManager.INS.getScenariosJSONBean(0).data).title));
        assertEquals(2, ((PhotoJSONBean) ShortFilmJSONManager.INS.getScenariosJSONBean(1).data).photos.size());
    }

    @Test
    public void aSavedFilmGivenUpLeavesNoDraft() throws Exception {
        login("13900000328");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("残卷");
        editor.findViewById(R.id.save_draft_btn).performClick();
        FilmSupport.dialog(MessageDialog.class);
        String code = ShortFilmJSONManager.INS.getSlideCode();
        assertNotNull(DraftDao.getInstance().findByCode(4396, code));

        // giving the film up (as the finish dialog or the share screen does) deletes its draft
        EventBus.getDefault().post(new FinishShortFilmEvent(""));
        until(editor::isFinishing);
        assertNull(DraftDao.getInstance().findByCode(4396, code));
    }
}
