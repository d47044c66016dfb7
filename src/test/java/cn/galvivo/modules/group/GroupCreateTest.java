package cn.galvivo.modules.group;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;


import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.group.activity.GroupCatListActivity;
import cn.galvivo.modules.group.activity.GroupCreateEditInfoActivity;
import cn.galvivo.modules.group.activity.GroupCreateEditReasonActivity;
import cn.galvivo.modules.group.activity.GroupCreateVerifyActivity;
import cn.galvivo.modules.group.activity.GroupListActivity;
import cn.galvivo.modules.group.activity.GroupPreCreateActivity;
import cn.galvivo.modules.im.ImSupport;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonParser;
import com.tencent.ImCloud;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Applying to create a group from the group list's "apply" button: the rules page, the
 * category, the group's photo (uploaded) and name, the reason, the screen that says the
 * application is under review; a second try finds it pending.
 */
@RunWith(StubServerRunner.class)
public class GroupCreateTest {
    private final StubServer server = StubServer.get();

    @Before
    public void setUp() {
        ImCloud.reset();
        ActManager.setFromStart(true);
        server.store().list("group_cats").add(JsonParser.parseString(
                "{\"id\":\"1\",\"name\":\"兴趣\",\"icon_url\":\"\",\"sub_list\":[{\"id\":\"11\",\"name\":\"摄影\"}]}"));
    }

    @After
    public void tearDown() {
        ImSupport.closeAll();
    }

    @Test
    public void anApplicationWithCategoryPhotoNameAndReasonAwaitsReview() throws Exception {
        login("13900001341");
        GroupListActivity.start(ImSupport.host(), false);
        GroupListActivity list = openStarted(GroupListActivity.class).get();
        list.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(ImSupport::startedAny);
        GroupPreCreateActivity rules = openStarted(GroupPreCreateActivity.class).get();
        rules.findViewById(R.id.tv_select_cat).performClick();
        GroupCatListActivity cats = openStarted(GroupCatListActivity.class).get();
        ExpandableListView catList = cats.findViewById(R.id.expandable_list_view);
        until(() -> catList.getExpandableListAdapter().getGroupCount() == 1);
        catList.expandGroup(0);
        // the header, the category, then its sub-category
        catList.performItemClick(catList.getAdapter().getView(2, null, catList), 2, 0);
        GroupCreateEditInfoActivity info = openStarted(GroupCreateEditInfoActivity.class).get();

        File photo = new File(AppConfig.rootDir + "photos/group_logo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        SelectPhotoEvent picked = new SelectPhotoEvent("");
        picked.imageCropPath = photo.getPath();
        EventBus.getDefault().post(picked);
        ((TextView) info.findViewById(R.id.edit_text)).setText("风光摄影");
        info.findViewById(R.id.tv_option).performClick();
        GroupCreateEditReasonActivity reason = openStarted(GroupCreateEditReasonActivity.class).get();
        ((TextView) reason.findViewById(R.id.edit_text)).setText("想和大家交流风光摄影");
        reason.findViewById(R.id.tv_option).performClick();
        until(() -> server.lastCall("v1/group_create/submit") != null);
        settle();

        assertTrue(server.store().files.containsKey("photos/group_logo.jpg"));
        assertEquals("11", server.lastCall("v1/group_create/submit").param("cat_id"));
        assertEquals("风光摄影", server.lastCall("v1/group_create/submit").param("group_name"));
        GroupCreateVerifyActivity verify = openStarted(GroupCreateVerifyActivity.class).get();
        assertEquals("申请已提交", ((TextView) verify.findViewById(R.id.tv_title)).getText().toString());

        list.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(ImSupport::startedAny);
        GroupCreateVerifyActivity pending = openStarted(GroupCreateVerifyActivity.class).get();
        assertEquals("建群申请审核中", ((TextView) pending.findViewById(R.id.tv_title)).getText().toString());
    }
}
