/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): the profile and blacklist operations of one user's SDK instance
 * (getInstance() for the app's user, getInstanceById for another local user). A user's messages do
 * not reach a peer that blacklisted the user.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager(TIMManager.getInstance());

    private final TIMManager manager;

    private TIMFriendshipManager(TIMManager manager) {
        this.manager = manager;
    }

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    public static TIMFriendshipManager getInstanceById(String identifier) {
        return new TIMFriendshipManager(TIMManager.getInstanceById(identifier));
    }

    public void getSelfProfile(TIMValueCallBack<TIMUserProfile> cb) {
        ImCloud.answer(manager, cb, ImCloud::profile);
    }

    public void getUsersProfile(List<String> users, TIMValueCallBack<List<TIMUserProfile>> cb) {
        ImCloud.answer(manager, cb, me -> {
            List<TIMUserProfile> profiles = new ArrayList<>();
            for (String user : users) {
                profiles.add(ImCloud.profile(user));
            }
            return profiles;
        });
    }

    public void setNickName(String nickName, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            ImCloud.account(me).profile.nickName = nickName;
        });
    }

    public void setFaceUrl(String faceUrl, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            ImCloud.account(me).profile.faceUrl = faceUrl;
        });
    }

    public void setGender(TIMFriendGenderType gender, TIMCallBack cb) {
        ImCloud.answer(manager, cb, me -> {
            ImCloud.account(me).profile.gender = gender;
        });
    }

    public void addBlackList(List<String> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        ImCloud.answer(manager, cb, me -> {
            List<TIMFriendResult> results = new ArrayList<>();
            for (String user : users) {
                ImCloud.account(me).blacklist.add(user);
                results.add(new TIMFriendResult(user, TIMFriendStatus.TIM_FRIEND_STATUS_SUCC));
            }
            return results;
        });
    }

    public void delBlackList(List<String> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        ImCloud.answer(manager, cb, me -> {
            List<TIMFriendResult> results = new ArrayList<>();
            for (String user : users) {
                ImCloud.account(me).blacklist.remove(user);
                results.add(new TIMFriendResult(user, TIMFriendStatus.TIM_FRIEND_STATUS_SUCC));
            }
            return results;
        });
    }

    public void getBlackList(TIMValueCallBack<List<String>> cb) {
        ImCloud.answer(manager, cb, me -> new ArrayList<>(ImCloud.account(me).blacklist));
    }
}
