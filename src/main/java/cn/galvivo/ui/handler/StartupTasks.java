/*
 * Groups work done at startup. runStartupTasks calls checkLogoFile, which starts a background
 * thread that tests whether a logo file under AppConfig.rootDir exists. It then calls
 * setDefaultAuthor, which builds a Runnable around a pinyin conversion of the default author
 * string.
 */
package cn.galvivo.ui.handler;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.PinyinUtil;

import java.io.File;

public class StartupTasks {

    public static void runStartupTasks() {
        checkLogoFile();
        setDefaultAuthor();
    }

    // 检查logo文件是否存在
    private static void checkLogoFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = AppConfig.rootDir + "inner/colorv_logo.mov";
                File f = new File(path);
                if (!f.exists()) {
                    return;
                }
            }
        }).start();
    }

    private static void setDefaultAuthor() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PinyinUtil.toPinyin(MyApplication.getResString(R.string.film_default_author), false, false);
            }
        });
    }
}
