package cn.galvivo.ui.activity.slide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.PhotoEffectConfig;
import cn.galvivo.bean.config.PhotoEffectConfig.PhotoEffectMoveParam;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.bean.config.VideoConfig;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.ThemesCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.album.StunningAdapter;
import cn.galvivo.modules.studio.util.render.preview.video.CoverSceneBuilder;
import cn.galvivo.modules.studio.util.render.preview.video.TextSceneBuilder;
import cn.galvivo.modules.studio.util.slide.render.handler.effect.SlideEffects;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.ScenarioText;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.DragGridViewByGesture;
import cn.galvivo.ui.view.EditImageView;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The legacy photo-slide album. Its screens are started by the host (nothing in the app
 * opens them): the template list fetches a template's files from the CDN when tapped and closes
 * its loading dialog when there are none, and the text cards are handed back to whoever asked for
 * them. The studio engine moves each photo the way its effect says and writes the film's closing
 * credits.
 */
@RunWith(StubServerRunner.class)
public class PhotoAlbumMakingTest {
    private final StubServer server = StubServer.get();

    @Before
    public void launcherHasRun() {
        // StartActivity marks the start; screens opened without it restart the app
        ActManager.setFromStart(true);
    }

    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void aTappedTemplateFetchesItsFilesFromTheCdn() throws Exception {
        byte[] video = "background video".getBytes(StandardCharsets.UTF_8);
        server.store().files.put("templates/spring/bg.mp4", video);
        TemplateColorful spring = new Gson().fromJson(
                "{\"id\":\"spring\",\"name\":\"春日\",\"iconPath\":\"templates/spring/icon.png\"}", TemplateColorful.class);
        spring.setBgVideo("templates/spring/bg.mp4");
        ThemesCache.INS.setTemplateList(new ArrayList<TemplateBase>(Collections.singletonList(spring)));

        ActivityController<AlbumTemplateActivity> screen = Robolectric.buildActivity(AlbumTemplateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumTemplateActivity.class)).setup();
        GridView grid = screen.get().findViewById(R.id.template_gridview);
        until(() -> grid.getChildCount() == 1);
        View item = grid.getChildAt(0);
        assertEquals("春日", ((TextView) item.findViewById(R.id.mat_name_tv)).getText().toString());
        View download = item.findViewById(R.id.downloadView);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        File file = new File(AppConfig.rootDir + "templates/spring/bg.mp4");
        until(() -> file.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        // leaving the screen stops its progress poller; opened again, the template is ready
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(AlbumTemplateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumTemplateActivity.class)).setup();
        GridView grid2 = screen.get().findViewById(R.id.template_gridview);
        until(() -> grid2.getChildCount() == 1);
        assertEquals(View.GONE, grid2.getChildAt(0).findViewById(R.id.downloadView).getVisibility());
        screen.pause().stop().destroy();
    }

    @Test
    public void anEmptyTemplateListClosesTheLoadingDialog() {
        ThemesCache.INS.setTemplateList(new ArrayList<TemplateBase>());
        ActivityController<AlbumTemplateActivity> screen = Robolectric.buildActivity(AlbumTemplateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumTemplateActivity.class)).setup();
        until(() -> "没有获取到模板".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop().destroy();
    }

    @Test
    public void theTextCardsAreHandedBackWithoutTrailingBlanks() {
        List<Object> handedBack = new ArrayList<>();
        ActivityDispatchManager.INS.setDispatchListener("album-texts", new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity activity, Object result) {
                handedBack.add(result);
            }

            @Override
            public void onBack(BaseActivity activity) {
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFTextActivity.class);
        intent.putExtra(BaseActivity.actCodeExtra, "album-texts");
        ArrayList<Photo> photos = new ArrayList<>();
        for (int i = 0; i < 5; i++) photos.add(new Photo("/sdcard/DCIM/" + i + ".jpg", i + ".jpg"));
        intent.putExtra("photos", photos);
        intent.putStringArrayListExtra("texts", new ArrayList<>(Arrays.asList("第一页", "", "第三页", "", "")));
        intent.putExtra("right_title", "完成");
        PFTextActivity texts = Robolectric.buildActivity(PFTextActivity.class, intent).setup().get();

        TextView done = texts.findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        assertEquals("完成", done.getText().toString());
        done.performClick();

        assertEquals(Collections.singletonList(Arrays.asList("第一页", "", "第三页")), handedBack);
    }

    @Test
    public void aCharacterTypedOverOneInAFullFirstLineReplacesIt() {
        List<Object> handedBack = new ArrayList<>();
        ActivityDispatchManager.INS.setDispatchListener("album-texts", new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity activity, Object result) {
                handedBack.add(result);
            }

            @Override
            public void onBack(BaseActivity activity) {
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFTextActivity.class);
        intent.putExtra(BaseActivity.actCodeExtra, "album-texts");
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(new Photo("/sdcard/DCIM/0.jpg", "0.jpg"));
        intent.putExtra("photos", photos);
        intent.putStringArrayListExtra("texts", new ArrayList<>(Collections.singletonList("一二三四五六七八九十一二三四五\n六")));
        PFTextActivity texts = Robolectric.buildActivity(PFTextActivity.class, intent).setup().get();

        // The first line holds its 15 characters; its last one is selected and typed over.
        EditText card = texts.findViewById(R.id.textCellEdit);
        card.getText().replace(14, 15, "伍");
        texts.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        assertEquals(Collections.singletonList(Collections.singletonList("一二三四五六七八九十一二三四伍\n六")), handedBack);
    }

    @Test
    public void thePhotoEditorCropsTheSquareThePhotoIsMadeFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditImageView editor = new EditImageView(activity, null);
        editor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 1080, 1920);
        // A photo that fills its 1704 x 1704 square, as PhotoEditActivity passes it.
        editor.setImage(Bitmap.createBitmap(1704, 1704, Bitmap.Config.ARGB_8888), new Matrix(), 1704, 1704, 0);

        EditImageView.CropParams crop = editor.getStandardMatrixBySelf();
        assertEquals(1704, crop.right, 1);
        assertEquals(1704, crop.bottom, 1);
    }

    @Test
    public void aPhotoLongPressedAndDraggedOverTheNextCellMovesThere() {
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) photos.add(new Photo("/sdcard/DCIM/" + i + ".jpg", i + ".jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoChooseActivity.class);
        intent.putExtra("photos", new ArrayList<>(photos));
        PhotoChooseActivity screen = Robolectric.buildActivity(PhotoChooseActivity.class, intent).setup().get();
        DragGridViewByGesture grid = screen.findViewById(R.id.photoDragGridView2);
        until(() -> grid.getChildCount() == 3);

        // Long press on the first photo, drag it over the second cell and lift.
        View from = grid.getChildAt(0).findViewById(R.id.dragGridimageMain);
        View to = grid.getChildAt(1).findViewById(R.id.dragGridimageMain);
        float x0 = grid.getChildAt(0).getLeft() + from.getLeft() + from.getWidth() / 2f;
        float y0 = grid.getChildAt(0).getTop() + from.getTop() + from.getHeight() / 2f;
        float x1 = grid.getChildAt(1).getLeft() + to.getLeft() + to.getWidth() / 2f;
        float y1 = grid.getChildAt(1).getTop() + to.getTop() + to.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(DragGridViewByGesture.Mode.DRAG, grid.getTouchMode());
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, now + 10, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DragGridViewByGesture.Mode.COMMON, grid.getTouchMode());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) order.add(((Photo) grid.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("1.jpg", "0.jpg", "2.jpg"), order);
    }

    private static float centreYAfterMove(PhotoEffectMoveParam direction, int step) {
        PhotoEffectConfig move = new PhotoEffectConfig(PhotoEffectConfig.PhotoEffectID.move, direction);
        float[] centre = {50, 50};
        SlideEffects.createMatrix(SlideEffects.buildEffect(move), step,
                new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))).mapPoints(centre);
        return centre[1];
    }

    @Test
    public void aPhotoMovingUpRisesAndOneMovingDownSinks() {
        assertTrue(centreYAfterMove(PhotoEffectMoveParam.toUp, 48) < centreYAfterMove(PhotoEffectMoveParam.toUp, 0));
        assertTrue(centreYAfterMove(PhotoEffectMoveParam.toUpLeft, 48) < centreYAfterMove(PhotoEffectMoveParam.toUpLeft, 0));
        assertTrue(centreYAfterMove(PhotoEffectMoveParam.toDown, 48) > centreYAfterMove(PhotoEffectMoveParam.toDown, 0));
        assertTrue(centreYAfterMove(PhotoEffectMoveParam.toDownRight, 48) > centreYAfterMove(PhotoEffectMoveParam.toDownRight, 0));
    }

    @Test
    public void theClosingCreditsAreWhiteAtTheirRowsFontSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (TextStyle2 line : closingCredits()) {
            assertEquals(line.getText(), Color.WHITE, line.getTextColor());
            sizes.add(line.getTextSize());
        }
        // labels, then names: producer and star rows, each a 48 line over a 40 one
        assertEquals(Arrays.asList(48, 40, 48, 40, 48, 40, 48, 40), sizes);
    }

    @Test
    public void theClosingCreditsArePicturedAtTheSizeOfTheirPlaces() {
        for (TextStyle2 line : closingCredits()) {
            BitmapUtils.INS.generateBitmap(line);
            // the line's picture is stretched onto its place, so anything else squeezes the text
            CropParams2 place = line.getLines().get(0);
            assertEquals(line.getText(), (int) (place.topRight().x - place.topLeft().x), line.getBackgroundImage().getWidth());
            assertEquals(line.getText(), (int) (place.bottomLeft().y - place.topLeft().y), line.getBackgroundImage().getHeight());
        }
    }

    @Test
    public void aTextSceneIsWhiteAtItsFontSizeAndPicturedAtTheSizeOfItsPlace() {
        Position place = new Position();
        place.setTopLeftX(252f);
        place.setTopLeftY(280f);
        place.setBottomLeftX(252f);
        place.setBottomLeftY(680f);
        place.setTopRightX(1452f);
        place.setTopRightY(280f);
        place.setBottomRightX(1452f);
        place.setBottomRightY(680f);
        ResourceFile mask = new ResourceFile();
        mask.setPath("inner/text_mask.mov");
        ConfText text = new ConfText();
        text.setFontSize(60);
        text.setAlign(1);
        text.setWidth(1200);
        text.setHeight(400);
        text.setWritingMask(mask);
        text.setDistricts(Collections.singletonList(place));
        ResourceFile video = new ResourceFile();
        video.setPath("inner/text_backvideo.mp4");
        ConfBack back = new ConfBack();
        back.setVideo(video);
        ScenarioText chapter = new ScenarioText();
        chapter.setBack(back);
        chapter.setText(text);
        UserInput input = new UserInput();
        input.setScenarioTextContent("第一章 春天");
        Scenario scenario = new Scenario();
        scenario.setUserInput(input);

        TextStyle2 line = TextSceneBuilder.getInstance().buildTextScene(new Drama(), scenario, chapter).getExtras().get(0);
        BitmapUtils.INS.generateBitmap(line);
        assertEquals(Color.WHITE, line.getTextColor());
        assertEquals(60, line.getTextSize());
        assertEquals(1200, line.getBackgroundImage().getWidth());
        assertEquals(400, line.getBackgroundImage().getHeight());
    }

    @Test
    public void aStunningPhotosWordIsWhiteAtItsFontSizeAndPicturedAtTheSizeOfItsPlace() {
        TemplateStunning stunning = new TemplateStunning();
        stunning.setVideos(Collections.singletonList(new Gson().fromJson(
                "{\"type\":2,\"path\":\"templates/stunning/clip.mp4\",\"frameCount\":45,\"frames\":[{\"positions\":[]}]}", VideoConfig.class)));
        SlideAlbumCache album = new SlideAlbumCache();
        album.setTemplate(stunning);
        album.setPhotos(Collections.singletonList(new Photo("/sdcard/DCIM/0.jpg", "0.jpg")));
        album.setWords(Collections.singletonList("春天"));

        TextStyle2 word = StunningAdapter.INS.convert(album, false).getSections().get(0).getTextStyle();
        BitmapUtils.INS.generateBitmap(word);
        // the place under the photo is 280 x 60, drawn at twice that size
        assertEquals(Color.WHITE, word.getTextColor());
        assertEquals(32, word.getTextSize());
        assertEquals(560, word.getBackgroundImage().getWidth());
        assertEquals(120, word.getBackgroundImage().getHeight());
    }

    private static List<TextStyle2> closingCredits() {
        UserInput input = new UserInput();
        input.setHeadAuthor("小明");
        input.setHeadStar("小红");
        Scenario head = new Scenario();
        head.setType(1);
        head.setUserInput(input);
        Drama drama = new Drama();
        drama.setScenarios(Collections.singletonList(head));
        ResourceFile video = new ResourceFile();
        video.setPath("inner/pianweitext_backvideo.mp4");
        ResourceFile mask = new ResourceFile();
        mask.setPath("inner/pianwei_mask.mov");
        ConfBack back = new ConfBack();
        back.setFrameCount(30);
        back.setVideo(video);
        Cover tail = new Cover();
        tail.setBack(back);
        tail.setWritingMask(mask);
        return CoverSceneBuilder.getInstance().buildCoverScene(drama, tail).getExtras();
    }
}
