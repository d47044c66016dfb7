/*
 * Holds one process-wide flag, enabled, which starts false and anyone can set.
 */
package cn.galvivo.util;

public class ConversionFlags {
    public static boolean enabled;
}
