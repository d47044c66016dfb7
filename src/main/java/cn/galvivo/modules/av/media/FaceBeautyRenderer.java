/*
 * Applies FaceUnity items to the live SDK's video frames. renderItem draws the current item
 * handles into each frame's I420 data, and handleItemMessage turns load or clear requests into
 * item changes. Item packages are read from disk and created on the handling thread. Destroying
 * old handles and editing itemList and stickerItems happens in Runnables queued on glView's GL
 * thread. Every such edit nulls itemHandles. itemList holds the effect slot at effectIndex and
 * sticker slots from itemOffset onward, and stickerItems maps sticker indexes to handles, with 0
 * meaning empty. attachView must be called first, because without a view, messages, pause and
 * release do nothing.
 */
package cn.galvivo.modules.av.media;

import android.content.Context;
import android.os.Message;

import cn.galvivo.modules.av.ui.dialog.LiveGestureDialog;
import cn.galvivo.util.DebugLog;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.faceunity.wrapper.faceunity;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Renders FaceUnity beauty items onto live video frames, loading items on the GL thread.
 */
public class FaceBeautyRenderer extends BeautyRendererBase<AVVideoCtrl.VideoFrame> {

    /**
     * View whose queueEvent runs item changes on the render thread. It is null until attachView is
     * called.
     */
    private AVRootView glView;

    public FaceBeautyRenderer(Context context) {
        super(context);
    }

    public void attachView(AVRootView glView) {
        this.glView = glView;
    }

    @Override
    protected boolean isFrontCamera() {
        // Camera id 0 is treated as the front camera.
        return ILiveRoomManager.getInstance().getCurCameraId() == 0;
    }

    @Override
    protected int renderItem(AVVideoCtrl.VideoFrame videoFrame, int cameraIndex) {
        if (videoFrame != null && frameCount >= 2) {
            flags = 0;
            flags |= 0x20;
            lastResult = faceunity.fuRenderToI420Image(videoFrame.data, videoFrame.width,
                    videoFrame.height, frameCount, itemHandles, flags);
        }
        return lastResult;
    }

