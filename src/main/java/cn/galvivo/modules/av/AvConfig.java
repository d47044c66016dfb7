/*
 * Picks each app ID from the AppConfig environment flags once, when the class is loaded.
 */
package cn.galvivo.modules.av;

import cn.galvivo.consts.AppConfig;

/**
 * 按运行环境选择的应用ID
 */
public class AvConfig {

    public static final int primaryAppId = AppConfig.isDevEnv ? 1400029150 : 1400012909;

    public static final int secondaryAppId = AppConfig.isOnlineEnv ? 6669 : 12204;
}
