/*
 * Shows IM conversations in a list whose names and avatars come from two maps keyed by
 * conversation identify, and those maps are filled asynchronously. A caller passes user and group
 * identify lists to loadProfiles, which asks the Tencent group manager for group details and the
 * friendship manager for user profiles. Each callback writes into nameMap and avatarMap, moves the
 * pinned conversation to the top and calls notifyDataSetChanged, so getView reads the maps again.
 * The adapter works on the very list it was given, so dropping AVChatRoom entries or reordering
 * also changes the caller's list.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.group.activity.GroupCardActivity;
import cn.galvivo.modules.im.model.bean.Conversation;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.PostActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.view.RoundRectImageView;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.helper.ImageLoader;

import com.tencent.TIMConversationType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMGroupDetailInfo;
import com.tencent.TIMGroupManager;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationAdapter extends ArrayAdapter<Conversation> {


    private Context context;
    /**
     * Same list instance that the ArrayAdapter superclass displays, so removals and reordering
     * done here change what getItem returns in getView.
     */
    private List<Conversation> conversations;
    private int layoutId;
    /**
     * Display name per user or group identify, written only by the TIM callbacks and read by
     * getView and getNameByIdentify; lookups return null until a callback has filled it.
     */
    private Map<String, String> nameMap = new HashMap<>();
    /**
     * Avatar URL per identify, filled alongside nameMap; a missing key passes a null URL to
     * ImageLoader together with the mine_unlogin resource.
     */
    private Map<String, String> avatarMap = new HashMap<>();

    /**
     * textViewResourceId is used as the whole row layout that getView inflates, not as a TextView
     * id.
     */
    public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations) {
        super(context, textViewResourceId, conversations);
        layoutId = textViewResourceId;
        this.context = context;
        this.conversations = conversations;
    }

    /**
     * 获取会话的用户信息
     */
    public void loadProfiles(List<String> userList, List<String> groupList) {
        // Group and user requests each run asynchronously, and the order their callbacks arrive in
        // is not fixed; each one refreshes the list on its own.
        if (EmptyCheckUtil.hasCollectionItems(groupList)) {
            loadGroupDetails(groupList);
        }
        if (EmptyCheckUtil.hasCollectionItems(userList)) {
            loadUserProfiles(userList);
        }

    }

    public void loadGroupDetails(List<String> groupList){
        // onError still reorders and refreshes, so the pinned conversation moves up even when no
        // names could be loaded.
        TIMGroupManager.getInstance().getGroupDetailInfo(groupList, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                moveSystemConversationToTop();
                notifyDataSetChanged();
            }

            @Override
            public void onSuccess(Object o) {
                //加载会话名称和头像
                List<TIMGroupDetailInfo> detailInfoList = (List<TIMGroupDetailInfo>) o;
                handleGroupDetails(detailInfoList);
            }

            // An AVChatRoom group gets its matching conversation removed, and any other group
            // records its name and face URL. Example: details for g1 (Public) and g2 (AVChatRoom)
            // put g1 into both maps and take the conversation with identify g2 out of the list.
            public void handleGroupDetails(List<TIMGroupDetailInfo> detailInfoList) {
                List<Conversation> avConversations = new ArrayList();
                for (TIMGroupDetailInfo info : detailInfoList) {
                    String groupType = info.getGroupType();
                    //排除AVChatRoom类型的会话
                    if ("AVChatRoom".equals(groupType)) {
                        //查找到对应的AVChatRoom类型会话
                        for (Conversation conversation : conversations) {
                            String identify = conversation.getIdentify();
                            if (identify.equals(info.getGroupId())){
                                avConversations.add(conversation);
                                break;
                            }
                        }
                        // removeAll runs on each pass with every entry gathered so far, and
                        // entries removed earlier are simply no longer present.
                        conversations.removeAll(avConversations);
                        continue;
                    }
                    nameMap.put(info.getGroupId(), info.getGroupName());
                    avatarMap.put(info.getGroupId(), info.getFaceUrl());
                }
                moveSystemConversationToTop();
                notifyDataSetChanged();
            }

        });
    }
    /**
     * Synchronized on the adapter because both profile callbacks call it. It finds the
     * conversation with identify "7468938" and moves it to index 0, and the others keep their
     * relative order: [a, b, S, c] becomes [S, a, b, c].
     */
    private synchronized void moveSystemConversationToTop() {
        if (EmptyCheckUtil.hasCollectionItems(conversations)) {
            Conversation systemConversation = null;
            for (Conversation conversation : conversations) {
                if ("7468938".equals(conversation.getIdentify())) {
                    systemConversation = conversation;
                    break;
                }
            }
            //将该会话置于列表头部
            if (systemConversation != null) {
                conversations.remove(systemConversation);
                conversations.add(0, systemConversation);
            }
        }
    }

    /**
     * Public with its own empty check, so it can also be called without loadProfiles. Profiles are
     * keyed by getIdentifier, which has to equal Conversation.getIdentify for getView's lookups to
     * hit.
     */
    public void loadUserProfiles(List<String> userList) {
        if (EmptyCheckUtil.hasCollectionItems(userList)) {
            TIMFriendshipManager.getInstance().getUsersProfile(userList, new TIMValueCallBack() {//获取用户资料
                @Override
                public void onError(int i, String s) {
                    moveSystemConversationToTop();
                    notifyDataSetChanged();
                }

                @Override
                public void onSuccess(Object o) {
                    //加载会话名称和头像
                    List<TIMUserProfile> timUserProfileList = (List<TIMUserProfile>) o;
                    handleUserProfiles(timUserProfileList);
                }

                public void handleUserProfiles(List<TIMUserProfile> profiles) {
                    for (TIMUserProfile profile : profiles) {
                        nameMap.put(profile.getIdentifier(), profile.getNickName());
                        avatarMap.put(profile.getIdentifier(), profile.getFaceUrl());
                    }
                    moveSystemConversationToTop();
                    notifyDataSetChanged();
                }

            });
        }
    }

    /**
     * Reuses the view holder stored in the row's tag, then sets name, avatar, summary, time and
     * unread badge from the current conversation and the two maps.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationViewHolder holder;
        if (convertView != null) {
            holder = (ConversationViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ConversationViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.avatar = (RoundRectImageView) convertView.findViewById(R.id.avatar);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.last_message);
            holder.messageTime = (TextView) convertView.findViewById(R.id.message_time);
            holder.unreadBadge = (TextView) convertView.findViewById(R.id.unread_num);
            convertView.setTag(holder);
        }
        final Conversation conversation = getItem(position);
        // For group conversations the prefix resource depends on a substring of the identify;
        // "post" is tested first, so an identify that contains both words gets the post prefix.
        if (TIMConversationType.Group.equals(conversation.getType())) {
            if(conversation.getIdentify()!=null&&conversation.getIdentify().contains("post")){
                holder.name.setText(context.getString(R.string.chat_post_before) + nameMap.get(conversation.getIdentify()));
            }else if(conversation.getIdentify()!=null&&conversation.getIdentify().contains("group")){
                holder.name.setText(context.getString(R.string.chat_group_before) + nameMap.get(conversation.getIdentify()));
            }
        } else {
            holder.name.setText(nameMap.get(conversation.getIdentify()));
        }
        ImageLoader.loadImage(holder.avatar, avatarMap.get(conversation.getIdentify()), null, R.mipmap.mine_unlogin);
        holder.lastMessage.setText(conversation.getLastMessageSummary());
        // getLastMessageTime is in Unix seconds and is converted to a date before it is formatted.
        holder.messageTime.setText(JsonFieldUtils.getMySringTime(DateUtils.fromUnixSeconds(conversation.getLastMessageTime())));
        long unreadNum = conversation.getUnreadNum();
        // A count of zero or less hides the badge. Counts from 1 to 99 are shown as numbers, and
        // anything above 99 shows the time_more string.
        if (unreadNum <= 0) {
            holder.unreadBadge.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadBadge.setVisibility(View.VISIBLE);
            String show = String.valueOf(unreadNum);
            //未读数目超过99之后显示文字
            if (unreadNum > 99) {
                show = getContext().getResources().getString(R.string
                        .time_more);
            }
            holder.unreadBadge.setText(show);
            //未读数显示7天
            if (System.currentTimeMillis() / 1000 - conversation.getLastMessageTime() > (7 * 24 * 60 * 60)) {
                holder.unreadBadge.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadBadge.setVisibility(View.VISIBLE);
            }

        }
        // The listener is set again on every bind and captures this row's conversation, so a
        // recycled view always opens the item it currently shows.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer id = null;
                if (TIMConversationType.C2C.equals(conversation.getType())) {
                    try {
                        // A C2C identify is turned into a user id by ChatOpener. If that
                        // conversion fails, the exception is caught, id stays null and nothing
                        // opens.
                        id = ChatOpener.stringToInteger(conversation.getIdentify());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (id != null) {
                        Intent intent = new Intent(context, NewUserDetailFontActivity.class);
                        intent.putExtra("user_id", id);
                        context.startActivity(intent);
                    }
                } else if (TIMConversationType.Group.equals(conversation.getType())) {
                    try {
                        String identify = conversation.getIdentify();
                        // A group id is the text after the last underscore: "post_123" gives 123
                        // and opens PostActivity, and "group_45" opens GroupCardActivity with
                        // "45". With no underscore, lastIndexOf gives -1, the index becomes 0 and
                        // the whole identify is parsed.
                        int entryIndex = identify.lastIndexOf("_") + 1;
                        // Guards an identify that ends in an underscore: "post_" gives index 5,
                        // which equals the length, so nothing is parsed and id stays null.
                        if (entryIndex < identify.length()) {
                            String number = identify.substring(entryIndex);
                            id = Integer.parseInt(number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (id != null) {
                        if(conversation.getIdentify()!=null&&conversation.getIdentify().contains("post")){
                            //进入作品信息
                            Intent intent = new Intent(context, PostActivity.class);
                            intent.putExtra("post_id", id);
                            context.startActivity(intent);
                        }else if(conversation.getIdentify()!=null&&conversation.getIdentify().contains("group")){
                            //进入群名片
                            GroupCardActivity.start(context, id.toString(), false);
                        }

                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Returns null for an identify whose profile or group details have not been loaded yet.
     */
    public String getNameByIdentify(String identify) {
        return nameMap.get(identify);
    }

    public class ConversationViewHolder {
        public TextView name;
        public RoundRectImageView avatar;
        public TextView lastMessage;
        public TextView messageTime;
        public TextView unreadBadge;
    }
}
