/*
 * Checked exception for failed video, audio or MP4 generation. It carries an integer error type
 * that getSlideMessage maps to a localized string resource. Constructors without a type leave it
 * at errorTypeUnknown.
 */
package cn.galvivo.modules.studio.util.slide.exception;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

/**
 * 视频/音频生成失败的异常
 */
public class SlideEncodeException extends SlideException {
    private static final long serialVersionUID = 7025889869502109423L;

    /**
     * These are public static non-final fields, and getSlideMessage compares against their current
     * values.
     */
    public static int errorTypeUnknown = 0;
    public static int errorTypeAudio = -1;
    public static int errorTypeVideo = -2;
    public static int errorTypeMp4 = -3;

    private int errorType = errorTypeUnknown;

    public SlideEncodeException() {
        super();
    }

    public SlideEncodeException(String detailMessage) {
        super(detailMessage);
    }

    public SlideEncodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SlideEncodeException(Throwable throwable) {
        super(throwable);
    }

    public SlideEncodeException(int encodeErrorType) {
        super();
        this.errorType = encodeErrorType;
    }

    public SlideEncodeException(int encodeErrorType, Throwable throwable) {
        super(throwable);

        this.errorType = encodeErrorType;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    /**
     * The generic encode_fail message is the default, and it is returned for errorTypeUnknown and
     * for any value that matches none of the three specific types.
     */
    public String getSlideMessage() {
        String message = MyApplication.getResString(R.string.encode_fail);

        if(errorType == errorTypeAudio) {
            message = MyApplication.getResString(R.string.audio_encode_fail);
        } else if(errorType == errorTypeVideo) {
            message = MyApplication.getResString(R.string.video_encode_fail);
        } else if(errorType == errorTypeMp4) {
            message = MyApplication.getResString(R.string.mp4_encode_fail);
        }

        return message;
    }
}
