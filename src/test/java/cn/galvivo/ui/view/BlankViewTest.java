package cn.galvivo.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The empty-state view of the list screens: it says the network is down only when there is no data
 * to show and no network, and otherwise shows the screen's own hint or the no-data text.
 */
@RunWith(StubServerRunner.class)
public class BlankViewTest {

    @Test
    public void theHintDependsOnDataAndNetwork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlankView blankView = new BlankView(activity);
        TextView info = (TextView) blankView.findViewById(R.id.blank_info);

        blankView.setInfo("No works yet");
        assertEquals("No works yet", info.getText().toString());
        blankView.setInfo(null);
        assertEquals(activity.getString(R.string.no_date), info.getText().toString());

        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        blankView.setInfo("No works yet");
        assertEquals(activity.getString(R.string.no_net), info.getText().toString());
        // With data on screen the network is not the reason, so the hint stands.
        blankView.updateInfo("No more works", true);
        assertEquals("No more works", info.getText().toString());
    }
}
