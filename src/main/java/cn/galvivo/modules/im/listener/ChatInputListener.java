package cn.galvivo.modules.im.listener;

import cn.galvivo.modules.im.model.bean.Face;

import com.tencent.TIMMessage;

import java.util.List;

/**
 * A chat screen: ChatPresenter hands it the messages of its conversation, and ChatInput the user's
 * actions in the input panel.
 */
public interface ChatInputListener {

    /** A message arrived or was sent in this conversation; null only asks for a redraw. */
    void onNewMessage(TIMMessage message);

    /** A page of history, newest first. */
    void onMessagesLoaded(List<TIMMessage> messages);

    void clearMessages();

    void onSendFailed(int code, String desc, TIMMessage message);

    void openAlbum();

    void openCamera();

    void openVideoSelect();

    void openMaterialSelect();

    void sendText();

    void sendTyping();

    void startVoiceRecord();

    /** The voice button was let go; canceled when the finger left it first. */
    void onVoiceStopped(boolean canceled);

    /** While recording: true when letting go now would cancel. */
    void onVoiceStateChanged(boolean cancelWillBeOn);

    void enterLiveRoom();

    void sendRedBag();

    void sendFace(Face face);
}
