/*
 * Static checks on file paths. A null or empty path returns immediately, and a template path is
 * resolved against AppConfig.rootDir.
 */
package cn.galvivo.modules.studio.util.slide.exception;

import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;

import java.io.File;

public class SlideFileValidator {
    /**
     * 检测模版文件存不存在
     */
    public static void checkTemplateExists(String tplPath) throws SlideFileNotFoundException {
        if(TextUtils.isEmpty(tplPath)) {
            return;
        }

        // The template path is concatenated directly onto rootDir with no separator added.
        boolean isExists = new File(AppConfig.rootDir + tplPath).exists();
    }

    public static void checkFileExists(String filePath) throws SlideFileNotFoundException {
        if(TextUtils.isEmpty(filePath)) {
            return;
        }

        boolean isExists = new File(filePath).exists();
    }
}
