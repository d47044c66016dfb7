package cn.galvivo.modules.group;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.group.activity.GroupAnnounceListActivity;
import cn.galvivo.modules.group.activity.GroupAnnouncePublishActivity;
import cn.galvivo.modules.group.activity.GroupManagerSettingListActivity;
import cn.galvivo.modules.group.activity.GroupMemberListActivity;
import cn.galvivo.modules.group.activity.GroupNotifyActivity;
import cn.galvivo.modules.im.ImSupport;
import cn.galvivo.stub.server.GroupAndTopicRoutes;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.view.v4.XBaseView;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMElemType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host running a group: agreeing to an application from the notices
 * (GroupNotifyActivity, the "group_noti" route), publishing an announcement and finding it in the
 * list (the "announce_publish" and "group_announce_list" routes), the member list, removing a member
 * from the management list; and the rules of
 * kicking and of appointing managers.
 */
@RunWith(StubServerRunner.class)
public class GroupRunTest {
    private final StubServer server = StubServer.get();

    @Before
    public void setUp() {
        ImCloud.reset();
        ActManager.setFromStart(true);
    }

    @After
    public void tearDown() {
        ImSupport.closeAll();
    }

    @Test
    public void theHostAgreesToAnApplicationAndPublishesAnAnnouncement() throws Exception {
        JsonObject me = login("13900001361");
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), me.get("id").getAsInt(), "骑行团", "photos/r.jpg", "", "周末骑行");
        String groupId = group.get("id").getAsString();
        ImSupport.Peer applicant = new ImSupport.Peer("阿骑");
        ImSupport.apiAs(applicant.user, "GET", "v1/group/apply/" + groupId + "?info=" + java.net.URLEncoder.encode("带我一个", "UTF-8"), null);

        GroupNotifyActivity.start(ImSupport.host(), false);
        GroupNotifyActivity notices = openStarted(GroupNotifyActivity.class).get();
        XBaseView<?, ?> noticeList = notices.findViewById(R.id.x_base_view);
        until(() -> noticeList.getData().size() == 1);
        RecyclerView.ViewHolder row = ImSupport.row(noticeList.getRecyclerView(), 0);
        assertTrue(ImSupport.rowText(noticeList.getRecyclerView(), 0).contains("带我一个"));
        row.itemView.findViewById(R.id.option).performClick();
        until(() -> server.lastCall("v1/group/apply_deal/" + groupId + "/" + applicant.imId) != null);
        settle();
        assertEquals("已同意", ((TextView) row.itemView.findViewById(R.id.option)).getText().toString());
        assertEquals(GroupAndTopicRoutes.MEMBER, group.getAsJsonObject("members").get(applicant.imId).getAsInt());
        until(() -> applicant.received.stream().anyMatch(m -> m.getElement(0).getType() == TIMElemType.GroupTips));

        GroupAnnouncePublishActivity.start(ImSupport.host(), groupId, false);
        GroupAnnouncePublishActivity publish = openStarted(GroupAnnouncePublishActivity.class).get();
        ((TextView) publish.findViewById(R.id.edit_title)).setText("周六早7点集合");
        ((TextView) publish.findViewById(R.id.edit_content)).setText("西湖边断桥集合，带好头盔");
        publish.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(publish::isFinishing);
        // the screen closes with the server's word as its result
        until(() -> "公告已发布".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("周六早7点集合", server.lastCall("v1/group/" + groupId + "/announce_create").param("title"));

        GroupAnnounceListActivity.start(ImSupport.host(), groupId, false);
        GroupAnnounceListActivity announces = openStarted(GroupAnnounceListActivity.class).get();
        XBaseView<?, ?> announceList = announces.findViewById(R.id.x_base_view);
        until(() -> announceList.getData().size() == 1);
        assertTrue(ImSupport.rowText(announceList.getRecyclerView(), 0).contains("周六早7点集合"));

        GroupMemberListActivity.start(ImSupport.host(), groupId, true, false, false);
        GroupMemberListActivity members = openStarted(GroupMemberListActivity.class).get();
        XBaseView<?, ?> memberList = members.findViewById(R.id.xbv_group_member);
        until(() -> memberList.getData().size() == 2);
    }

    @Test
    public void onlyTheHostAppointsManagersAndNobodyKicksTheHost() {
        JsonObject me = login("13900001362");
        ImSupport.Peer a = new ImSupport.Peer("甲");
        ImSupport.Peer b = new ImSupport.Peer("乙");
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), me.get("id").getAsInt(), "读书群", "photos/d.jpg", "", "");
        String groupId = group.get("id").getAsString();
        GroupAndTopicRoutes.addMember(group, a.id(), GroupAndTopicRoutes.MEMBER);
        GroupAndTopicRoutes.addMember(group, b.id(), GroupAndTopicRoutes.MEMBER);

        assertEquals(403, ImSupport.apiAs(a.user, "GET", "v1/group/edit_admin/" + groupId + "/" + b.imId + "?kind=hire", null)
                .get("state").getAsInt());
        assertEquals(200, ImSupport.apiAs(me, "GET", "v1/group/edit_admin/" + groupId + "/" + a.imId + "?kind=hire", null)
                .get("state").getAsInt());
        assertEquals(GroupAndTopicRoutes.MANAGER, group.getAsJsonObject("members").get(a.imId).getAsInt());

        assertEquals(403, ImSupport.apiAs(a.user, "POST", "v1/group/kick/" + groupId,
                "{\"user_ids\":[" + me.get("id").getAsString() + "]}").get("state").getAsInt());
        assertEquals(200, ImSupport.apiAs(a.user, "POST", "v1/group/kick/" + groupId,
                "{\"user_ids\":[" + b.imId + "]}").get("state").getAsInt());
        assertTrue(!group.getAsJsonObject("members").has(b.imId));
        final int[] error = {0};
        com.tencent.TIMGroupManager.getInstanceById(b.imId).getSelfInfo(group.get("im_group_id").getAsString(),
                new com.tencent.TIMValueCallBack<com.tencent.TIMGroupSelfInfo>() {
                    @Override
                    public void onError(int code, String desc) {
                        error[0] = code;
                    }

                    @Override
                    public void onSuccess(com.tencent.TIMGroupSelfInfo info) {
                    }
                });
        until(() -> error[0] != 0);
    }

    @Test
    public void theHostRemovesAMemberFromTheManagementList() {
        JsonObject me = login("13900001363");
        ImSupport.Peer member = new ImSupport.Peer("丙");
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), me.get("id").getAsInt(), "登山群", "photos/s.jpg", "", "");
        String groupId = group.get("id").getAsString();
        GroupAndTopicRoutes.addMember(group, member.id(), GroupAndTopicRoutes.MEMBER);

        GroupManagerSettingListActivity.start(ImSupport.host(), groupId, true, false);
        GroupManagerSettingListActivity screen = openStarted(GroupManagerSettingListActivity.class).get();
        XBaseView<?, ?> memberList = screen.findViewById(R.id.xbv_group_member);
        until(() -> memberList.getData().size() == 2);
        screen.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_pop_root_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if ("删除群成员".equals(((TextView) menu.getChildAt(i).findViewById(R.id.item_text)).getText().toString())) {
                menu.getChildAt(i).performClick();
            }
        }
        settle();
        for (int i = 0; i < 2; i++) {
            View select = ImSupport.row(memberList.getRecyclerView(), i).itemView.findViewById(R.id.iv_select);
            if (select.getVisibility() == View.VISIBLE) select.performClick();
        }
        screen.findViewById(com.moxin.caipai.R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        until(() -> !group.getAsJsonObject("members").has(member.imId));
        until(() -> memberList.getData().size() == 1);
    }
}
