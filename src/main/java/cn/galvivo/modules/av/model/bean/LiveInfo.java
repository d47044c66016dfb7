/*
 * Static, process-wide room state shared by every caller; getRoomIdString returns room_id as text,
 * for example 0 gives "0".
 */
package cn.galvivo.modules.av.model.bean;

public class LiveInfo {

    public static int room_id = 0;
    public static boolean is_host = true;
    public static boolean onAudioChat = false;

    public static boolean onVideoChat = false;

    public static String getRoomIdString() {
        return "" + room_id;
    }

}
