/*
 * Routes one incoming live-room message to a MessageListener by its numeric userAction code, and
 * parses the actionParam string into the form each listener method expects. Several codes share a
 * branch (3 and 10003, 4 and 10004, 5 and 10005). The join and host notices fall back to built-in
 * text when the payload carries none. detachView drops the listener, and after that
 * dispatchMessage does nothing. A message with missing fields or malformed JSON is dropped whole
 * by the JSONException catch, and unknown codes are ignored.
 */
package cn.galvivo.modules.av.presenter;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.bean.BarrageBean;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMessagePresenter extends Base {

    private MessageListener listener;

    public LiveMessagePresenter(MessageListener listener) {
        this.listener = listener;
    }

    public void detachView() {
        this.listener = null;
    }

    /**
     * message must hold an int userAction and a string actionParam; getInt and getString throw
     * when either is absent, so such a message reaches no listener.
     */
    public void dispatchMessage(JSONObject message, BarrageBean.FromAccount account) {
        try {
            if (listener == null) {
                return;
            }
            int user_action = message.getInt("userAction");
            String actionParam = message.getString("actionParam");
            switch (user_action) {
                case 3: // like
                case 10003:
                    String like_text = null;
                    JSONObject likeJsonObj = null;
                    List<String> list = null;
                    // An empty actionParam skips parsing, which leaves tags null and the text to
                    // the default below.
                    if (EmptyCheckUtil.hasText(actionParam)) {
                        likeJsonObj = new JSONObject(actionParam);
                        like_text = likeJsonObj.optString("text");
                        list = parseTags(likeJsonObj);
                    }

                    // optString returns an empty string for a missing key, so a missing text and
                    // an empty text both fall back to the resource string.
                    if (!EmptyCheckUtil.hasText(like_text)) {
                        like_text = MyApplication.getResString(R.string.like_light);
                    }

                    listener.showTaggedMessage(list, like_text, account);
                    break;
                case 10001: // user entered the room
                    // Unlike the welcome case, actionParam is parsed here with no emptiness check,
                    // so an empty or non-JSON payload throws and the message is dropped.
                    JSONObject jsonObj = new JSONObject(actionParam);
                    SystemMsgBean systemMsgBean = null;
                    String text = null;
                    String zip_url = null;
                    String text_bg_url = null;
                    if (jsonObj != null) {
                        text = jsonObj.optString("text");
                        // A SystemMsgBean is built only when the payload has a list entry;
                        // otherwise null goes to the listener along with the text.
                        if (jsonObj.has("list")) {
                            systemMsgBean = JsonUtils.fromJsonObject(jsonObj, SystemMsgBean.class);
                        }
                        zip_url = jsonObj.optString("zip_url");
                        text_bg_url = jsonObj.optString("text_bg_url");
                    }
                    // When there is no text, the line is built from the sender's name followed by
                    // the fixed join suffix.
                    if (!EmptyCheckUtil.hasText(text)) {
                        String master_nickname = account.name;
                        text = master_nickname + "加入直播间";
                    }

                    listener.showJoinMessage(account, text, systemMsgBean);
                    break;
                case 1: // welcome on joining
                    String welcome_text = null;
                    SystemMsgBean welcomeSysMsg = null;
                    if (EmptyCheckUtil.hasText(actionParam)) {
                        JSONObject jsonObject = new JSONObject(actionParam);
                        welcome_text = jsonObject.optString("text");
                        if (jsonObject.has("list")) {
                            welcomeSysMsg = JsonUtils.fromJsonObject(jsonObject, SystemMsgBean.class);
                        }
                    }
                    if (!EmptyCheckUtil.hasText(welcome_text)) {
                        String master_nickname = account.name;
                        welcome_text = master_nickname + "加入直播间";
                    }

                    listener.showJoinMessage(account, welcome_text, welcomeSysMsg);
                    break;
                case 2074: // gift
                    // Gift and music payloads are parsed by the bean's own parse method, and the
                    // resulting object goes to the listener as it is.
                    JSONObject giftJsonObject = new JSONObject(actionParam);
                    IMGiftMsg giftMsg = new IMGiftMsg();
                    giftMsg.parse(giftJsonObject);

                    listener.showGift(giftMsg, account);
                    break;
                case 2075: // music request
                    JSONObject musicJsonObject = new JSONObject(actionParam);
                    IMMusicMsg musicMsg = new IMMusicMsg();
                    musicMsg.parse(musicJsonObject);

                    listener.showMusicMessage(musicMsg, account);
                    break;
                case 2083: // system notice
                    JSONObject sysMsgJsonObject = new JSONObject(actionParam);
                    SystemMsgBean sysMsg = JsonUtils.fromJsonObject(sysMsgJsonObject, SystemMsgBean.class);
                    listener.showSystemMessage(sysMsg);
                    break;
                case 4: // host left
                case 10004:
                    // A blank payload is replaced by the localized host-left text; any other
                    // payload is shown as the notice itself.
                    if (EmptyCheckUtil.isBlankText(actionParam)) {
                        actionParam = MyApplication.getResString(R.string.live_host_leave);
                    }
                    listener.showHostNotice(actionParam);
                    break;

                case 5: // host came back
                case 10005:
                    if (EmptyCheckUtil.isBlankText(actionParam)) {
                        actionParam = MyApplication.getResString(R.string.live_host_back);
                    }
                    listener.showHostNotice(actionParam);
                    break;

                case 2077: // tagged text message
                    JSONObject taggedJson = new JSONObject(actionParam);
                    List<String> tags = parseTags(taggedJson);
                    // text can be an empty string here, because this code applies no default.
                    String taggedText = taggedJson.optString("text");
                    listener.showTaggedMessage(tags, taggedText, account);
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            // malformed messages are ignored
        }

    }

    /**
     * Reads tags from a "tags" array when one is present, converted to a list of strings.
     * Otherwise it reads a single integer "tag", so {"tag": 7} yields ["7"]. A null object, or a
     * tag that is missing or zero, yields null.
     */
    private List<String> parseTags(JSONObject likeJsonObj) {
        if (likeJsonObj != null) {
            JSONArray arrays = likeJsonObj.optJSONArray("tags");
            if (arrays != null) {
                String json = arrays.toString();
                return JsonUtils.fromJsonList(json, String.class);
            } else {
                int tv = likeJsonObj.optInt("tag");
                // optInt gives 0 for a missing or non-numeric tag, and 0 is treated as no tag.
                if (tv != 0) {
                    List<String> list = new ArrayList<>();
                    list.add("" + tv);
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Callbacks are called synchronously from dispatchMessage, on whatever thread delivers the
     * message.
     */
    public interface MessageListener {

        void showJoinMessage(BarrageBean.FromAccount account, String welcome_text, SystemMsgBean welcomeSysMsg);

        void showGift(IMGiftMsg msg, BarrageBean.FromAccount account);

        /**
         * 显示音乐点播信息
         */
        void showMusicMessage(IMMusicMsg msg, BarrageBean.FromAccount account);

        /**
         * 展示系统的弹幕消息
         */
        void showSystemMessage(SystemMsgBean systemMsg);

        void showHostNotice(String msg);

        /**
         * tags is null when the payload carries none; for like messages msgContent is never empty.
         */
        void showTaggedMessage(List<String> tags, String msgContent, BarrageBean.FromAccount account);
    }
}
