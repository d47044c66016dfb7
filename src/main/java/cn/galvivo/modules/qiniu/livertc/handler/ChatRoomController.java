/*
 * Bridges a live room to its Tencent IM group. It creates or joins the group named after
 * LiveRoomState.roomId, wraps outgoing actions as JSON in custom elements, and receives incoming
 * messages as an Observer of ImPresenter. The constructor registers the observer and hands the
 * listener and the users map to LiveMessageHandler, which works on that same map. Incoming custom
 * elements from the current group go to the handler with the sender's profile fields. release
 * unregisters and clears the map, so it must be called once the room is left, or messages keep
 * being dispatched.
 */
package cn.galvivo.modules.qiniu.livertc.handler;

import android.content.Context;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.presenter.ImPresenter;
import cn.galvivo.modules.qiniu.callback.ResultCallback;
import cn.galvivo.modules.qiniu.im.GroupManager;
import cn.galvivo.modules.qiniu.im.MessageSender;
import cn.galvivo.modules.qiniu.livertc.callback.LiveRoomCallback;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天室控制类
 */
public class ChatRoomController extends Base implements Observer {

    // 用法上下文
    private Context context;

	// 群组管理
	private GroupManager chatClient;

	// 消息发送
	private MessageSender messageSender;

	private LiveMessageHandler messageHandler; 		// 消息处理类
	private LiveRoomCallback listener;

	/**
	 * This exact map instance is given to LiveMessageHandler in the constructor, so changes from
	 * either side are seen by both; release clears it.
	 */
	public Map<String, User> users;		// 聊天室内所有用户

	// 构造函数
	public ChatRoomController(Context context, LiveRoomCallback listener) {
		super();
		this.context = context;
		// From here on, ImPresenter notifications arrive in update until release removes this
		// observer.
		ImPresenter.getInstance().addObserver(this);
		chatClient = new GroupManager();
		messageSender = new MessageSender();
		this.listener = listener;
		users = new HashMap<>();
		messageHandler = new LiveMessageHandler(this.listener, users);
	}


    /*****************************聊天室操作****************************************/

