/*
 * Delivers a status query result: whether the query succeeded, whether the room is live, and its
 * statistics.
 */
package cn.galvivo.modules.av.callback;

import cn.galvivo.ormlite.model.RoomStats;

public interface LiveStatusListener {
    void onStatusResult(boolean ok, boolean isLive, RoomStats roomStats);
}
