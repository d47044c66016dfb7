/*
 * Null-safe emptiness checks for arrays, collections and strings, where each negative form inverts
 * its positive form and the short collection names are aliases of hasCollectionItems or
 * isEmptyCollection. Strings follow two rules: hasText and isBlankText trim first, so
 * whitespace-only counts as empty, while isNotEmpty, isEmpty and isNotEmptyString count whitespace
 * as content.
 */
package cn.galvivo.util;

import java.util.Collection;

/**
 * 安全空检验
 */
public class EmptyCheckUtil {

    /**
     * 列表中是否有内容
     */
    public static boolean hasArrayItems(Object[] list) {
        if (list != null && list.length > 0) return true;
        return false;
    }

    /**
     * 列表中是否没有内容
     */
    public static boolean isEmptyArray(Object[] list) {
        return !hasArrayItems(list);
    }

    /**
     * 是否有文字
     */
    public static boolean hasText(String str) {
        // trim strips leading and trailing characters up to U+0020, so "  " gives false here but
        // true from isNotEmpty(String).
        if (str != null && str.trim().length() > 0) return true;
        return false;
    }

    /**
     * 是否没有文字
     */
    public static boolean isBlankText(String str) {
        return !hasText(str);
    }

    /**
     * 是否有内容
     */
    public static boolean hasCollectionItems(Collection<?> collection) {
        if (collection != null && collection.size() > 0) return true;
        return false;
    }

    /**
     * 是否没有内容
     */
    public static boolean isEmptyCollection(Collection<?> collection) {
        return !hasCollectionItems(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return hasCollectionItems(collection);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return isEmptyCollection(collection);
    }

    public static boolean hasItems(Collection<?> collection) {
        return hasCollectionItems(collection);
    }

    /**
     * Null and "" are empty; white space is not.
     */
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static boolean isNotEmptyString(String str) {
        return isNotEmpty(str);
    }

}
