package cn.galvivo.renderer.library.glkit;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * The native GL context an off-screen drawable renders in.
 */
public class GLContext extends NativeObject {
}
