/*
 * Checked exception recording the missing file's path and a file-type code, which getSlideMessage
 * turns into a localized message.
 */
package cn.galvivo.modules.studio.util.slide.exception;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

/**
 * 文件不存在的异常
 */
public class SlideFileNotFoundException extends SlideException {
    private static final long serialVersionUID = 8383186678426245362L;

    public static int fileTypeUnknown = 0;
    public static int fileTypeTemplate = -1;
    public static int fileTypePhoto = -2;
    public static int fileTypeAudio = -3;

    /**
     * The default of 0 equals fileTypeUnknown.
     */
    private int fileType = 0;
    private String filePath;

    public SlideFileNotFoundException(String filePath, int fileType, String detailMessage) {
        super(detailMessage);

        this.filePath = filePath;
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * Any type other than photo, template or audio, including fileTypeUnknown, gets the generic
     * file_not_exist text.
     */
    public String getSlideMessage() {
        String message = MyApplication.getResString(R.string.file_not_exist);

        if(fileType == fileTypePhoto) {
            message = MyApplication.getResString(R.string.photo_is_not_exist);
        } else if(fileType == fileTypeTemplate) {
            message = MyApplication.getResString(R.string.template_not_exist);
        } else if(fileType == fileTypeAudio) {
            message = MyApplication.getResString(R.string.music_not_exist);

        }
        return message;
    }
}
