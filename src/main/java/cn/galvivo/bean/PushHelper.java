/*
 * Turns push payloads into app navigation. An instance is filled through its setters, and
 * handlePush picks a single source. The Mi and hw paths unwrap their payloads to a JSON string,
 * which handleCommonMessage parses, reports and passes to handleMessage. handleMessage builds a
 * jump route from the first recognised key or falls back to MessageActivity. handleMessageArrived
 * is a separate path: it reports status 102 and jumps only on an explicit route. Activities
 * reached from a notification start through openInNewTask.
 */
package cn.galvivo.bean;

import android.content.Context;
import android.content.Intent;

import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.ColorvPlace;
import cn.galvivo.modules.main.ui.activity.MessageActivity;
import cn.galvivo.modules.main.ui.activity.StartActivity;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.Analytics;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    private MiPushMessage miPushMessage;
    private String hwPushString;
    private String getuiPushString;
    private String bdPushString;

    public void setMiPushMessage(MiPushMessage miPushMessage) {
        this.miPushMessage = miPushMessage;
    }

    public void setHwPushString(String hwPushString) {
        this.hwPushString = hwPushString;
    }

    public void setGetuiPushString(String getuiPushString) {
        this.getuiPushString = getuiPushString;
    }

    public void setBdPushString(String bdPushString) {
        this.bdPushString = bdPushString;
    }

    /**
     * Precedence is Mi, then hw, then bd, then getui. The first three need only be non-null, so an
     * empty hw or bd string is still chosen, while getui must pass hasText. With none set, nothing
     * happens.
     */
    public void handlePush(Context context) {
        if (miPushMessage != null) {
            handleMiMessage(miPushMessage, context);
        } else if (hwPushString != null) {
            handleHwMessage(hwPushString, context);
        } else if (bdPushString != null) {
            handleCommonMessage(bdPushString, context);
        } else if (EmptyCheckUtil.hasText(getuiPushString)) {
            handleCommonMessage(getuiPushString, context);
        }
    }

    public static void handleMiMessageArrived(MiPushMessage miPushMessage, Context context) {
        if (EmptyCheckUtil.hasText(miPushMessage.getContent())) {
            try {
                // UTF-8 support is required on every Java platform, so the catch is not expected
                // to run. Content without text is dropped without any report.
                String content = URLDecoder.decode(miPushMessage.getContent(), "utf-8");
                handleMessageArrived(content, context);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public static void handleMessageArrived(String message, Context context) {
        try {
            // getString throws when id or channel is missing, which skips both the 102 report and
            // the jump.
            JSONObject messageInfo = new JSONObject(message);
            JSONObject data = new JSONObject();
            data.put("id", messageInfo.getString("id"));
            data.put("channel", messageInfo.getString("channel"));
            Analytics.reportStatus(102, data);

            // Only a route is honoured here; unlike handleMessage, there is no key-by-key fallback
            // and no default screen.
            if (messageInfo.has("from")) {
                if (messageInfo.getString("from").equals("colorv")) {
                    if (messageInfo.has("route")) {
                        UnifyJumpHandler.INS.jump(context, messageInfo.getJSONObject("route"), true);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void handleMiMessage(MiPushMessage miPushMessage, Context context) {

        if (EmptyCheckUtil.hasText(miPushMessage.getContent())) {
            try {
                String content = URLDecoder.decode(miPushMessage.getContent(), "utf-8");
                handleCommonMessage(content, context);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Content without text still leads somewhere, through handleCommonMessage's no-text
            // branch.
            handleCommonMessage("", context);
        }
    }

    public static void handleHwMessage(String message, Context context) {
        boolean isData = false;
        if (EmptyCheckUtil.hasText(message)) {
            try {
                // Expects a JSON array and reads only the custom_content string of element 0.
                // Anything else, including a parse error, an empty array or a missing key, falls
                // through to the no-data call below.
                JSONArray jsonArray = new JSONArray(message);
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("custom_content")) {
                        handleCommonMessage(jsonObject.getString("custom_content"), context);
                        isData = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!isData) {
            handleCommonMessage("", context);
        }
    }

    public static void handleCommonMessage(String message, Context context) {
        try {
            // Text is parsed and reported through reportPush before routing; no text launches the
            // activity named below by explicit package and class.
            if (EmptyCheckUtil.hasText(message)) {
                JSONObject messageInfo = new JSONObject(message);
                String id = JsonFieldUtils.getString(messageInfo, "id");
                String channel = JsonFieldUtils.getString(messageInfo, "channel");

                Analytics.reportPush(id, channel);

                handleMessage(messageInfo, context);
            } else {
                // No message content: open the IM app's splash screen
                Intent intent = new Intent();
                intent.setClassName("com.tencent.qcloud.timchat", "com.tencent.qcloud.timchat.ui.SplashActivity");
                // NEW_TASK lets the start succeed when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            openDefault(context);
        }
    }

    private static void handleMessage(JSONObject messageInfo, Context context) {
        // Reports status 101 with the whole payload before any routing decision.
        Analytics.reportStatus(101, messageInfo);

        try {
            // The first present key wins, in the order route, post_id, video_id, album_id, qa,
            // room_id; qa sends id 0 and room_id maps to page live. A different from value, a
            // missing from, or a non-integer id (getInt throws) all end at openDefault.
            if (messageInfo.has("from")) {
                if (messageInfo.getString("from").equals("colorv")) {
                    if (messageInfo.has("route")) {
                        UnifyJumpHandler.INS.jump(context, messageInfo.getJSONObject("route"), true);
                    } else if (messageInfo.has("post_id")) {
                        int postId = messageInfo.getInt("post_id");
                        UnifyJumpHandler.INS.jump(context, getJumpData("post", postId), true);
                    } else if (messageInfo.has("video_id")) {
                        int videoId = messageInfo.getInt("video_id");
                        UnifyJumpHandler.INS.jump(context, getJumpData("video", videoId), true);
                    } else if (messageInfo.has("album_id")) {
                        int albumId = messageInfo.getInt("album_id");
                        UnifyJumpHandler.INS.jump(context, getJumpData("album", albumId), true);
                    } else if (messageInfo.has("qa")) {
                        UnifyJumpHandler.INS.jump(context, getJumpData("qa", 0), true);
                    } else if (messageInfo.has("room_id")) {
                        int roomId = messageInfo.getInt("room_id");
                        UnifyJumpHandler.INS.jump(context, getJumpData("live", roomId), true);
                    } else {
                        openDefault(context);
                    }
                } else {
                    openDefault(context);
                }
            } else {
                openDefault(context);
            }
        } catch (Exception e) {
            openDefault(context);
        }
    }

    private static JSONObject getJumpData(String postRoute, int postId) throws JSONException {
        // Example: getJumpData("video", 42) gives
        // {"page":"video","data":{"id":42,"place":<notification place name>}}. Every page kind
        // uses this helper, not only posts.
        JSONObject route = new JSONObject();
        route.put("page", postRoute);
        JSONObject data = new JSONObject();
        data.put("id", postId);
        data.put("place", ColorvPlace.notification.name());
        route.put("data", data);
        return route;
    }

    private static void openDefault(Context context) {
        // Targets MessageActivity through the application context and always launches with the
        // new-task flags.
        Intent intent = new Intent(context.getApplicationContext(), MessageActivity.class);
        openInNewTask(context, intent);
    }

    public static void startActivity(Context context, Intent intent, boolean isFromNotification) {
        // Outside notifications, the caller's own context starts the intent with whatever flags it
        // already has.
        if (isFromNotification) {
            openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 在Stack顶部显示
     *
     * @param context
     */
    public static void openInNewTask(Context context, Intent intent) {
        // addFlags keeps any flags the caller set. With CLEAR_TOP and SINGLE_TOP, if an instance
        // already exists in the task, the activities above it are finished and it receives the
        // intent through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);// Activity已经打开的情况下关闭之前的，重新打开
        // Starting from the application context is why NEW_TASK is required. When the caller is
        // StartActivity, it is finished after the launch.
        context.getApplicationContext().startActivity(intent);

        if (context instanceof StartActivity) {
            ((StartActivity) context).finish();
        }
    }

    /**
     * 是否是点击通知启动
     */
    public static boolean fromNotifyStart() {
        // Measures elapsed time only: true while fewer than 10000 ms have passed since
        // ApplicationCache.startTime. For example, 9500 ms after start gives true and 10000 ms
        // gives false. It does not check how the app was launched.
        return System.currentTimeMillis() - ApplicationCache.startTime < 10000;
    }
}
