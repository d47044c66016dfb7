/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): hears the room's endpoint events
 * (LiveCloud.EVENT_*: a member entered or left, turned camera or microphone on or off).
 */
package com.tencent.ilivesdk;

public interface ILiveMemStatusLisenter {
    boolean onEndpointsUpdateInfo(int eventid, String[] updateList);
}
