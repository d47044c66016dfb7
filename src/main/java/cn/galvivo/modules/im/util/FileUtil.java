package cn.galvivo.modules.im.util;

import cn.galvivo.consts.AppConfig;

import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMTextElem;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The files of the chat (photos taken for it, voice recordings and played voice messages), kept
 * under the app's root directory in im/.
 */
public class FileUtil {

    public enum FileType {
        IMG(".jpg"),
        AUDIO(".amr");

        private final String ext;

        FileType(String ext) {
            this.ext = ext;
        }
    }

    private static String getDir() {
        return AppConfig.rootDir + "im/";
    }

    /**
     * A new empty file of this type; null when it cannot be made.
     */
    public static File createFile(FileType type) {
        File dir = new File(getDir());
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        try {
            return File.createTempFile(type.name().toLowerCase() + "_", type.ext, dir);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The path of a chat file by its name.
     */
    public static String getFilePath(String fileName) {
        return getDir() + fileName;
    }

    /**
     * The text of the text elements, joined in order (emoji and other elements are left out).
     */
    public static String getElementsText(List<TIMElem> elems) {
        StringBuilder text = new StringBuilder();
        for (TIMElem elem : elems) {
            if (elem != null && elem.getType() == TIMElemType.Text) {
                text.append(((TIMTextElem) elem).getText());
            }
        }
        return text.toString();
    }
}
