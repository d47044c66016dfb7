/*
 * Decodes custom IM message elements from a live room and turns each one into a call on a
 * LiveRoomCallback. handleMessage reads the element bytes as UTF-8 JSON and takes the integer
 * userAction and an optional actionParam. It asks shouldHandle whether the action applies to this
 * client, then switches on the action to build a model object or pass plain values to the
 * listener. The shared users map caches User objects by sender id: the mute cases fill it, and the
 * online cases only read it. A JSONException at any step silently stops handling of that message.
 */
package cn.galvivo.modules.qiniu.livertc.handler;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.qiniu.livertc.callback.LiveRoomCallback;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.model.im.QNSystemMsgBean;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.modules.qiniu.livertc.util.UserFactory;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**解析IM消息adapter*/
public class LiveMessageHandler {

    /**
     * Receiver of every decoded event; if it is null, handleMessage returns before reading the
     * element.
     */
    private LiveRoomCallback liveListener;
    /**
     * Cache of room users keyed by sender id, supplied by the creator; the mute cases add entries
     * to it and the online cases only read it.
     */
    private Map<String, User> users;

    public LiveMessageHandler(LiveRoomCallback listener, Map<String, User> users) {
        this.liveListener = listener;
        this.users = users;
    }

    /**
     * senderIcon, gender and birthday are read only by the mute cases, to build a User without a
     * profile lookup; a gender or birthday of 0 counts as unknown.
     */
    public void handleMessage(TIMConversationType sourceType, TIMElem elem, String sourceId, String senderName, String senderIcon, int gender,int birthday) {

        JSONObject jsonEx;
        try {
            if(liveListener == null) return;

            // Callers must pass a TIMCustomElem; its data bytes are decoded as UTF-8 text.
            String ext = new String(((TIMCustomElem) elem).getData(), "UTF-8");
            // The payload must be a top-level JSON object.
            jsonEx = (JSONObject) (new JSONTokener(ext)).nextValue();

            // getInt makes userAction mandatory: a missing or non-numeric value throws
            // JSONException and the message is dropped. receiveId is optional and becomes empty
            // text when absent.
            int action      = jsonEx.getInt("userAction");
            String receiveId        = jsonEx.optString("receiveId");

            // actionParam arrives either as a nested object or as a string holding JSON such as
            // {"text":"hi"}, and the string form is parsed here. When it is absent or empty,
            // actionParam stays null and the cases that need it do nothing.
            JSONObject actionParam  = jsonEx.optJSONObject("actionParam");
            if (actionParam == null) {
                String tmp = jsonEx.optString("actionParam");
                if (EmptyCheckUtil.hasText(tmp)) {
                    actionParam = new JSONObject(tmp);
                }
            }

            // Filtering happens before the switch, so any case reached below has already passed
            // the receiver or host checks in shouldHandle.
            if (!shouldHandle(action, receiveId, actionParam)){
                return;
            }

            switch (action) {
                // Room entry message. Without a non-empty text, the line shown is the sender name
                // plus a fixed joined-the-room phrase. msgBean is built only when a "list" key is
                // present, and it takes its entrance background from user_come_in_bg.
                case 10001: {
                    String text = null;
                    QNSystemMsgBean msgBean = null;
                    String imgUrl = null;
                    String userBgUrl = null;
                    if(actionParam != null) {
                        text = actionParam.optString("text");
                        if (actionParam.has("list")) {
                            msgBean = JsonUtils.fromJsonObject(actionParam, QNSystemMsgBean.class);
                            if(msgBean != null) msgBean.comeInBg = actionParam.optString("user_come_in_bg");
                        }
                        imgUrl = actionParam.optString("zip_url");
                        userBgUrl = actionParam.optString("text_bg_url");
                    }
                    liveListener.onChatMessageReceived(sourceId, senderName, (EmptyCheckUtil.hasText(text) ? text : (senderName + " 加入直播间")), msgBean, imgUrl, userBgUrl);
                    break;
                }

                case 10002:
                    liveListener.onNoticeReceived(sourceId, senderName);
                    break;

                // Like event. When a "hide" object is present, its hidden name replaces the sender
                // name and the colour and icon are dropped; an empty text falls back to the
                // like_light string resource.
                case 10003:
                    if (actionParam != null) {
                        String like  = actionParam.optString("text");
                        String color = actionParam.optString("user_name_color");
                        String icon  = actionParam.optString("image_name");
                        if(actionParam.has("hide")) {
                            JSONObject hide = actionParam.optJSONObject("hide");
                            liveListener.onUserListDetailChanged(parseTags(actionParam), sourceId, hide.optString("hide_name"), EmptyCheckUtil.hasText(like) ? like : MyApplication.getResString(R.string.like_light), null, null);
                        } else {
                            liveListener.onUserListDetailChanged(parseTags(actionParam), sourceId, senderName, EmptyCheckUtil.hasText(like) ? like : MyApplication.getResString(R.string.like_light), color, icon);
                        }
                    }

                    break;

                // User list change, with the same hide rule as 10003, but the text is passed
                // through with no fallback.
                case 2077:
                    if (actionParam != null) {
                        String text = actionParam.optString("text");
                        if(actionParam.has("hide")) {
                            JSONObject hide = actionParam.optJSONObject("hide");
                            liveListener.onUserListChanged(parseTags(actionParam), sourceId, text, hide.optString("hide_name"), null);
                        } else {
                            liveListener.onUserListChanged(parseTags(actionParam), sourceId, text, senderName, actionParam.optString("user_name_color"));
                        }
                    }
                    break;

                case 10004:
                    liveListener.onInviteReceived(sourceId, senderName, MyApplication.getResString(R.string.live_host_leave));
                    break;

                case 10005:
                    liveListener.onTextReceived(sourceId, senderName, MyApplication.getResString(R.string.live_host_back));
                    break;

                case 10006:
                case 10007:
                    break;

                // Both refusals report "refuse"; the boolean separates 12064 (false) from 12066
                // (true).
                case 12064:
                    liveListener.onMaiRefused("refuse", false, sourceId, senderName);
                    break;

                case 12066:
                    liveListener.onMaiRefused("refuse", true, sourceId, senderName);
                    break;

                case 2074:
                    if (actionParam != null) {
                        liveListener.onGiftReceived(parseGiftMsg(actionParam));
                    }
                    break;

                case 2079:
                    if (actionParam != null) {
                        LiveNotify liveNotify = new LiveNotify();
                        liveNotify.parse(actionParam);
                        liveListener.onLiveNotify(liveNotify);
                    }
                    break;
                // getInt makes user_id and option mandatory here; if either is missing, the
                // JSONException ends handling of this message.
                case 2080:
                    if (actionParam != null) {
                        liveListener.onUsersUpdated(actionParam.getInt("user_id"), actionParam.getInt("option"), parseTags(actionParam));
                    }
                    break;
                case 2090:
                    if (actionParam != null) {
                        ColorBarrageIM bim = new ColorBarrageIM();
                        bim.parse(actionParam);
                        liveListener.onColorBarrageReceived(bim);
                    }
                    break;
                // Unlike the top-level receiveId, this check reads lowercase "receiveid" inside
                // actionParam and drops the tip unless it names the current user.
                case 2088:
                    if (actionParam != null) {
                        String receiveid = actionParam.optString("receiveid");
                        if (!EmptyCheckUtil.hasText(receiveid)
                                || !receiveid.equals(MySelfInfo.getInstance().getId())) {
                            return;
                        }
                        FreeGiftTipMsg freeGiftTipMsg = new FreeGiftTipMsg();
                        freeGiftTipMsg.parse(actionParam);
                        liveListener.onFreeGiftTipReceived(freeGiftTipMsg);
                    }
                    break;
                // Same addressing rule as 2088: only messages whose receiveid equals the current
                // user's id reach the listener.
                case 2089:
                    if (actionParam != null) {
                        String receiveid = actionParam.optString("receiveid");
                        if (!EmptyCheckUtil.hasText(receiveid)
                                || !receiveid.equals(MySelfInfo.getInstance().getId())) {
                            return;
                        }
                        CommunicateMsg communicateMsg = new CommunicateMsg();
                        communicateMsg.parse(actionParam);
                        liveListener.onCommunicateReceived(communicateMsg);
                    }
                    break;
                case 2081:
                    if (actionParam != null) {
                        liveListener.onSuperGiftReceived(parseSuperGiftMsg(actionParam));
                    }
                    break;
                case 2087:
                    if (actionParam != null)
                        liveListener.onFloatMsgReceived(parseFloatMsg(actionParam));
                    break;
                // 2084 and 2086 both lead to the same finish call, each with a freshly parsed
                // super gift message.
                case 2084:
                    if(actionParam != null){
                        liveListener.onSuperGiftFinished(parseSuperGiftMsg(actionParam));
                    }
                    break;
                case 2086:
                    if(actionParam != null){
                        liveListener.onSuperGiftFinished(parseSuperGiftMsg(actionParam));
                    }
                    break;
                case 2085:
                    liveListener.onRoomReady();
                    break;
                // The system message goes to the listener when it carries no receiveId, when the
                // current user id is unknown, or when receiveId equals that id. For example,
                // receiveId "42" passes for current user 42, and "43" does not.
                case 2083:
                case 2091:
                    if(actionParam != null){
                        String receiveid = actionParam.optString("receiveId");
                        if(EmptyCheckUtil.isBlankText(receiveid) || ServerApi.getCurrentUserId() == null || receiveid.equals(String.valueOf(ServerApi.getCurrentUserId()))){
                            SystemMsgBean msgBean = JsonUtils.fromJsonObject(actionParam, SystemMsgBean.class);
                            liveListener.onSystemMsgReceived(msgBean);
                        }
                    }
                    break;
                case 2082:
                    if(actionParam != null){
                        liveListener.onLiveActivityReceived(JsonUtils.fromJsonObject(actionParam, LiveActivityView.LiveActivityBean.class));
                    }
                    break;

                // Codes 12068 to 12077 map to listener calls with fixed flags; they reached this
                // switch only because receiveId named the current user.
                case 12068:
                    liveListener.onPublishStateChanged(true, true);
                    break;
                case 12069:
                    liveListener.onPublishStateChanged(true, false);
                    break;
                case 12070:
                    liveListener.onVideoStateChanged(true);
                    break;
                case 12072:
                    liveListener.onVideoStateChanged(false);
                    break;
                case 12076:
                    liveListener.onHostStateChanged(true);
                    break;
                case 12077:
                    liveListener.onHostStateChanged(false);
                    break;
                case 12074:
                case 12075:
                    liveListener.onRoomClosed();
                    break;
                // Link status list; parseLinkStates may return null, which is passed on as is.
                case 12078:
                    if (actionParam != null) {
                        liveListener.onLinkStatusChanged(parseLinkStates(actionParam));
                    }
                    break;
                // Mute on. The User is taken, in this order, from the cache, from the message's
                // own icon, gender and birthday when all three are known, or from an asynchronous
                // profile lookup, so the listener may be called after handleMessage returns.
                case 12060:
                    if (users.get(sourceId) != null) {
                        liveListener.onUserMuteChanged(true, users.get(sourceId));
                    } else if (!EmptyCheckUtil.isBlankText(senderIcon) && gender != 0 && birthday != 0){
                        User user = UserFactory.createUser(sourceId, senderName, senderIcon, gender, birthday);
                        users.put(sourceId, user);
                        liveListener.onUserMuteChanged(true, user);
                    } else {
                        List<String> identityList = new ArrayList<>();
                        identityList.add(sourceId);
                        TIMFriendshipManager.getInstance().getUsersProfile(identityList, new TIMValueCallBack() {
                            @Override
                            public void onError(int code, String desc) {
                                // On lookup failure, a User is built from the message fields but
                                // not cached, so the next mute event for this sender looks it up
                                // again.
                                liveListener.onUserMuteChanged(true, UserFactory.createUser(sourceId, senderName, senderIcon, gender, birthday));
                            }
                            @Override
                            public void onSuccess(Object data) {
                                handleProfiles((List<TIMUserProfile>) data);
                            }
                            public void handleProfiles(List<TIMUserProfile> profiles) {
                                // Only the first returned profile is used, since the request held
                                // a single id; the result is cached for later events.
                                TIMUserProfile profile = profiles.get(0);
                                User user = UserFactory.createUser(sourceId, senderName, profile.getFaceUrl(), (int)profile.getGender().getValue(), (int)profile.getBirthday());
                                users.put(sourceId, user);
                                liveListener.onUserMuteChanged(true, user);
                            }
                        });
                    }
                    break;
                // Mute off, resolved in the same three ways as 12060, with the flag false.
                case 12062:
                    if (users.get(sourceId) != null) {
                        liveListener.onUserMuteChanged(false, users.get(sourceId));
                    } else if (!EmptyCheckUtil.isBlankText(senderIcon) && gender != 0 && birthday != 0){
                        User user = UserFactory.createUser(sourceId, senderName, senderIcon, gender, birthday);
                        users.put(sourceId, user);
                        liveListener.onUserMuteChanged(false, user);
                    } else {
                        List<String> identityList = new ArrayList<>();
                        identityList.add(sourceId);
                        TIMFriendshipManager.getInstance().getUsersProfile(identityList, new TIMValueCallBack() {
                            @Override
                            public void onError(int code, String desc) {
                                liveListener.onUserMuteChanged(false, UserFactory.createUser(sourceId, senderName, senderIcon, gender, birthday));
                            }
                            @Override
                            public void onSuccess(Object data) {
                                handleProfiles((List<TIMUserProfile>) data);
                            }
                            public void handleProfiles(List<TIMUserProfile> profiles) {
                                TIMUserProfile profile = profiles.get(0);
                                User user = UserFactory.createUser(sourceId, senderName, profile.getFaceUrl(), (int)profile.getGender().getValue(), (int)profile.getBirthday());
                                users.put(sourceId, user);
                                liveListener.onUserMuteChanged(false, user);
                            }
                        });
                    }
                    break;
                case 12065:
                    break;
                case 12067:
                    break;
                // Online changes are reported only for users already in the cache; unknown senders
                // are ignored.
                case 12063:
                    if(users.get(sourceId) != null) {
                        liveListener.onUserOnlineChanged(false, users.get(sourceId));
                    }
                    break;
                case 12061:
                    if(users.get(sourceId) != null) {
                        liveListener.onUserOnlineChanged(true, users.get(sourceId));
                    }
                    break;
                // Animal event: id, desc and type are copied as strings, which are empty when
                // absent.
                case 2093:
                    if(actionParam != null) {
                        BeatAnimalBag beatAnimalBag = new BeatAnimalBag();
                        beatAnimalBag.code = actionParam.optString("id");
                        beatAnimalBag.desc = actionParam.optString("desc");
                        beatAnimalBag.type = actionParam.optString("type");
                        liveListener.onBeatAnimalReceived(beatAnimalBag);
                    }
                    break;
                case 2092:
                    if(actionParam != null) {
                        Live.LiveAnimal liveAnimal = new Live.LiveAnimal();
                        liveAnimal.icon_url = actionParam.optString("icon_url");
                        liveAnimal.progress = actionParam.optInt("progress");
                        liveAnimal.h5_url = actionParam.optString("h5_url");
                        liveListener.onLiveAnimalReceived(liveAnimal);
                    }
                    break;
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected.
            // A JSONException from any step, including the mandatory getInt reads, is swallowed by
            // the next catch and the message is dropped.
            e.printStackTrace();
        } catch (JSONException e) {
        }

    }

    // Only handled actions pass; some of them only when addressed to the current user
    private boolean shouldHandle(int action, String receiveId, JSONObject actionParam) {
        // 12xxx actions are accepted only when receiveId is present and equals the current user's
        // id, and 12078 only when this client is not the host. Codes not listed return false and
        // are ignored by handleMessage.
        switch (action) {
            case 2074:
            case 2077:
            case 2079:
            case 2080:
            case 2081:
            case 2082:
            case 2083:
            case 2084:
            case 2085:
            case 2086:
            case 2087:
            case 2088:
            case 2089:
            case 2090:
            case 2091:
            case 2092:
            case 2093:
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10005:
                return true;
            case 12060:
            case 12061:
            case 12062:
            case 12063:
            case 12064:
            case 12065:
            case 12066:
            case 12067:
            case 12068:
            case 12069:
            case 12070:
            case 12072:
            case 12074:
            case 12075:
            case 12076:
            case 12077:
                if (receiveId != null && MySelfInfo.getInstance().getId().equals(receiveId)) {
                    return true;
                }
                break;

            case 12078:
                if (!LiveRoomState.isHost) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Tags come from a "tags" array when present, otherwise from a non-zero integer "tag"; for
     * example, tag 5 gives ["5"]. With neither, or with a null actionParam, the result is null, so
     * listeners must accept null.
     */
    private List<String> parseTags(JSONObject actionParam) {
        if (actionParam != null) {
            JSONArray jsonArray = actionParam.optJSONArray("tags");
            if (jsonArray != null) {
                return JsonUtils.fromJsonList(jsonArray.toString(), String.class);
            } else {
                int tag = actionParam.optInt("tag");
                if (tag != 0) {
                    List<String> list = new ArrayList<>();
                    list.add(String.valueOf(tag));
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Null in, null out; otherwise the gift message fills itself from actionParam.
     */
    protected IMGiftMsg parseGiftMsg(JSONObject actionParam) {
        if (actionParam == null) return null;
        IMGiftMsg msg = new IMGiftMsg();
        msg.parse(actionParam);
        return msg;
    }

    protected IMSuperGiftMsg parseSuperGiftMsg(JSONObject actionParam) {
        if (actionParam == null) return null;
        IMSuperGiftMsg msg = new IMSuperGiftMsg();
        msg.parse(actionParam);
        return msg;
    }

    /**
     * There is no null check here, so callers must pass a non-null object. The integer "i" becomes
     * time, a "route" object is kept as its JSON text, and a "list" key makes a SystemMsgBean from
     * the whole actionParam.
     */
    protected IMFloatMsg parseFloatMsg(JSONObject actionParam) {
        IMFloatMsg imFloatMsg = new IMFloatMsg();

        imFloatMsg.text = actionParam.optString("text");
        imFloatMsg.ts = actionParam.optString("ts");
        imFloatMsg.time = actionParam.optInt("i");
        imFloatMsg.iconUrl = actionParam.optString("text_icon_url");
        imFloatMsg.slideIconUrl = actionParam.optString("slider_icon_url");
        imFloatMsg.bgUrl = actionParam.optString("bg_img_url");
        imFloatMsg.roomId = actionParam.optString("room_id");
        JSONObject route = actionParam.optJSONObject("route");
        if(route != null) {
            imFloatMsg.route = route.toString();
        }
        if(actionParam.has("list")) {
            imFloatMsg.systemMsgBean = JsonUtils.fromJsonObject(actionParam, SystemMsgBean.class);
        }

        return imFloatMsg;
    }

    /**
     * Returns null, not an empty list, when link_userstate is missing or empty, and skips entries
     * for which opt returns null. For example, [{"userId":"7","isVideo":true}] gives one item with
     * userId "7" and isVideo true; a missing isVideo reads as false.
     */
    private List<LinkStatusBody.LinkStatusItem> parseLinkStates(JSONObject actionParam) {
        List<LinkStatusBody.LinkStatusItem> linkStatusItems = null;
        JSONArray linkStatusArray = actionParam.optJSONArray("link_userstate");
        if (linkStatusArray != null && linkStatusArray.length() > 0) {
            linkStatusItems = new ArrayList<>();
            for (int i = 0; i < linkStatusArray.length(); i++) {
                JSONObject jsonObject = (JSONObject)linkStatusArray.opt(i);
                if (jsonObject != null) {
                    LinkStatusBody.LinkStatusItem linkStatusItem = new LinkStatusBody.LinkStatusItem();
                    linkStatusItem.userId = jsonObject.optString("userId");
                    linkStatusItem.isVideo = jsonObject.optBoolean("isVideo");
                    linkStatusItems.add(linkStatusItem);
                }
            }
        }
        return linkStatusItems;
    }
}
