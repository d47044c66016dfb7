/*
 * Renders camera frames held in ItemData through the FaceUnity dual-input call, and turns path
 * requests from the base class into loaded or destroyed item handles. Requests arrive as messages
 * on the base class's handler thread, where handleItemMessage reads bundle files and creates
 * items. Each change to effectItem, stickerItems and itemList is then queued to the texture view
 * as a Runnable. That Runnable sets itemHandles to null, so the next process call rebuilds its
 * handle array. The handlingMessage flag brackets each message, so process holds back further
 * requests until the message ends.
 */
package cn.galvivo.modules.av.media;

import android.content.Context;
import android.os.Message;

import cn.galvivo.modules.shoot.capture.CameraController;
import cn.galvivo.ui.view.camera.CameraTextureView;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.faceunity.wrapper.faceunity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BeautyItemLoader extends BeautyRendererBase<BeautyRendererBase.ItemData> {

	private CameraTextureView textureView;

	public BeautyItemLoader(Context context, CameraTextureView textureView) {
		super(context);
		this.textureView = textureView;
	}

	@Override
	protected boolean isFrontCamera() {
		// The front camera is taken to be open whenever CameraController.defaultCameraOpened is
		// false.
		return !CameraController.defaultCameraOpened;
	}

	@Override
	protected int renderItem(ItemData item, int frameId) {
		// flags is rebuilt from scratch on every frame. A front camera gives 1; a back camera
		// gives 1 | 32 = 33, adding FLIP_X. The result is kept in lastResult so that a paused
		// process call can return the last output.
		flags = 0;
		flags |= CAMERA_FACING_FLAG | (!isFrontCamera() ? FLIP_X : 0);

		lastResult = faceunity.fuDualInputToTexture(
				item.data, frameId, flags, item.width, item.height, frameCount,
				itemHandles);
		return lastResult;
	}

	@Override
	protected void handleItemMessage(Message msg) {
		// Without a texture view there is nowhere to queue the swap, so the message is dropped.
		// process cleared its pending flag before sending, so the request is not sent again.
		if (textureView == null) {
			return;
		}

		// While this is true, process sends no new request messages; the flags it checks stay set
		// and go out on a later frame.
		handlingMessage = true;
		switch (msg.what) {
			case MSG_ITEM_CHANGED: {
				// An empty path removes the current effect. The destroy and the reset of the
				// effectIndex slot to 0 run together in the queued task.
				if (CollectionUtil.isEmpty(itemPath)) {
					// 切换到无美颜道具，需要重置缓存的道具项
					if (effectItem != 0) {
						textureView.queueTask(new Runnable() {
							@Override
							public void run() {
								faceunity.fuDestroyItem(effectItem);
								effectItem = 0;
								itemList.set(effectIndex, effectItem);
								itemHandles = null;
							}
						});
					}
					break;
				}
				int newItem = 0;
				try {
					// 加载美颜道具
					FileInputStream is = new FileInputStream(new File(itemPath));
					byte[] itemData = new byte[is.available()];
					is.read(itemData);
					is.close();
					newItem = faceunity.fuCreateItemFromPackage(itemData);

					final int item = newItem;
					textureView.queueTask(new Runnable() {
						@Override
						public void run() {
							// The old handle is destroyed only when it differs, so the new item
							// survives if the same handle comes back.
							if (effectItem != 0 && effectItem != item) {
								faceunity.fuDestroyItem(effectItem);
							}
							effectItem = item;
							itemList.set(effectIndex, effectItem);
							itemHandles = null;
						}
					});
				} catch (FileNotFoundException e) {
					// A missing or unreadable file is only logged, and the previous item stays in
					// place.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
			case MSG_STICKER_REPLACED: {
				if (CollectionUtil.isEmpty(stickerPath)) {
					// 换成无道具
					final Integer preSticker = stickerItems.get(stickerIndex);
					// Nothing is queued when the slot has never been filled or already holds 0.
					if (preSticker != null && preSticker != 0) {
						textureView.queueTask(new Runnable() {
							@Override
							public void run() {
								faceunity.fuDestroyItem(preSticker);
								stickerItems.put(stickerIndex, 0);
								itemList.set(itemOffset + stickerIndex, 0);
								itemHandles = null;
							}
						});
					}
					break;
				}

				int newSticker = 0;
				try {
					FileInputStream is = new FileInputStream(new File(stickerPath));
					byte[] itemData = new byte[is.available()];
					is.read(itemData);
					is.close();
					newSticker = faceunity.fuCreateItemFromPackage(itemData);
					final int sticker = newSticker;
					textureView.queueTask(new Runnable() {
						@Override
						public void run() {
							Integer preSticker = stickerItems.get(stickerIndex);
							if (preSticker != null && preSticker != 0 && preSticker != sticker) {
								faceunity.fuDestroyItem(preSticker);
							}
							stickerItems.put(stickerIndex, sticker);
							int index = itemOffset + stickerIndex;
							// Stickers sit at itemOffset + stickerIndex, and zeros pad any gap
							// past the end. Example: itemOffset 2, list size 2 and stickerIndex 2
							// give index 4, so 0 is added at 2 and 3 and the sticker goes at 4.
							if (index == itemList.size()) {
								itemList.add(index, sticker);
							} else if (index > itemList.size()) {
								for (int i = itemList.size(); i < index; i++) {
									itemList.add(i, 0);
								}
								itemList.add(index, sticker);
							} else {
								itemList.set(index, sticker);
							}
							itemHandles = null;
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
			case MSG_STICKERS_CLEARED: {
				// Every nonzero slot from itemOffset onward gets its own destroy task. Its
				// stickerItems key is the slot index minus itemOffset.
				for (int i = itemOffset; i < itemList.size(); i++) {
					final Integer preSticker = itemList.get(i);
					if (preSticker != null && preSticker != 0) {
						final int index = i;
						textureView.queueTask(new Runnable() {
							@Override
							public void run() {
								faceunity.fuDestroyItem(preSticker);
								stickerItems.put(index - itemOffset, 0);
								itemList.set(index, 0);
								itemHandles = null;
							}
						});
					}
				}
				break;
			}
			case MSG_STICKER_CREATE: {
				// Each position from 0 to stickerCount - 1 goes through the same empty-or-load
				// steps as MSG_STICKER_REPLACED, taking its path from stickerPaths.
				for (int i = 0; i < stickerCount; i++) {
					String path = stickerPaths.get(i);
					if (CollectionUtil.isEmpty(path)) {
						// 换成无道具
						final Integer preSticker = stickerItems.get(i);
						if (preSticker != null && preSticker != 0) {
							final int index = i;
							textureView.queueTask(new Runnable() {
								@Override
								public void run() {
									faceunity.fuDestroyItem(preSticker);
									stickerItems.put(index, 0);
									itemList.set(itemOffset + index, 0);
									itemHandles = null;
								}
							});
						}
						continue;
					}

					try {
						FileInputStream is = new FileInputStream(new File(path));
						byte[] itemData = new byte[is.available()];
						is.read(itemData);
						is.close();
						int newSticker = faceunity.fuCreateItemFromPackage(itemData);
						final int sticker = newSticker;
						final int index = i;
						textureView.queueTask(new Runnable() {
							@Override
							public void run() {
								Integer preSticker = stickerItems.get(index);
								if (preSticker != null && preSticker != 0 && preSticker != sticker) {
									faceunity.fuDestroyItem(preSticker);
								}
								stickerItems.put(index, sticker);
								int i = itemOffset + index;
								if (i == itemList.size()) {
									itemList.add(i, sticker);
								} else if (i > itemList.size()) {
									for (int j = itemList.size(); j < i; j++) {
										itemList.add(j, 0);
									}
									itemList.add(i, sticker);
								} else {
									itemList.set(i, sticker);
								}
								itemHandles = null;
							}
						});
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		// This is reached after every case, including the early breaks, so process may send the
		// next pending request.
		handlingMessage = false;
	}
}
