package cn.galvivo.server.handler;

/**
 * Names of the Serializable extras screens hand each other; an extra is keyed by the constant's
 * name().
 */
public enum SerializeConst {
    slide
}
