package cn.galvivo.modules.av.presenter;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;

import java.util.List;
import java.util.Observable;

/**
 * Hands each batch of new IM messages to the live rooms that observe it (LiveRoomPresenter2,
 * ChatRoomController) as a List of TIMMessage. The live SDK gets its message listener at start
 * (LiveSdkHelper.initSdk). Batches are passed on to later listeners too.
 */
public class ImPresenter extends Observable {

    private static final ImPresenter instance = new ImPresenter();

    private static final TIMMessageListener messageListener = new TIMMessageListener() {
        @Override
        public boolean onNewMessages(List<TIMMessage> msgs) {
            instance.setChanged();
            instance.notifyObservers(msgs);
            return false;
        }
    };

    private ImPresenter() {
    }

    public static ImPresenter getInstance() {
        return instance;
    }

    public static TIMMessageListener getMessageListener() {
        return messageListener;
    }
}
