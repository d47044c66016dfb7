/*
 * Abstract base type that declares no state or behaviour.
 */
package com.galmelix.zhang.gles20.shader;

public abstract class BaseStage {

}
