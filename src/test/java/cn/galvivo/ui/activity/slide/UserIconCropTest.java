package cn.galvivo.ui.activity.slide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.testing.StubServerRunner;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The avatar cropper (opened from the profile and post editors with the picked photo's path).
 */
@RunWith(StubServerRunner.class)
public class UserIconCropTest {

    @Test
    public void touchingTheCropperWhenThePhotoCouldNotBeLoadedDoesNotCrash() throws Exception {
        ActManager.setFromStart(true);
        // the picked photo is gone by the time the cropper reads it
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "removed.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserIconCropActivity.class)
                .putExtra("image_path", photo.getPath());
        UserIconCropActivity screen = Robolectric.buildActivity(UserIconCropActivity.class, intent)
                .setup().visible().get();

        String failed = screen.getString(R.string.l_f);
        long end = System.currentTimeMillis() + 10000;
        while (!failed.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        // the user drags on the empty cropper and lets go
        View cropper = screen.findViewById(R.id.user_icon_editor);
        long now = SystemClock.uptimeMillis();
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 140, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 160, 140, 0));
        assertFalse(screen.isFinishing());
    }
}
