package cn.galvivo.modules.album_new;

import static cn.galvivo.modules.album_new.Screens.dialog;
import static cn.galvivo.modules.album_new.Screens.find;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.modules.album_new.ui.dialog.ShareLimitDialog;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdSelectDialog;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdTipDialog;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MyPreference;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The limits the album rests on: HD output is a super-VIP right, an album longer than the user's
 * share limit can be made but not shared, and no more media than the user's limit can be picked.
 */
@RunWith(StubServerRunner.class)
public class AlbumRulesTest {
    private final StubServer server = StubServer.get();

    @Before
    public void roomOnThePhone() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    @Test
    public void hdWithoutSuperVipOnlyShowsTheOffer() throws Exception {
        login("13900000332");
        StudioPreviewActivity studio = MakeAlbumTest.albumInStudio(server);
        MyPreference.INSTANCE.setAttributeBoolean("videohd", true); // kept from an earlier answer
        studio.findViewById(R.id.tv_studio_create).performClick();
        VideoHdSelectDialog quality = dialog(VideoHdSelectDialog.class);
        until(() -> !quality.hdEnabled); // the server's answer has reached the dialog
        quality.findViewById(R.id.ll_hd).performClick();
        dialog(VideoHdTipDialog.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(studio).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anAlbumOverTheShareLimitIsMadeButNotShared() throws Exception {
        JsonObject userConfig = new JsonObject();
        userConfig.addProperty("share_video_second_limit", 5);
        server.store().config.add("user_config", userConfig);
        login("13900000333");
        StudioPreviewActivity studio = MakeAlbumTest.albumInStudio(server);
        // 6 s of album against a 5 s limit
        assertEquals(View.VISIBLE, studio.findViewById(R.id.ll_share_limit).getVisibility());
        assertEquals("视频超分享时长上限，无法分享", ((TextView) studio.findViewById(R.id.tv_limit_desc)).getText().toString());

        studio.findViewById(R.id.tv_studio_create).performClick();
        dialog(VideoHdSelectDialog.class).findViewById(R.id.tv_normal).performClick();
        NewVideoShareActivity share = next(studio, NewVideoShareActivity.class);
        until(() -> share.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        ((EditText) share.findViewById(R.id.edit_content)).setText("太长了");
        RecyclerView channels = share.findViewById(R.id.share_recycler);
        until(share, () -> channels.getChildCount() == 8);
        channels.getChildAt(5).performClick();
        dialog(ShareLimitDialog.class);
        assertTrue(server.store().<JsonObject>list("shares").isEmpty());
        assertTrue(server.store().<JsonObject>list("videos").isEmpty());
    }

    @Test
    public void aPickOverTheUsersAssetLimitIsRefused() throws Exception {
        JsonObject userConfig = new JsonObject();
        userConfig.addProperty("album_new_assets_limit", 1);
        server.store().config.add("user_config", userConfig);
        login("13900000321");
        NewPhotoAndVideoSelectActivity picker = MakeAlbumTest.pickerWithTwoPhotos();
        RecyclerView grid = find(picker.findViewById(R.id.view_pager), RecyclerView.class);
        grid.getChildAt(1).findViewById(R.id.root_view).performClick();
        grid.getChildAt(2).findViewById(R.id.root_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("最多选择1个片段", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MediaSingleInstance.INSTANCE.selectMediaList.size());
    }
}
