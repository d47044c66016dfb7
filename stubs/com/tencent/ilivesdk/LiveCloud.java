/*
 * Stand-in for the Tencent live (AV) service, the side the iLive SDK talks to (not an SDK class):
 * the AV rooms with their members (endpoints), each member's role and whether its camera and
 * microphone are on, all in memory in this process; nothing leaves the machine and no audio or
 * video is carried. A change is told to every member's device that is in the room (a Session:
 * this process's ILiveRoomManager) as an endpoint event, on the main thread, as the SDK does.
 * The room's text and command messages go through the IM stand-in (ImCloud), in the room's group.
 * The public static methods are what another user's device does in the room (enter, leave, turn
 * the camera on or off); tests call them. Uploaded SDK logs are kept by name.
 */
package com.tencent.ilivesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveCloud {

    /** Endpoint events, as ILiveMemStatusLisenter.onEndpointsUpdateInfo reports them. */
    public static final int EVENT_ENTER = 1, EVENT_EXIT = 2, EVENT_HAS_CAMERA = 3, EVENT_NO_CAMERA = 4,
            EVENT_HAS_AUDIO = 5, EVENT_NO_AUDIO = 6;

    /** The stand-in's answer when a device that is in a room enters another one. */
    public static final int ERR_IN_ROOM = 8010;
    /** The stand-in's answer to a room call of a device that is in no room. */
    public static final int ERR_NOT_IN_ROOM = 8011;

    /** A member's device, told of the room's endpoint events. */
    public interface Session {
        void onEndpointsUpdate(int event, String[] ids);
    }

    private static final class Endpoint {
        String role;
        boolean camera;
        boolean audio;
        Session session;
    }

    private static final class Room {
        final String host;
        final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

        Room(String host) {
            this.host = host;
        }
    }

    private static final Map<Integer, Room> rooms = new HashMap<>();
    private static final Map<String, Integer> roomOfUser = new HashMap<>();
    private static final Map<String, List<String>> logs = new LinkedHashMap<>();

    private LiveCloud() {
    }

    /**
     * Puts user in the room (made when it does not exist yet, with host as its host), in the given
     * role, camera and microphone on or off. The new member's session hears who already has camera
     * and microphone on; the others hear that it entered and what it turned on.
     */
    public static synchronized int enter(int roomId, String host, String user, String role, boolean camera,
                                         boolean audio, Session session) {
        if (roomOfUser.containsKey(user)) {
            return ERR_IN_ROOM;
        }
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(host);
            rooms.put(roomId, room);
        }
        List<String> cameras = new ArrayList<>();
        List<String> audios = new ArrayList<>();
        for (Map.Entry<String, Endpoint> each : room.endpoints.entrySet()) {
            if (each.getValue().camera) cameras.add(each.getKey());
            if (each.getValue().audio) audios.add(each.getKey());
        }
        Endpoint endpoint = new Endpoint();
        endpoint.role = role;
        endpoint.session = session;
        room.endpoints.put(user, endpoint);
        roomOfUser.put(user, roomId);
        tell(room, EVENT_ENTER, user, session);
        if (session != null) {
            if (!cameras.isEmpty()) post(session, EVENT_HAS_CAMERA, cameras.toArray(new String[0]));
            if (!audios.isEmpty()) post(session, EVENT_HAS_AUDIO, audios.toArray(new String[0]));
        }
        change(user, role, camera, audio);
        return 0;
    }

    /** Takes user out of its room; the room goes when its last member left. False when it is in none. */
    public static synchronized boolean leave(String user) {
        Integer roomId = user == null ? null : roomOfUser.get(user);
        if (roomId == null) {
            return false;
        }
        change(user, null, false, false);
        Room room = rooms.get(roomId);
        room.endpoints.remove(user);
        roomOfUser.remove(user);
        tell(room, EVENT_EXIT, user, null);
        if (room.endpoints.isEmpty()) {
            rooms.remove(roomId);
        }
        return true;
    }

    /** Sets the member's role (null keeps it) and its camera and microphone; false when it is in no room. */
    public static synchronized boolean change(String user, String role, boolean camera, boolean audio) {
        Endpoint endpoint = endpoint(user);
        if (endpoint == null) {
            return false;
        }
        Room room = rooms.get(roomOfUser.get(user));
        if (role != null) {
            endpoint.role = role;
        }
        if (endpoint.camera != camera) {
            endpoint.camera = camera;
            tell(room, camera ? EVENT_HAS_CAMERA : EVENT_NO_CAMERA, user, null);
        }
        if (endpoint.audio != audio) {
            endpoint.audio = audio;
            tell(room, audio ? EVENT_HAS_AUDIO : EVENT_NO_AUDIO, user, null);
        }
        return true;
    }

    /** Turns the member's camera on or off, keeping its role and microphone. */
    public static synchronized boolean setCamera(String user, boolean on) {
        Endpoint endpoint = endpoint(user);
        return endpoint != null && change(user, null, on, endpoint.audio);
    }

    /** The id of the room the user is in, -1 when none. */
    public static synchronized int roomOf(String user) {
        Integer roomId = user == null ? null : roomOfUser.get(user);
        return roomId == null ? -1 : roomId;
    }

    /** The room's host, null when there is no such room. */
    public static synchronized String hostOf(int roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : room.host;
    }

    /** The room's members in the order they entered. */
    public static synchronized List<String> members(int roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.endpoints.keySet());
    }

    public static synchronized boolean hasCamera(String user) {
        Endpoint endpoint = endpoint(user);
        return endpoint != null && endpoint.camera;
    }

    /** Keeps an uploaded SDK log under its name. */
    public static synchronized void uploadLog(String name, List<String> lines) {
        logs.put(name, new ArrayList<>(lines));
    }

    /** The log uploaded under that name, null when none was. */
    public static synchronized List<String> uploadedLog(String name) {
        List<String> lines = logs.get(name);
        return lines == null ? null : new ArrayList<>(lines);
    }

    /** Closes every room and forgets the logs (between tests). */
    public static synchronized void reset() {
        rooms.clear();
        roomOfUser.clear();
        logs.clear();
    }

    private static Endpoint endpoint(String user) {
        Integer roomId = user == null ? null : roomOfUser.get(user);
        return roomId == null ? null : rooms.get(roomId).endpoints.get(user);
    }

    private static void tell(Room room, int event, String user, Session except) {
        for (Endpoint each : room.endpoints.values()) {
            if (each.session != null && each.session != except) {
                post(each.session, event, new String[]{user});
            }
        }
    }

    private static void post(final Session session, final int event, final String[] ids) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                session.onEndpointsUpdate(event, ids);
            }
        });
    }
}
