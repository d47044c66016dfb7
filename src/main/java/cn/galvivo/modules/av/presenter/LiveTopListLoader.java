/*
 * Loads one page of ranking statistics for the current room on a background thread and hands it to
 * a LiveStatusListener on the main thread. loadList runs ServerApi.getRoomData on the AsyncTask
 * thread pool with a page size of 20. The room id comes from LiveRoomState or CurLiveInfo
 * depending on isQnrtc. Calling release drops the listener, so results that arrive afterwards are
 * discarded.
 */
package cn.galvivo.modules.av.presenter;

import android.os.AsyncTask;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.callback.LiveStatusListener;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.RoomStats;

//直播Top排行榜数据加载器
public class LiveTopListLoader extends Base {
    private final static String TAG = "b";

    private LiveStatusListener listener;
    /**
     * When true, the room id is read from LiveRoomState; otherwise from CurLiveInfo.
     */
    private boolean isQnrtc;

    public LiveTopListLoader(LiveStatusListener listener) {
        this(listener, false);
    }

    public LiveTopListLoader(LiveStatusListener listener, boolean isQnrtc) {
        this.listener = listener;
        this.isQnrtc = isQnrtc;
    }

    public void loadTop(Integer cursor) {
        loadList("top", cursor);
    }

    public void loadList(final String type, final Integer cursor) {
        new AsyncTask<String, Void, RoomStats>() {
            @Override
            protected RoomStats doInBackground(String[] params) {
                return fetchList(params);
            }

            @Override
            protected void onPostExecute(RoomStats result) {
                dispatchResult(result);
            }

            protected RoomStats fetchList(String... params) {
                // Read when the background task runs, so the value is whichever room is current at
                // that moment.
                int room_id = isQnrtc ? LiveRoomState.roomId : CurLiveInfo.room_id;
                RoomStats list = ServerApi.getRoomData(room_id, type, cursor, 20);
                return list;
            }

            protected void dispatchResult(RoomStats list) {
                // A null result is not delivered to the listener.
                if (listener != null && list != null) {
                    // The first flag is true for the "top" list. The second is true when cursor is
                    // above 0: a cursor of 0 gives false, marking the first page. cursor must be
                    // non-null, because it is unboxed for this comparison.
                    listener.onStatusResult(type.equals("top"), cursor > 0, list);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void release() {
        // After this, a load still in flight finishes without calling anyone.
        listener = null;
    }
}
