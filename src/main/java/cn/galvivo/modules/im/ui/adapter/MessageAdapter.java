/*
 * Binds chat messages to RecyclerView rows, all inflated from one layout that has a left side for
 * the other party and a right side for the current user; Message.showMessage fills the body. In
 * group conversations the left avatar and an owner or admin badge come from the TIM sender
 * profile, and otherwise the left avatar is the otherUserIcon given to the constructor. The right
 * avatar always uses the icon of the user read at construction. Resend taps and long presses go to
 * OnMessageActionListener, and avatar taps open NewUserDetailFontActivity.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.model.bean.Message;
import cn.galvivo.modules.im.model.bean.VoiceMessage;
import cn.galvivo.modules.im.ui.views.CircleImageView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.helper.ImageLoader;

import com.tencent.TIMConversationType;
import com.tencent.TIMGroupMemberRoleType;
import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {

    private Context context;
    private int layoutResId;
    private List<Message> messages;
    /**
     * Read once at construction, so a later change of the current user is not seen by this
     * adapter.
     */
    private User currentUser;
    private OnMessageActionListener listener;

    /**
     * otherUserIcon and userId are set only by the five-argument constructor; the three-argument
     * one leaves both null.
     */
    private String otherUserIcon;
    private String userId;

    public MessageAdapter(Context context, int layoutId, List<Message> messages) {
        currentUser = ServerApi.getCurrentUser();
        this.layoutResId = layoutId;
        this.context = context;
        this.messages = messages;
    }

    public MessageAdapter(Context context, int layoutId, List<Message> messages, String otherUserIcon, String userId) {
        currentUser = ServerApi.getCurrentUser();
        this.layoutResId = layoutId;
        this.otherUserIcon = otherUserIcon;
        this.context = context;
        this.messages = messages;
        this.userId = userId;
    }

    public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new MessageViewHolder(item);
    }

    /**
     * Sets avatars, the role badge and the sender name, hands the holder to Message.showMessage
     * for the body, then attaches listeners that capture this position's message.
     */
    public void bindMessageHolder(final MessageViewHolder holder, int position) {
        final Message message = messages.get(position);
        //设置好用户信息、显示消息体并且添加事件监听器
        final TIMMessage timMessage = message.getMessage();
        // Reset on every bind so a recycled row does not keep a previous sender's badge.
        holder.groupRole.setVisibility(View.GONE);
        //群组消息
        if (timMessage != null && timMessage.getConversation().getType() == TIMConversationType.Group && timMessage.getSenderProfile() != null) {
            TIMUserProfile timUserProfile = timMessage.getSenderProfile();
            ImageLoader.loadImage(holder.leftAvatar, timUserProfile.getFaceUrl(), null, R.mipmap.mine_unlogin);
            TIMGroupMemberRoleType roleType = timMessage.getSenderGroupMemberProfile().getRole();
            if(roleType.equals(TIMGroupMemberRoleType.Owner)){
                holder.groupRole.setVisibility(View.VISIBLE);
                holder.groupRole.setText("群主");
            }else if (roleType.equals(TIMGroupMemberRoleType.Admin)) {
                holder.groupRole.setVisibility(View.VISIBLE);
                holder.groupRole.setText("副群主");
            }
        } else {
            //其他消息
            ImageLoader.loadImage(holder.leftAvatar, otherUserIcon, null, R.mipmap.mine_unlogin);
        }

        // The right avatar is always the current user's icon, and showMessage decides which side
        // is visible.
        ImageLoader.loadImage(holder.rightAvatar, currentUser.getIcon(), null, R.mipmap.mine_unlogin);
        holder.senderName.setText(message.getSender());
        message.showMessage(holder, context);
        // For non-voice messages the voice length views and the red point are hidden; voice
        // messages leave them as showMessage set them.
        if (!(message instanceof VoiceMessage)) {
            holder.leftVoiceLength.setVisibility(View.GONE);
            holder.rightVoiceLength.setVisibility(View.GONE);
            holder.leftRedPoint.setVisibility(View.GONE);
        }
        // The listener is checked at click time, so one set after binding still receives events.
        holder.sendErrorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onResendClick(message);
                }
            }
        });
        holder.leftBubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onMessageLongClick(holder.leftBubble, message);
                }
                // Returning true consumes the long press, so no regular click follows it.
                return true;
            }
        });
        holder.rightBubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onMessageLongClick(holder.rightBubble, message);
                }
                return true;
            }
        });
        holder.leftAvatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewUserDetailFontActivity.class);
                // Strips the "tapi_" prefix before parsing, so "tapi_1024" opens user 1024. In
                // group chats the sender's identifier replaces userId. Because the result is
                // written back into the shared field, later taps start from that value. A value
                // that is still non-numeric makes Integer.parseInt throw.
                if(EmptyCheckUtil.hasText(userId))
                    userId = userId.replace("tapi_", "");
                if (timMessage != null && timMessage.getConversation().getType() == TIMConversationType.Group && timMessage.getSenderProfile() != null) {
                    userId = timMessage.getSenderProfile().getIdentifier();
                    if (EmptyCheckUtil.hasText(userId))
                        userId = userId.replace("tapi_", "");
                }
                intent.putExtra("user_id", Integer.parseInt(userId));
                context.startActivity(intent);
            }
        });
        holder.rightAvatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewUserDetailFontActivity.class);
                // The current user's own page opens with the server id taken from the User read at
                // construction.
                intent.putExtra("user_id", currentUser.getIdInServer());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setOnMessageActionListener(OnMessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up every view of the shared left/right layout once; listeners are attached in
     * bindMessageHolder instead.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout leftBubble;
        public RelativeLayout rightBubble;
        public LinearLayout leftPanel;
        public RelativeLayout rightPanel;
        public ProgressBar sendingProgress;
        public ImageView sendErrorIcon;
        public TextView senderName;
        public TextView rightDescription;
        public RelativeLayout systemMessage;
        public CircleImageView leftAvatar;
        public CircleImageView rightAvatar;
        public TextView leftVoiceLength;
        public TextView rightVoiceLength;
        public ImageView leftRedPoint;
        public TextView groupRole;

        public MessageViewHolder(View view) {
            super(view);
            leftBubble = (RelativeLayout) view.findViewById(R.id.leftMessage);
            rightBubble = (RelativeLayout) view.findViewById(R.id.rightMessage);
            leftPanel = (LinearLayout) view.findViewById(R.id.leftPanel);
            rightPanel = (RelativeLayout) view.findViewById(R.id.rightPanel);
            sendingProgress = (ProgressBar) view.findViewById(R.id.sending);
            sendErrorIcon = (ImageView) view.findViewById(R.id.sendError);
            groupRole = (TextView) view.findViewById(R.id.group_role);
            senderName = (TextView) view.findViewById(R.id.sender);
            rightDescription = (TextView) view.findViewById(R.id.rightDesc);
            systemMessage = (RelativeLayout) view.findViewById(R.id.systemMessage);
            leftAvatar = (CircleImageView) view.findViewById(R.id.leftAvatar);
            rightAvatar = (CircleImageView) view.findViewById(R.id.rightAvatar);
            leftVoiceLength = (TextView) view.findViewById(R.id.left_voice_length);
            rightVoiceLength = (TextView) view.findViewById(R.id.right_voice_length);
            leftRedPoint = (ImageView) view.findViewById(R.id.left_red_point);
        }
    }

    /**
     * 消息操作事件监听器
     */
    public interface OnMessageActionListener {
        void onResendClick(Message message);

        void onMessageLongClick(View view, Message message);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Delegates to bindMessageHolder; every holder comes from createHolder, so the cast holds.
        bindMessageHolder((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed along but not used, so every row uses the same layout.
        return createHolder(parent, viewType);
    }
}
