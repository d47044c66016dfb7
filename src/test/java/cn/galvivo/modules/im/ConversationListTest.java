package cn.galvivo.modules.im;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.im.listener.MessageListener;
import cn.galvivo.modules.im.presenter.ConversationPresenter;
import cn.galvivo.modules.im.ui.activity.ChatDetailActivity;
import cn.galvivo.modules.im.ui.views.ConversationListController;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMConversationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * The conversation list of the Messages tab (ConversationListController on a list, as the
 * tab hosts it): what arrived while the user was away, the sender's name, the last message and the
 * unread badge, the unread total the main screen shows, and reading a conversation clearing it.
 */
@RunWith(StubServerRunner.class)
public class ConversationListTest {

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
    public void messagesFromAPeerListItsConversationWithUnreadCountUntilItIsRead() {
        JsonObject me = login("13900001311");
        String myIm = me.get("id").getAsString();
        ImSupport.Peer peer = new ImSupport.Peer("老王");
        peer.send(TIMConversationType.C2C, myIm, "周末去拍照吗");

        Activity tab = ImSupport.host();
        ListView list = new ListView(tab);
        tab.setContentView(list);
        ConversationListController controller = new ConversationListController(tab, list);
        until(() -> list.getAdapter().getCount() == 1);
        settle();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("老王", text(row, R.id.name));
        assertEquals("周末去拍照吗", text(row, R.id.last_message));
        assertEquals("1", text(row, R.id.unread_num));
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_num).getVisibility());
        ConversationPresenter badge = new ConversationPresenter(new MessageListener.ListenerAdapter() {
        });
        assertEquals(1, badge.getUnreadCount());

        peer.send(TIMConversationType.C2C, myIm, "带上三脚架");
        until(() -> "带上三脚架".equals(text(list.getAdapter().getView(0, null, list), R.id.last_message)));
        assertEquals("2", text(list.getAdapter().getView(0, null, list), R.id.unread_num));
        assertEquals(2, badge.getUnreadCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        until(() -> ImSupport.startedAny());
        ActivityController<ChatDetailActivity> chat = openStarted(ChatDetailActivity.class);
        settle();
        chat.pause();
        assertEquals(0, badge.getUnreadCount());
        controller.destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
