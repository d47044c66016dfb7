/*
 * Tag-only event with no other state, exposing three public string constants: REMAKE, DONE and
 * QUIT.
 */
package cn.galvivo.bean.eventbus;

public class VideoCameraPreviewEvent extends EventBusMessage {
    public static final String REMAKE = "re_make";
    public static final String DONE = "done";
    public static final String QUIT = "quit";

    public VideoCameraPreviewEvent(String tag) {
        super(tag);
    }

}
