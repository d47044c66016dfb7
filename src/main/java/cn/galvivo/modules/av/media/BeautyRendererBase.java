/*
 * Drives per-frame FaceUnity rendering and keeps the list of item handles that each frame is drawn
 * with. Callers set paths or sticker maps through the setters, which only store values and raise
 * pending flags. Each process call then sends one message per raised flag to a private
 * HandlerThread, where the subclass loads items and updates itemList. process also lazily sets up
 * the SDK, pushes beauty parameters, rebuilds itemHandles from itemList when needed, sets per-item
 * rotation and calls the subclass's renderItem. itemList holds the beauty item at index 0 when
 * beauty is enabled, the effect item at effectIndex, and stickers from itemOffset upward.
 */
package cn.galvivo.modules.av.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.galvivo.modules.av.model.bean.authpack;
import cn.galvivo.util.DebugLog;

import com.faceunity.wrapper.faceunity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BeautyRendererBase<T> {

    /**
     * CAMERA_FACING_FLAG and FLIP_X are bits combined into the flags given to the render call. The
     * MSG_ values are the what codes the handler thread switches on.
     */
    protected static final int CAMERA_FACING_FLAG = 1;
    public static final int MSG_ITEM_CHANGED = 1;
    public static final int MSG_STICKER_REPLACED = 2;
    public static final int MSG_STICKERS_CLEARED = 3;
    public static final int MSG_STICKER_CREATE = 4;
    public static final int FLIP_X = 32;

    protected String logTag = getClass().getSimpleName();

    private Handler handler;
    protected boolean pendingItemPath;
    protected String itemPath;
    protected Context context;
    public static final String[] filterNames = new String[]{"origin", "delta", "electric", "slowlived", "tokyo", "warm"};

    public static final String[] styleKeys = new String[]{"ziran", "danya", "fennen", "qingxin", "hongrun"};
    public static final String[] styleLabels = new String[]{"自然", "淡雅", "粉嫩", "清新", "红润"};
    public static final String[] beautyBundlePaths = {"none", "fu/item0204.bundle", "fu/bg_seg.bundle", "fu/fu_zh_duzui.bundle",
        "fu/yazui.bundle", "fu/mask_matianyu.bundle", "fu/houzi5.bundle", "fu/Mood.bundle","fu/gradient.bundle", "fu/yuguan.bundle"};

    protected boolean initialized;

    public float colorLevel = 0.5f;
    public float blurLevel = 3.0f;
    public float cheekThinning = 0.5f;
    public float eyeEnlarging = 0.5f;
    public float redLevel = 0.5f;
    public int faceShape = 2;
    public float faceShapeLevel = 1f;

    /**
     * These hold handles returned by fuCreateItemFromPackage, where 0 means no item; the loaders
     * check for 0 before destroying.
     */
    protected int beautyItem = 0;
    protected int effectItem = 0;
    protected int beautyItemIndex = 0;
    protected int effectIndex = 1;
    protected int stickerIndex;
    //默认美颜
    protected boolean beautyEnabled = true;
    /**
     * This is the first itemList index used for stickers, set in init: 2 when the beauty item
     * occupies index 0, otherwise 1.
     */
    protected int itemOffset;
    protected List<Integer> itemList = new ArrayList<>();
    protected int frontRotation = 90;
    protected int backRotation = 270;
    protected boolean paused;
    private boolean needsReset;
    protected int frameCount;
    protected int flags;
    protected int lastResult;

    protected boolean pendingStickerKey;
    protected String stickerPath;
    protected int stickerCount;
    protected Map<Integer, String> stickerPaths;
    protected boolean pendingClear;
    protected boolean pendingStickerMap;
    /**
     * The handler thread sets this for the length of handleItemMessage, and process reads it to
     * hold back pending requests.
     */
    protected boolean handlingMessage;

    /**
     * Snapshot array built from itemList and passed to the render call; null forces process to
     * rebuild it.
     */
    protected int[] itemHandles;
    protected Map<Integer, Integer> stickerItems;
    public int isTracking = 1;

    protected abstract boolean isFrontCamera();

    protected BeautyRendererBase(Context context) {
        this.context = context;

        // Item creation from files runs on this thread, apart from the thread that calls process.
        HandlerThread thread = new HandlerThread("CreateItemThread");
        thread.start();
        handler = new MessageHandler(thread.getLooper());
    }

    public int process(T data, int frameId) {
        // While paused, the last output is reused and nothing is sent to the SDK.
        if (paused) {
            return lastResult;
        }

        init();

        // Parameters are pushed on every frame, so changes to the public fields take effect on the
        // next frame.
        faceunity.fuItemSetParam(beautyItem, "color_level", colorLevel);
        faceunity.fuItemSetParam(beautyItem, "blur_level", blurLevel);
        faceunity.fuItemSetParam(beautyItem, "cheek_thinning", cheekThinning);
        faceunity.fuItemSetParam(beautyItem, "eye_enlarging", eyeEnlarging);
        faceunity.fuItemSetParam(beautyItem, "face_shape", faceShape);
        faceunity.fuItemSetParam(beautyItem, "face_shape_level", faceShapeLevel);
        faceunity.fuItemSetParam(beautyItem, "red_level", redLevel);

        // Each flag is cleared before its message is sent, so one request produces one message.
        // Repeated setter calls before then keep only the last path.
        if (pendingItemPath && !handlingMessage) {
            pendingItemPath = false;
            handler.sendEmptyMessage(MSG_ITEM_CHANGED);
        }

        if (pendingStickerKey && !handlingMessage) {
            pendingStickerKey = false;
            handler.sendEmptyMessage(MSG_STICKER_REPLACED);
        }

        if (pendingClear && !handlingMessage) {
            pendingClear = false;
            handler.sendEmptyMessage(MSG_STICKERS_CLEARED);
        }

        if (pendingStickerMap && !handlingMessage) {
            pendingStickerMap = false;
            handler.sendEmptyMessage(MSG_STICKER_CREATE);
        }

        // The array is rebuilt when a loader cleared it or the list length changed, such as after
        // a sticker was appended.
        if (itemHandles == null || itemHandles.length != itemList.size()) {
            itemHandles = new int[itemList.size()];
            for (int i = 0; i < itemList.size(); i++) {
                itemHandles[i] = itemList.get(i);
            }
        }

        // onResume or requestCameraReset sets this flag, and the reset restarts the frame count
        // given to the render call.
        if (needsReset) {
            needsReset = false;
            frameCount = 0;
            faceunity.fuOnCameraChange();
        }

        // The loop starts one below itemOffset. With beauty enabled (offset 2) it covers the
        // effect item at 1 and every sticker, and leaves the beauty item at 0 alone.
        for (int i = itemOffset - 1; i < itemHandles.length; i++) {
            int item = itemHandles[i];
            if (item != 0) {
                faceunity.fuItemSetParam(item, "isAndroid", 1.0);
                faceunity.fuItemSetParam(item, "rotationAngle", isFrontCamera() ? frontRotation : backRotation);
            }
        }
        isTracking = faceunity.fuIsTracking();

        int result = renderItem(data, frameId);

        frameCount++;
        return result;
    }

    /**
     * Runs once until release clears initialized. It sets up the SDK and the beauty item, then
     * places the effect slot and picks itemOffset.
     */
    public void init() {
        if (initialized) {
            return;
        }

        loadBundles();

        // When loadBundles has put the beauty item at 0, this places the effect slot at index 1.
        itemList.add(effectIndex, effectItem);
        if (beautyEnabled) {
            itemOffset = 2;
        } else {
            itemOffset = 1;
        }
        stickerItems = new HashMap<>();
        initialized = true;
    }

    private void loadBundles() {
        try {
            InputStream is = context.getAssets().open("fu/v3.bundle");
            byte[] v3data = new byte[is.available()];
            is.read(v3data);
            is.close();
            // Setup with the v3 data and the auth bytes happens first, so the beauty item below is
            // created after it.
            faceunity.fuSetup(v3data, null, authpack.findSeedBytes());

            if (beautyEnabled) {
                is = context.getAssets().open("fu/face_beautification.bundle");
                byte[] itemData = new byte[is.available()];
                is.read(itemData);
                is.close();
                beautyItem = faceunity.fuCreateItemFromPackage(itemData);
                itemList.add(beautyItemIndex, beautyItem);
            }
        } catch (IOException e) {
            // An IOException is only logged, which can leave beautyItem at 0 with no beauty entry
            // in itemList.
            e.printStackTrace();
        }
    }

    abstract protected int renderItem(T data, int frameId);

    abstract protected void handleItemMessage(Message msg);

    public void setItemPath(String path) {
        pendingItemPath = true;
        itemPath = path;
    }

    /**
     * stickerCount is set only while it is 0, to position + 1; later calls keep that count.
     */
    public void setStickerAt(int position, String path) {
        stickerIndex = position;
        pendingStickerKey = true;
        stickerPath = path;
        if (stickerPaths == null) {
            stickerPaths = new HashMap<>();
        }

        if (stickerCount == 0) {
            stickerCount = position + 1;
        }

        stickerPaths.put(position, path);
    }

    /**
     * Dropping stickerPaths means a later setStickerAt starts a new map.
     */
    public void clearStickers() {
        pendingClear = true;
        stickerPaths = null;
    }

    /**
     * A null or empty map is ignored, and the earlier stickers stay.
     */
    public void setStickers(int size, Map<Integer, String> stickers) {
        if (stickers == null || stickers.size() <= 0) {
            return;
        }

        pendingStickerMap = true;
        stickerCount = size;
        stickerPaths = stickers;
    }

    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleItemMessage(msg);
        }
    }

    /**
     * This acts only after onPause. The reset makes the next frame call fuOnCameraChange and
     * restart frameCount at 0.
     */
    public void onResume() {
        if (paused) {
            DebugLog.debugTagged(logTag, "resume");
            paused = false;
            needsReset = true;
        }
    }

    /**
     * This does nothing before init. Afterwards it tells the SDK the device is lost, and process
     * then returns lastResult until onResume.
     */
    public void onPause() {
        if (!initialized) {
            return;
        }

        DebugLog.debugTagged(logTag, "pause");
        faceunity.fuOnDeviceLost();
        paused = true;
    }

    /**
     * Destroys every SDK item and empties the lists, so the next process call runs init again.
     * Queued MSG_STICKER_CREATE messages are removed; other message types stay queued.
     */
    public void release() {
        if (!initialized) {
            return;
        }

        faceunity.fuDestroyAllItems();
        faceunity.fuOnDeviceLost();
        initialized = false;
        itemList.clear();
        itemHandles = null;
        frameCount = 0;
        itemPath = null;
        stickerItems.clear();
        handler.removeMessages(MSG_STICKER_CREATE);
    }

    public void requestCameraReset() {
        needsReset = true;
    }

    /**
     * One camera frame: raw bytes plus width and height, which the subclass passes to the
     * dual-input render call.
     */
    public static class ItemData {
        public byte[] data;
        public int width;
        public int height;
    }
}
