/*
 * Three mutable static int codes, valued 0, 1 and 2.
 */
package cn.galvivo.consts;

public class TypeCodes {
    public static int typeNone = 0;
    public static int typeFirst = 1;
    public static int typeSecond = 2;
}
