package cn.galvivo.ui.view.likebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The like button with its count: selecting it shows the liked heart and marks the count, and
 * unselecting shows the plain heart again.
 */
@RunWith(StubServerRunner.class)
public class LikeTextButtonTest {

    @Test
    public void selectingShowsTheLikedHeart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LikeTextButton button = new LikeTextButton(activity);
        activity.setContentView(button);
        button.setText("12");
        TextView count = (TextView) button.findViewById(R.id.tv_like);
        assertEquals("12", count.getText().toString());

        button.setSelect(true);
        assertTrue(count.isSelected());
        assertEquals(R.drawable.story_bigdetail_btn_like_pre, heart(button));

        button.setSelect(false);
        assertFalse(count.isSelected());
        assertEquals(R.drawable.story_bigdetail_btn_like, heart(button));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHeartSitsInARingOfDots() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LikeButton likeButton = new LikeButton(activity);
        likeButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int size = likeButton.getMeasuredWidth();
        likeButton.layout(0, 0, size, size);
        Bitmap drawn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        likeButton.draw(new Canvas(drawn));
        // the dot to the right of the heart, half a dot in from the edge
        assertEquals(Color.parseColor("#f55a45"), drawn.getPixel(size - AppUtil.dp2px(5), size / 2));
    }

    private static int heart(LikeTextButton button) {
        LikeButton likeButton = (LikeButton) button.findViewById(R.id.like_button);
        for (int i = 0; i < likeButton.getChildCount(); i++) {
            View child = likeButton.getChildAt(i);
            if (child instanceof ImageView) {
                return shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }
}
