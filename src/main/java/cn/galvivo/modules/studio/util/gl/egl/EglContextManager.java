package cn.galvivo.modules.studio.util.gl.egl;

import android.opengl.EGLContext;

/**
 * Makes EglCores that share one GL context group, so a texture made on the display context (the
 * camera's) can be drawn on a recording context too. The first core made is the share root.
 */
public class EglContextManager {
    private EGLContext sharedContext;

    public EglCore createEglCore() {
        return remember(EglCore.create(false, sharedContext));
    }

    public EglCore createRecordableEglCore(boolean recordable) {
        return remember(EglCore.create(recordable, sharedContext));
    }

    private EglCore remember(EglCore core) {
        if (sharedContext == null) {
            sharedContext = core.getEglEnvironment().getContext();
        }
        return core;
    }
}
