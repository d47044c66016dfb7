package com.galmelix.zhang.gles20.utils;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness checks of collections, maps, arrays and texts.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean hasCollectionItems(Collection<?> collection) {
        return isNotEmpty(collection);
    }

    public static boolean hasItems(Collection<?> collection) {
        return isNotEmpty(collection);
    }

    public static boolean hasItems(Object[] array) {
        return isNotEmpty(array);
    }

    /**
     * Text with at least one character that is not white space.
     */
    public static boolean hasText(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean isNotEmptyString(String text) {
        return isNotEmpty(text);
    }

    /**
     * Input that holds something besides white space.
     */
    public static boolean isValidInput(String text) {
        return hasText(text);
    }

    /**
     * A path naming a file that exists.
     */
    public static boolean isValidPath(String path) {
        return hasText(path) && new File(path).exists();
    }
}
