package cn.galvivo.modules.qiniu.livertc.util;

import android.content.Context;

import cn.galvivo.modules.av.model.bean.authpack;
import cn.galvivo.util.DebugLog;

import com.faceunity.wrapper.faceunity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's beauty pass in a Qiniu room, on FaceUnity: init sets the library up once per process;
 * an instance makes its items when the camera surface is created, pushes the slider levels (0..1)
 * with every frame and returns the texture to publish. Its calls after onSurfaceCreated run on one
 * GL thread.
 */
public class BeautyProcessor {

    private static final String TAG = "BeautyProcessor";
    private static boolean setUp;

    private final Context context;
    private int inputType;
    private boolean ownContext;
    private boolean readBack;
    private boolean beautyOn;
    private String effect = EffectEnum.EffectNone.effect();

    private float whiten = 0.5f;
    private float blurLevel = 0.5f;
    private float eyeLevel = 0.5f;
    private float faceLevel = 0.5f;
    private int beautyItem;
    private int[] items = new int[0];
    private int frameId;
    private int cameraFacing = 1;

    private BeautyProcessor(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets FaceUnity up from its bundle; without the bundle nothing is set up and frames pass as they are. */
    public static synchronized void init(Context context) {
        if (setUp) {
            return;
        }
        try {
            byte[] v3 = readAsset(context, "fu/v3.bundle");
            faceunity.fuSetup(v3, null, authpack.findSeedBytes());
            setUp = true;
        } catch (IOException e) {
            DebugLog.debugTagged(TAG, "no FaceUnity bundle: " + e.getMessage());
        }
    }

    public void onSurfaceCreated() {
        List<Integer> made = new ArrayList<>();
        if (beautyOn) {
            beautyItem = createItem("fu/face_beautification.bundle");
            made.add(beautyItem);
        }
        if (!EffectEnum.EffectNone.effect().equals(effect)) {
            made.add(createItem("fu/" + effect));
        }
        List<Integer> handles = new ArrayList<>();
        for (Integer item : made) {
            if (item != 0) {
                handles.add(item);
            }
        }
        items = new int[handles.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = handles.get(i);
        }
        frameId = 0;
    }

    public void onSurfaceDestroyed() {
        faceunity.fuDestroyAllItems();
        faceunity.fuOnDeviceLost();
        items = new int[0];
        beautyItem = 0;
        frameId = 0;
    }

    /** The texture to publish for this camera frame (the input one when nothing is drawn). */
    public int drawFrame(byte[] image, int texture, int width, int height) {
        if (beautyItem != 0) {
            faceunity.fuItemSetParam(beautyItem, "color_level", whiten);
            faceunity.fuItemSetParam(beautyItem, "blur_level", blurLevel * 6);
            faceunity.fuItemSetParam(beautyItem, "eye_enlarging", eyeLevel);
            faceunity.fuItemSetParam(beautyItem, "cheek_thinning", faceLevel);
        }
        for (int item : items) {
            faceunity.fuItemSetParam(item, "isAndroid", 1.0);
            faceunity.fuItemSetParam(item, "camera_facing", cameraFacing);
        }
        int flags = inputType | (readBack ? 2 : 0);
        return faceunity.fuDualInputToTexture(image, texture, flags, width, height, frameId++, items);
    }

    /** cameraFacing 1 is the front camera, 0 the back one. */
    public void onCameraChange(int cameraFacing, int orientation) {
        this.cameraFacing = cameraFacing;
        frameId = 0;
        faceunity.fuOnCameraChange();
    }

    public void setWhiten(float whiten) {
        this.whiten = whiten;
    }

    public void setBlurLevel(float blurLevel) {
        this.blurLevel = blurLevel;
    }

    public void setEyeLevel(float eyeLevel) {
        this.eyeLevel = eyeLevel;
    }

    public void setFaceLevel(float faceLevel) {
        this.faceLevel = faceLevel;
    }

    private int createItem(String bundle) {
        try {
            return faceunity.fuCreateItemFromPackage(readAsset(context, bundle));
        } catch (IOException e) {
            DebugLog.debugTagged(TAG, "no bundle " + bundle);
            return 0;
        }
    }

    private static byte[] readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    public static class Builder {
        private final BeautyProcessor processor;

        public Builder(Context context) {
            processor = new BeautyProcessor(context);
        }

        /** How frames come in (0: the camera's texture with its preview bytes). */
        public Builder inputType(int inputType) {
            processor.inputType = inputType;
            return this;
        }

        /** Whether the processor makes its own GL context; false draws in the caller's. */
        public Builder ownContext(boolean ownContext) {
            processor.ownContext = ownContext;
            return this;
        }

        /** Whether the drawn frame is also read back into the preview bytes. */
        public Builder readBack(boolean readBack) {
            processor.readBack = readBack;
            return this;
        }

        public Builder beautyOn(boolean beautyOn) {
            processor.beautyOn = beautyOn;
            return this;
        }

        public Builder effect(String effect) {
            processor.effect = effect;
            return this;
        }

        public BeautyProcessor build() {
            return processor;
        }
    }
}
