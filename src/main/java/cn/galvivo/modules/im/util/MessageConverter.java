package cn.galvivo.modules.im.util;

import cn.galvivo.modules.im.model.bean.CustomMessage;
import cn.galvivo.modules.im.model.bean.GroupTipMessage;
import cn.galvivo.modules.im.model.bean.ImageMessage;
import cn.galvivo.modules.im.model.bean.Message;
import cn.galvivo.modules.im.model.bean.TextMessage;
import cn.galvivo.modules.im.model.bean.VoiceMessage;

import com.tencent.TIMElem;
import com.tencent.TIMMessage;

/**
 * Wraps an IM message in the chat message that shows it, chosen by its first element.
 */
public class MessageConverter {

    /**
     * Null for a null message, one without elements or one of a kind the chat does not show.
     */
    public static Message convert(TIMMessage message) {
        if (message == null || message.getElementCount() == 0) {
            return null;
        }
        TIMElem elem = message.getElement(0);
        switch (elem.getType()) {
            case Text:
            case Face:
                return new TextMessage(message);
            case Image:
                return new ImageMessage(message);
            case Sound:
                return new VoiceMessage(message);
            case GroupTips:
                return new GroupTipMessage(message);
            case Custom:
                return new CustomMessage(message);
            default:
                return null;
        }
    }
}
