/*
 * Forwards reload and data-push requests to the event sender of the React fragment held statically
 * by RNDummyFragmentContentActivity, through one lazily created shared instance. Each request
 * silently does nothing when there is no fragment or the fragment has no event sender.
 */
package cn.galvivo.modules.topic;

import cn.galvivo.react_native.RNDummyFragmentContentActivity;
import cn.galvivo.react_native.ReactFragment;

public class TopicRnBridge {

    private static TopicRnBridge instance = null;

    /**
     * The instance is created on the first call; the second null check inside the class lock stops
     * two threads that both saw null from each creating one.
     */
    public static TopicRnBridge getInstance() {
        if (instance == null) {
            synchronized (TopicRnBridge.class) {
                if (instance == null) {
                    instance = new TopicRnBridge();
                }
            }
        }
        return instance;
    }

    public void reload() {
        if (RNDummyFragmentContentActivity.getReactFragment() == null) {
            return;
        }
        // The fragment is read again after the early return, and the next line checks it and its
        // sender for null before use.
        ReactFragment reactFragment = RNDummyFragmentContentActivity.getReactFragment();
        if (reactFragment != null && reactFragment.getEventSender() != null) {
            reactFragment.getEventSender().reload();
        }
    }

    /**
     * Uses the same lookup and guards as reload, and hands the data string to the sender as it is.
     */
    public void pushData(String data) {
        if (RNDummyFragmentContentActivity.getReactFragment() == null) {
            return;
        }
        ReactFragment reactFragment = RNDummyFragmentContentActivity.getReactFragment();
        if (reactFragment != null && reactFragment.getEventSender() != null) {
            reactFragment.getEventSender().pushData(data);
        }
    }
}
