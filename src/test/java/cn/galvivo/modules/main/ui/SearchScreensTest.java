package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.av.ui.activity.LiveSearchMusicActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.ContactActivity;
import cn.galvivo.ui.activity.PostActivity;
import cn.galvivo.ui.activity.PostMemberSearchActivity;
import cn.galvivo.ui.activity.PostUserListActivity;
import cn.galvivo.ui.activity.UserSearchActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The search screens built on SearchResultBaseActivity: the contact picker's search, a post
 * bar's member search and the live room's song search. Each takes the typed word
 * to the server and shows what it found; a search word comes back in the screen's history.
 */
@RunWith(StubServerRunner.class)
public class SearchScreensTest {
    private final StubServer server = StubServer.get();

    @Test
    public void theContactPickersSearchFindsOnlyFriendsAndHandsThePickedOneBack() throws Exception {
        JsonObject me = login("13800003333");
        JsonObject friend = server.store().newUser("阿花", null);
        JsonObject followed = server.store().newUser("花生", null);
        server.store().follows.put(me.get("id") + ":" + friend.get("id"), true);
        server.store().follows.put(friend.get("id") + ":" + me.get("id"), true);
        server.store().follows.put(me.get("id") + ":" + followed.get("id"), true);
        // as a chat message's "forward" opens the contact picker
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class);
        forward.putExtra("byUserId", ServerApi.getCurrentUserId());
        forward.putExtra("forward", true);
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, forward).setup().visible().get();
        contacts.findViewById(R.id.topBarRightBtn).performClick();
        UserSearchActivity search = next(contacts, UserSearchActivity.class);

        search("花", search);
        await("found", () -> texts(search).contains("阿花"));
        assertEquals("friends", server.lastCall("search/users").param("kind"));
        assertFalse(texts(search).contains("花生"));
        View row = find(search.getWindow().getDecorView(), "阿花");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(friend.get("id").getAsInt(), ((User) shadowOf(search).getResultIntent().getSerializableExtra("user")).getIdInServer().intValue());

        // Opened again, the screen offers the word it searched.
        contacts.findViewById(R.id.topBarRightBtn).performClick();
        UserSearchActivity again = next(contacts, UserSearchActivity.class);
        assertTrue(texts(again).contains("花\n"));
    }

    @Test
    public void aPostBarsMemberSearchShowsTheMembersNamedWithTheWord() throws Exception {
        JsonObject me = login("13800004444");
        JsonObject post = new JsonObject();
        post.addProperty("id", 86);
        post.addProperty("name", "摄影吧");
        post.addProperty("kind", "video_upload");
        post.addProperty("accessible_by_all", true);
        server.store().<JsonObject>list("posts").add(post);
        JsonObject member = server.store().newUser("阿花", null);
        for (JsonObject user : new JsonObject[]{me, member}) {
            JsonObject f = new JsonObject();
            f.addProperty("post_id", "86");
            f.add("user_id", user.get("id"));
            server.store().<JsonObject>list("post_followers").add(f);
        }
        PostActivity bar = route("{\"page\":\"post\",\"data\":{\"id\":86}}", PostActivity.class);
        await("post shown", () -> texts(bar).contains("摄影吧"));
        bar.findViewById(R.id.member_count).performClick();
        PostUserListActivity members = next(bar, PostUserListActivity.class);
        members.findViewById(R.id.search_btn).performClick();
        PostMemberSearchActivity search = next(members, PostMemberSearchActivity.class);

        search("阿花", search);
        // in the list, not the search box
        await("found", () -> !texts(search).isEmpty() && MainUiSupport.texts(search.findViewById(R.id.recycler_view)).contains("阿花"));
        assertEquals("阿花", server.lastCall("post/86/search_members").param("w"));
    }

    @Test
    public void theSongSearchAsksForTheWordAndShowsTheSongs() {
        JsonObject song = new JsonObject();
        song.addProperty("song_id", "s1");
        song.addProperty("name", "Moonlight");
        song.addProperty("artist", "Lin");
        song.addProperty("duration", "03:20");
        server.store().list("karaoke_songs").add(song);
        // as LiveMusicActivity's search box opens it
        LiveSearchMusicActivity search = Robolectric.buildActivity(LiveSearchMusicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveSearchMusicActivity.class)).setup().visible().get();

        search("Moon", search);
        await("found", () -> texts(search).contains("Moonlight"));
        assertEquals("Moon", server.lastCall("v1/live/karaoke/search").param("keyword"));
    }

    private static JsonObject login(String phone) {
        ServerApi.requestPhoneCode(phone, "login");
        String code = StubServer.get().store().smsCodes.get(phone);
        assertEquals(Integer.valueOf(200), ServerApi.bindAccountWithAct(phone, code, null, "phone", null, false, false));
        return StubServer.get().store().userByPhone(phone);
    }

    private static void search(String word, Activity screen) {
        ((TextView) screen.findViewById(R.id.search_text)).setText(word);
        screen.findViewById(R.id.cancel_btn).performClick();
    }

    private static <T extends Activity> T route(String json, Class<T> type) throws Exception {
        ActManager.setFromStart(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject(json), false);
        return next(from, type);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        await("opened", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The shown text view holding the text. */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(Activity screen) {
        MainUiSupport.layout(screen);
        return MainUiSupport.texts(screen.getWindow().getDecorView());
    }
}
