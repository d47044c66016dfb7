package cn.galvivo.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The video view of the thumbnail slider: its player goes with the view.
 */
@RunWith(StubServerRunner.class)
public class TextureVideoViewTest {

    @Test
    public void aRemovedViewReleasesItsPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureVideoView view = new TextureVideoView(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view);
        MediaPlayer player = ReflectionHelpers.getField(view, "mediaPlayer");

        content.removeView(view);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
