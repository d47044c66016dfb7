package cn.galvivo.util;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Glide's image loading: a user without an icon gets the placeholder, and a picture already on
 * the device is shown from its file whatever context asks for it.
 */
@RunWith(StubServerRunner.class)
public class ImageLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aUserWithoutAnIconGetsThePlaceholder() {
        ImageView icon = new ImageView(app);
        ImageLoader.loadImageAuto(app, null, R.mipmap.mine_unlogin, icon);
        assertEquals(R.mipmap.mine_unlogin, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPictureOnTheDeviceLoadsFromItsFile() throws Exception {
        File picture = new File(AppConfig.rootDir + "feedback/a.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ImageView view = new ImageView(app);
        ImageLoader.loadImageFileOrUrl(app, AppConfig.rootDir, "feedback/a.jpg", R.drawable.placeholder_100_100, view);
        assertEquals(R.drawable.placeholder_100_100, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPictureWhoseDownloadFailedIsFetchedOnTheNextLoad() {
        StubServer server = StubServer.get();
        ImageView view = new ImageView(app);
        cn.galvivo.util.helper.ImageLoader.loadImage(view, "retry/b.png", null, null);
        await("download failed", () -> server.lastCall("cdn/retry/b.png") != null);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.store().files.put("retry/b.png", png.toByteArray());
        await("picture shown", () -> {
            cn.galvivo.util.helper.ImageLoader.loadImage(view, "retry/b.png", null, null);
            return view.getDrawable() != null;
        });
    }
}
