package cn.galvivo.modules.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;

import com.google.gson.JsonObject;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What these tests share: a phone login through the app's own requests, another local IM user
 * (its own TIMManager) that chats with the app's user, opening the screen the app started, and
 * waiting for the app's requests and callbacks (network threads, then the main looper) to settle.
 */
public final class ImSupport {
    private ImSupport() {
    }

    /** Logs a user in with the SMS code the server sent; returns the server's user object. */
    public static JsonObject login(String phone) {
        ServerApi.requestPhoneCode(phone, "login");
        String code = StubServer.get().store().smsCodes.get(phone);
        assertEquals(Integer.valueOf(200), ServerApi.bindAccountWithAct(phone, code, null, "phone", null, false, false));
        return StubServer.get().store().userByPhone(phone);
    }

    /** Another user of the app, logged in to IM on a device of its own. */
    public static final class Peer {
        public final JsonObject user;
        public final String imId;
        public final TIMManager im;
        public final List<TIMMessage> received = new CopyOnWriteArrayList<>();

        public Peer(String name) {
            user = StubServer.get().store().newUser(name, null);
            imId = user.get("id").getAsString();
            im = TIMManager.getInstanceById(imId);
            im.addMessageListener(msgs -> {
                received.addAll(msgs);
                return false;
            });
            final boolean[] done = {false};
            im.login(imId, "sig-" + imId, new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    fail("peer login: " + desc);
                }

                @Override
                public void onSuccess() {
                    done[0] = true;
                }
            });
            until(() -> done[0]);
            // as the app does after its IM login (LoginPresenter.syncProfile)
            final boolean[] named = {false};
            com.tencent.TIMFriendshipManager.getInstanceById(imId).setNickName(name, new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    fail("peer profile: " + desc);
                }

                @Override
                public void onSuccess() {
                    named[0] = true;
                }
            });
            until(() -> named[0]);
        }

        public int id() {
            return user.get("id").getAsInt();
        }

        /** Sends a text to a C2C peer or a group as this user. */
        public void send(TIMConversationType type, String to, String text) {
            int code = trySend(type, to, text);
            if (code != 0) fail("peer send: " + code);
        }

        /** Sends a text; returns the IM error code, 0 when it went through. */
        public int trySend(TIMConversationType type, String to, String text) {
            TIMMessage message = new TIMMessage();
            TIMTextElem elem = new TIMTextElem();
            elem.setText(text);
            message.addElement(elem);
            return trySend(type, to, message);
        }

        /** Sends a message of any kind; returns the IM error code, 0 when it went through. */
        public int trySend(TIMConversationType type, String to, TIMMessage message) {
            TIMConversation conversation = im.getConversation(type, to);
            final int[] result = {-1};
            conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
                @Override
                public void onError(int code, String desc) {
                    result[0] = code;
                }

                @Override
                public void onSuccess(TIMMessage msg) {
                    result[0] = 0;
                }
            });
            until(() -> result[0] != -1);
            return result[0];
        }
    }

    /**
     * A request to the API server as this user (its session in the utk header, as the app sends
     * it); returns the answer's envelope.
     */
    public static JsonObject apiAs(JsonObject user, String method, String path, String json) {
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                    new java.net.URL(StubServer.get().baseUrl() + path).openConnection();
            http.setRequestMethod(method);
            if (!user.has("atk")) StubServer.get().store().login(user);
            JsonObject utk = new JsonObject();
            utk.add("id", user.get("id"));
            utk.add("atk", user.get("atk"));
            http.setRequestProperty("utk", utk.toString());
            if (json != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            String answer = new String(readAll(http.getInputStream()), StandardCharsets.UTF_8);
            return com.google.gson.JsonParser.parseString(answer).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The text of a message's text elements, or the JSON of its custom element. */
    public static String text(TIMMessage message) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); i++) {
            TIMElem elem = message.getElement(i);
            if (elem instanceof TIMTextElem) text.append(((TIMTextElem) elem).getText());
            if (elem instanceof TIMCustomElem) text.append(new String(((TIMCustomElem) elem).getData(), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** The texts of the text messages among these (typing notices and other custom ones left out). */
    public static List<String> texts(List<TIMMessage> messages) {
        List<String> texts = new java.util.ArrayList<>();
        for (TIMMessage message : messages) {
            if (message.getElementCount() > 0 && message.getElement(0) instanceof TIMTextElem) texts.add(text(message));
        }
        return texts;
    }

    private static final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** A screen of the app the user is on, to start the next one from (as the app's screens do). */
    public static Activity host() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        opened.add(host);
        return host.get();
    }

    /** Closes the screens a test opened, last first, as leaving them does (after each test). */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        opened.clear();
    }

    /** Whether the app asked to start an activity that was not opened yet. */
    public static boolean startedAny() {
        return shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** Builds and shows the activity the app asked to start last. */
    public static <T extends Activity> ActivityController<T> openStarted(Class<T> type) {
        Intent intent = shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) fail("no activity was started");
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Waits for the condition, letting the main looper run; its clock moves a frame (16 ms) a
     * turn, so layouts and short delays happen as on a device.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            frame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the requests under way come back and their callbacks run. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            frame();
        }
    }

    private static void frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    /** A chat row bound to the message at position (the one shown, or a fresh one). */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
            list.getAdapter().bindViewHolder(holder, position);
        }
        assertNotNull(holder);
        return holder;
    }

    /** The texts a chat row shows, joined. */
    public static String rowText(RecyclerView list, int position) {
        if (position < 0 || position >= list.getAdapter().getItemCount()) return "";
        StringBuilder text = new StringBuilder();
        collect(row(list, position).itemView, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
