/*
 * Stand-in for the Qiniu real-time room service, the side the RTC SDK talks to (not an SDK class):
 * rooms and the devices (QNRTCManager) in them, who publishes (with or without video), who is shown
 * in which remote window, and the layout of the room's merged stream, all in memory in this
 * process; no audio or video is carried. A change is told to the other devices in the room on the
 * main thread. A room token, which the app's server hands out, names the room and the user:
 * "qnrtc:" and the Base64 of {"roomName":..., "userId":...}.
 */
package com.qiniu.droid.rtc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RTCCloud {

    /** The answer to a token that names no room or user. */
    public static final int ERR_TOKEN_INVALID = 10001;
    /** The answer to a room call of a device that is in no room. */
    public static final int ERR_NOT_IN_ROOM = 20111;

    static final class Member {
        final String room;
        final String userId;
        final QNRTCManager device;
        boolean publishing;
        boolean video;

        Member(String room, String userId, QNRTCManager device) {
            this.room = room;
            this.userId = userId;
            this.device = device;
        }
    }

    private static final class Room {
        final Map<String, Member> members = new LinkedHashMap<>();
        /** User id to {x, y, z, width, height} in the merged stream. */
        final Map<String, int[]> merge = new LinkedHashMap<>();
    }

    private static final Map<String, Room> rooms = new HashMap<>();

    private RTCCloud() {
    }

    /** {roomName, userId} of a token, null when it is not one. */
    static String[] readToken(String token) {
        if (token == null || !token.startsWith("qnrtc:")) {
            return null;
        }
        try {
            JSONObject access = new JSONObject(new String(Base64.getDecoder().decode(token.substring(6)), StandardCharsets.UTF_8));
            String room = access.optString("roomName");
            String user = access.optString("userId");
            return room.isEmpty() || user.isEmpty() ? null : new String[]{room, user};
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    public static synchronized void reset() {
        rooms.clear();
    }

    /** The users in the room, in the order they joined. */
    public static synchronized List<String> members(String room) {
        Room r = rooms.get(room);
        return r == null ? new ArrayList<String>() : new ArrayList<>(r.members.keySet());
    }

    /** The users publishing in the room, with whether each sends video. */
    public static synchronized Map<String, Boolean> publishers(String room) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        Room r = rooms.get(room);
        if (r != null) {
            for (Member m : r.members.values()) {
                if (m.publishing) {
                    out.put(m.userId, m.video);
                }
            }
        }
        return out;
    }

    /** The users placed in the room's merged stream, with {x, y, z, width, height}. */
    public static synchronized Map<String, int[]> mergeLayout(String room) {
        Room r = rooms.get(room);
        return r == null ? new LinkedHashMap<String, int[]>() : new LinkedHashMap<>(r.merge);
    }

    /** Enters the device as the user; a device already there as that user is put out first. */
    static synchronized Member join(String room, String userId, QNRTCManager device) {
        Room r = rooms.get(room);
        if (r == null) {
            r = new Room();
            rooms.put(room, r);
        }
        Member old = r.members.get(userId);
        if (old != null) {
            leave(old);
            old.device.kickedOut(userId);
        }
        Member m = new Member(room, userId, device);
        r.members.put(userId, m);
        for (Member other : others(m)) {
            other.device.remoteJoined(userId);
        }
        return m;
    }

    static synchronized void publish(Member m, boolean video) {
        m.publishing = true;
        m.video = video;
        for (Member other : others(m)) {
            other.device.remotePublished(m.userId, video);
        }
    }

    /** The member publishing as that user in the member's room, null when none. */
    static synchronized Member publisher(Member m, String userId) {
        Room r = rooms.get(m.room);
        Member p = r == null ? null : r.members.get(userId);
        return p != null && p.publishing && p != m ? p : null;
    }

    static synchronized List<String> publishingOthers(Member m) {
        List<String> out = new ArrayList<>();
        for (Member other : others(m)) {
            if (other.publishing) {
                out.add(other.userId);
            }
        }
        return out;
    }

    static synchronized void setMerge(Member m, String userId, int[] place) {
        Room r = rooms.get(m.room);
        if (r != null) {
            r.merge.put(userId, place);
        }
    }

    static synchronized void stopMerge(Member m) {
        Room r = rooms.get(m.room);
        if (r != null) {
            r.merge.clear();
        }
    }

    static synchronized void leave(Member m) {
        Room r = rooms.get(m.room);
        if (r == null || r.members.get(m.userId) != m) {
            return;
        }
        r.members.remove(m.userId);
        r.merge.remove(m.userId);
        for (Member other : others(m)) {
            if (m.publishing) {
                other.device.remoteUnpublished(m.userId);
            }
            other.device.remoteLeft(m.userId);
        }
        m.publishing = false;
        if (r.members.isEmpty()) {
            rooms.remove(m.room);
        }
    }

    private static List<Member> others(Member m) {
        List<Member> out = new ArrayList<>();
        Room r = rooms.get(m.room);
        if (r != null) {
            for (Member other : r.members.values()) {
                if (other != m) {
                    out.add(other);
                }
            }
        }
        return out;
    }
}