	// 进入聊天室，主播创建
    public void joinRoom() {
        // The host owns the group and creates it with the room id as both group id and name, while
        // viewers only join. leaveRoom mirrors this, with the host deleting the group and viewers
        // quitting it.
        if(LiveRoomState.isHost) {
            chatClient.createGroup(getGroupId(), getGroupId(), "AVChatRoom", new ResultCallback() {
                @Override
                public void onSuccess(Object o) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        } else {	// 观众侧
            chatClient.joinGroup(getGroupId(), "AVChatRoom", new ResultCallback() {

                @Override
                public void onSuccess(Object o) {
                    // 设置不接受消息通知
                    TIMGroupManager.getInstance().modifyReceiveMessageOpt(getGroupId(), TIMGroupReceiveMessageOpt.ReceiveNotNotify, new TIMCallBack() {
						@Override
						public void onError(int i, String s) {

						}

						@Override
						public void onSuccess() {

						}
					});
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * 发送自定义消息格式类型
     * @param userAction 类型
     * @param receiveId 接收者id
     * @param actionParam 自定义消息体
     */
    public void sendAction(int userAction, String receiveId, JSONObject actionParam) {
        sendActionWithCallback(userAction, receiveId, actionParam, null);
    }

	// 发送自定义消息格式类型
    public void sendActionWithCallback(int action, String receiveId, JSONObject actionParam, ResultCallback<TIMMessage> callback) {
        // The action travels as the bytes of one custom element, e.g. action 2077 with no receiver
        // gives {"userAction":2077,"actionParam":{...}}. dispatchMessages forwards only Custom
        // elements to the handler. callback may be null, as sendAction passes.
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // String.getBytes() with no argument encodes with the platform default charset.
        elem.setData(buildActionJson(action, receiveId, actionParam).getBytes());
        elem.setDesc("");
        msg.addElement(elem);
        // 腾讯云IM 发送消息
        messageSender.sendGroupMessage(getGroupId(), msg, callback);
    }

    // 发送聊天消息
    public void sendTextMessage(String text) {
		JSONObject object = new JSONObject();
		try {
			// tag is 3 when LiveRoomState.role is 3 and 2 for every other role; hide data is added
			// only for hidden users.
			object.put("tag", LiveRoomState.role != 3 ? 2 : 3);
			object.put("tags", buildTags());
			object.put("text", text);
			object.put("user_name_color", LiveRoomState.userNameColor);

			putHideInfo(object);

			// The listener is told before sending and whatever the send's outcome, since
			// sendAction passes no callback.
			if(listener != null) {
				listener.onUserListChanged(LiveRoomState.userTags, MySelfInfo.getInstance().getId(), text, MySelfInfo.getInstance().getNickName(), LiveRoomState.userNameColor);
			}

			sendAction(2077, null, object);
		} catch (JSONException e) {
			// A JSON error here skips both the listener call and the send.
			e.printStackTrace();
		}

    }


	/**
	 * Public and static, so it can be applied to any outgoing JSON object. It adds nothing unless
	 * LiveRoomState.isHide is true, and a JSON error inside leaves object without the hide key.
	 */
	public static void putHideInfo(JSONObject object) {
    	// 写入隐身信息
		if(LiveRoomState.isHide) {
			JSONObject ho = new JSONObject();
			try {
				ho.put("hide_name", LiveRoomState.hideName);
				ho.put("hide_icon", LiveRoomState.hideIcon);
				ho.put("hide_location", LiveRoomState.hideLocation);
				object.put("hide", ho);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    // 用户标签数组列表
    public JSONArray buildTags() {
		// Returns an empty array, never null, when hasCollectionItems reports no tags, so the tags
		// key is always present in sendTextMessage.
		JSONArray tags = new JSONArray();
		if(EmptyCheckUtil.hasCollectionItems(LiveRoomState.userTags)) {
			for(int i = 0; i < LiveRoomState.userTags.size();i++) {
				tags.put(LiveRoomState.userTags.get(i));
			}
		}
    	return tags;
	}

	/*****************************消息操作****************************************/
	// 退出聊天室
	public void leaveRoom() {
		if(LiveRoomState.isHost) {
			chatClient.deleteGroup(getGroupId(), new ResultCallback() {
				@Override
				public void onSuccess(Object o) {

				}

				@Override
				public void onError(int errorCode, String errorMsg) {

				}
			});
		} else {
			chatClient.quitGroup(getGroupId(), new ResultCallback() {
				@Override
				public void onSuccess(Object o) {

				}

				@Override
				public void onError(int errorCode, String errorMsg) {

				}
			});
		}
	}


	@Override
	public void update(Observable o, Object arg) {
		// The observable's argument must be a list of TIMMessage; any other type throws
		// ClassCastException at this cast.
		List<TIMMessage> messages = (List<TIMMessage>) arg;
		dispatchMessages(messages);
	}

	// 消息处理
	private void dispatchMessages(List<TIMMessage> messages) {
		// Walks from the last element to the first, so the handler sees messages in reverse list
		// order.
		for(int i = messages.size() - 1; i >= 0; i--) {
			TIMMessage msg = messages.get(i);
			TIMConversation conversation = msg.getConversation();
			// Group is the default when a message has no conversation; such messages also bypass
			// the room filter below, which needs a conversation.
			TIMConversationType convertionType = TIMConversationType.Group;

			if (conversation != null) {
				conversation.setReadMessage(msg); //当前消息会话设为已读
				convertionType = conversation.getType();
			}

			for (int j = 0; j < msg.getElementCount(); ++j) {
				if(msg.getElement(j) == null) continue;
				TIMElem elem = msg.getElement(j);
				TIMElemType elemType = elem.getType();
				String userId = msg.getSender();

				// Drops group messages from any other group, e.g. peer "1001" while roomId is
				// 1002. Non-group conversations and messages without a peer pass through.
				if (msg.getConversation() != null && convertionType.equals(TIMConversationType.Group) && msg.getConversation().getPeer() != null && !getGroupId().equals(msg.getConversation().getPeer())) {
					continue;
				}
				if (elemType == TIMElemType.Custom) { // 自定义消息类
					// Without a sender profile, the sender id stands in for both identifier and
					// nickname, with an empty avatar and 0 for sex and birthday.
					if(msg.getSenderProfile() != null) {
						String identify = msg.getSenderProfile().getIdentifier();
						String nickname = msg.getSenderProfile().getNickName();
						String avatar = msg.getSenderProfile().getFaceUrl();
						int sex = (int) msg.getSenderProfile().getGender().getValue();
						int birthday = (int) msg.getSenderProfile().getBirthday();
						messageHandler.handleMessage(convertionType, elem, identify, nickname, avatar, sex, birthday);
					} else {
						messageHandler.handleMessage(convertionType, elem, userId, userId, "", 0, 0);
					}
				}
			}
		}
	}


	// 房间ID
	public String getGroupId() {
		// The group id is the integer room id as text, e.g. 1002 gives "1002"; before any room id
		// is set it is "0".
		return LiveRoomState.roomId + "";
	}

	/**
	 * receiveId is included only when it has text, and actionParam only when non-null. If a put
	 * fails, the keys added before it are still returned.
	 */
	private String buildActionJson(int action, String receiveId, JSONObject actionParam) {
		JSONObject object = new JSONObject();

		try {
			object.put("userAction", action);
			if (EmptyCheckUtil.hasText(receiveId)) {
				object.put("receiveId", receiveId);
			}
			if (actionParam != null) {
				object.put("actionParam", actionParam);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	// 释放
	public void release() {
		// Once this runs, update is no longer called; context is dropped, while the listener and
		// handler references stay.
		ImPresenter.getInstance().deleteObserver(this);
		context = null;
		users.clear();
	}
}
