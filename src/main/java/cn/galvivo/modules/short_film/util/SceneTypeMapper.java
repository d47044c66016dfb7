/*
 * Maps scene type strings from the scenarios list to two parallel names, the type used in
 * configuration and a resource name. Both switches share the same four keys, header, photo, video
 * and text, and any other value gives an empty string.
 */
package cn.galvivo.modules.short_film.util;

/**
 * 场景类型映射工具
 *
 * 维护 short_film 场景类型与配置类型/资源名的映射。
 */
public class SceneTypeMapper {

    /**
     * 将scenarios中的场景类型转换为配置中使用的类型名
     *
     * @param currentType scenarios中的type
     * @return 对应的类型名，未知类型返回空字符串
     */
    public static String toSceneType(String currentType) {
        String type = "";
        // A switch on a null string throws NullPointerException, so the type must be non-null. The
        // names differ for two keys: header maps to head and video maps to normal.
        switch (currentType) {
            case "header":
                type = "head";
                break;
            case "photo":
                type = "photo";
                break;
            case "video":
                type = "normal";
                break;
            case "text":
                type = "text";
                break;
        }
        return type;
    }

    /**
     * 根据type，获取场景对应的资源名
     *
     * @param type scenarios中的type
     * @return 对应的资源名，未知类型返回空字符串
     */
    public static String toSceneResourceName(String type) {
        String resource_name = "";
        // Each resource name is short_film_ plus the configuration name from toSceneType, so video
        // gives short_film_normal.
        switch (type) {
            case "header":
                resource_name = "short_film_head";
                break;
            case "photo":
                resource_name = "short_film_photo";
                break;
            case "video":
                resource_name = "short_film_normal";
                break;
            case "text":
                resource_name = "short_film_text";
                break;
        }
        return resource_name;
    }
}
