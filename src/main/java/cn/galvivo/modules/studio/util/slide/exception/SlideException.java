/*
 * Base checked exception for the slide module. Its subclasses add an error category and a
 * localized user message.
 */
package cn.galvivo.modules.studio.util.slide.exception;

public class SlideException extends Exception {
    private static final long serialVersionUID = 4546008100542139873L;

    public SlideException() {
        super();
    }

    public SlideException(String detailMessage) {
        super(detailMessage);
    }

    public SlideException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SlideException(Throwable throwable) {
        super(throwable);
    }
}
