package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import cn.galvivo.R;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The share sheet (NewShareActivity): a share asked for by a route (`common_share`) offers
 * just the channels the route names, in its order. Sharing itself is ShareHelperTest's.
 */
@RunWith(StubServerRunner.class)
public class ShareRouteTest {

    @Test
    public void theSheetOffersOnlyTheRoutesChannels() throws Exception {
        login("13800008051");
        NewShareActivity sheet = route("{\"page\":\"common_share\",\"data\":{\"id\":\"501\",\"kind\":\"video\",\"channels\":[\"1\",\"6\"]}}",
                NewShareActivity.class);
        GridView grid = sheet.findViewById(R.id.grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("1", ((TaskInfo) grid.getAdapter().getItem(0)).state);
        assertEquals("6", ((TaskInfo) grid.getAdapter().getItem(1)).state);
    }
}
