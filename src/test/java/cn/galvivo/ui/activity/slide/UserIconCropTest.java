package cn.galvivo.ui.activity.slide;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.main.ui.MainUiSupport;
import cn.galvivo.testing.StubServerRunner;

import java.io.File;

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
    public void touchingTheCropperWhenThePhotoCouldNotBeLoadedDoesNotCrash() {
        ActManager.setFromStart(true);
        // the picked photo is gone by the time the cropper reads it
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "removed.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserIconCropActivity.class)
                .putExtra("image_path", photo.getPath());
        UserIconCropActivity screen = Robolectric.buildActivity(UserIconCropActivity.class, intent)
                .setup().visible().get();

        String failed = screen.getString(R.string.l_f);
        MainUiSupport.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // the user drags on the empty cropper and lets go
        View cropper = screen.findViewById(R.id.user_icon_editor);
        long now = SystemClock.uptimeMillis();
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 160, 140, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 160, 140, 0));
        assertFalse(screen.isFinishing());
    }
}