    @Override
    protected void handleItemMessage(Message msg) {
        if (glView == null) return;
        // This flag covers only the dispatch below. The queued Runnables can still run on the GL
        // thread after it is reset at the end.
        handlingMessage = true;
        // switch stickers or filters
        switch (msg.what) {
            // effect item
            case 1:
                // A non-empty path is read whole into a buffer sized by available(). The handle is
                // created here, but it is placed into itemList only inside the queued Runnable.
                if (!CollectionUtil.isEmpty(itemPath)) {
                    try {
                        FileInputStream fis = new FileInputStream(new File(itemPath));
                        byte[] itemData = new byte[fis.available()];
                        fis.read(itemData);
                        fis.close();
                        final int itemHandle = faceunity.fuCreateItemFromPackage(itemData);
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // The old effect is destroyed only if it is a different handle, so
                                // receiving the same handle again does not destroy the live item.
                                if (effectItem != 0 && effectItem != itemHandle) {
                                    faceunity.fuDestroyItem(effectItem);
                                }
                                effectItem = itemHandle;
                                itemList.set(effectIndex, effectItem);
                                // Nulling itemHandles drops the cached handle array, so it no
                                // longer refers to the replaced item.
                                itemHandles = null;
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty path clears the effect slot, but only when an effect is loaded: the
                    // item is destroyed and 0 is written at effectIndex.
                    if (effectItem != 0) {
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                faceunity.fuDestroyItem(effectItem);
                                effectItem = 0;
                                itemList.set(effectIndex, effectItem);
                                itemHandles = null;
                            }
                        });
                    }
                }
                break;
            // sticker item
            case 2:
                if (!CollectionUtil.isEmpty(stickerPath)) {
                    try {
                        FileInputStream fis = new FileInputStream(new File(stickerPath));
                        byte[] itemData = new byte[fis.available()];
                        fis.read(itemData);
                        fis.close();
                        final int itemHandle = faceunity.fuCreateItemFromPackage(itemData);
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // stickerIndex and itemOffset are read when this Runnable runs on
                                // the GL thread, not when the message is handled.
                                Integer stickerHandle = stickerItems.get(stickerIndex);
                                if (stickerHandle != null && stickerHandle != 0 && stickerHandle != itemHandle) {
                                    faceunity.fuDestroyItem(stickerHandle);
                                }
                                stickerItems.put(stickerIndex, itemHandle);
                                // Grows itemList with zero slots up to the target position.
                                // Example: itemOffset 2, stickerIndex 3 and list size 3 give index
                                // 5 > 3, so 0 is added at 3 and 4, then the handle goes at 5. An
                                // index already inside the list is overwritten.
                                int index = itemOffset + stickerIndex;
                                if (index == itemList.size()) {
                                    itemList.add(index, itemHandle);
                                } else if (index > itemList.size()) {
                                    for (int i = itemList.size(); i < index; i++) {
                                        itemList.add(i, 0);
                                    }
                                    itemList.add(index, itemHandle);
                                } else {
                                    itemList.set(index, itemHandle);
                                }
                                itemHandles = null;
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty sticker path clears only the current sticker slot, and only if it
                    // holds a non-zero handle.
                    final Integer stickerHandle = stickerItems.get(stickerIndex);
                    if (stickerHandle != null && stickerHandle != 0) {
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                faceunity.fuDestroyItem(stickerHandle);
                                stickerItems.put(stickerIndex, 0);
                                itemList.set(itemOffset + stickerIndex, 0);
                                itemHandles = null;
                            }
                        });
                    }
                }
                break;
            // remove all stickers
            case 3:
                // Each non-zero slot from itemOffset to the end gets its own Runnable that
                // captures both the handle and i, so later iterations do not change them. Slot i
                // maps back to sticker key i - itemOffset.
                for (int i = itemOffset; i < itemList.size(); i++) {
                    final Integer stickerHandle = itemList.get(i);
                    if (stickerHandle != null && stickerHandle != 0) {
                        final int index = i;
                        glView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                faceunity.fuDestroyItem(stickerHandle);
                                stickerItems.put(index - itemOffset, 0);
                                itemList.set(index, 0);
                                itemHandles = null;
                            }
                        });
                    }
                }
                break;
            case 4:
                // reload all stickers
                for (int i = 0; i < stickerCount; i++) {
                    String itemPath = stickerPaths.get(i);
                    if (!CollectionUtil.isEmpty(itemPath)) {
                        try {
                            FileInputStream fis = new FileInputStream(new File(itemPath));
                            byte[] itemData = new byte[fis.available()];
                            fis.read(itemData);
                            fis.close();
                            final int itemHandle = faceunity.fuCreateItemFromPackage(itemData);
                            final int index = i;
                            glView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Integer stickerHandle = stickerItems.get(index);
                                    if (stickerHandle != null && stickerHandle != 0 && stickerHandle != itemHandle) {
                                        faceunity.fuDestroyItem(stickerHandle);
                                    }
                                    stickerItems.put(index, itemHandle);
                                    int newIndex = itemOffset + index;
                                    if (newIndex == itemList.size()) {
                                        itemList.add(newIndex, itemHandle);
                                    } else if (newIndex > itemList.size()) {
                                        for (int i = itemList.size(); i < newIndex; i++) {
                                            itemList.add(i, 0);
                                        }
                                        itemList.add(newIndex, itemHandle);
                                    } else {
                                        itemList.set(newIndex, itemHandle);
                                    }
                                    itemHandles = null;
                                }
                            });
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty entry destroys whatever handle that index still holds and
                        // zeroes both its map entry and its list slot.
                        final Integer stickerHandle = stickerItems.get(i);
                        if (stickerHandle != null && stickerHandle != 0) {
                            final int index = i;
                            glView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    faceunity.fuDestroyItem(stickerHandle);
                                    stickerItems.put(index, 0);
                                    itemList.set(itemOffset + index, 0);
                                    itemHandles = null;
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
        handlingMessage = false;
    }

    @Override
    public void onPause() {
        if (glView == null) {
            return;
        }
        // items are destroyed on the GL thread
        if (!paused && initialized) {
            DebugLog.debugTagged(logTag, "pause");
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    faceunity.fuDestroyAllItems();
                    FaceBeautyRenderer.super.onPause();
                    initialized = false;
                    itemList.clear();
                    itemHandles = null;
                    frameCount = 0;

                    // With the gesture switch on, the pending flags are raised and every sticker
                    // handle is zeroed. Those handles were already destroyed by fuDestroyAllItems,
                    // and zeroing them means later loads see empty slots instead of passing stale
                    // handles to fuDestroyItem.
                    if (LiveGestureDialog.isSwitchOn()) {
                        pendingItemPath = true;
                        if (stickerPaths != null && stickerPaths.size() > 0) {
                            if (stickerItems != null && stickerItems.size() > 0) {
                                for (int key : stickerItems.keySet()) {  // 把stickerItems 中的值置为0
                                    stickerItems.put(key, 0);
                                }
                            }
                            pendingStickerMap = true;
                        }
                    }
                    DebugLog.debugTagged(logTag, "pauseOver");
                }
            });
        }
    }

    @Override
    public void release() {
        if (glView == null) return;
        if (!paused) {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    FaceBeautyRenderer.super.release();
                }
            });
        }
    }


}
