package cn.galvivo.renderer.library.glkit;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * A native object that owns GL resources.
 */
public class GLObject extends NativeObject {
}
