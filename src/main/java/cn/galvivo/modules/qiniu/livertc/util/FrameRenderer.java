package cn.galvivo.modules.qiniu.livertc.util;

/**
 * The GL target the live beauty pass draws into on its render thread: set up before the first
 * frame, finished after each frame, released when the room ends.
 */
public interface FrameRenderer {
    void setup();

    void finishFrame();

    void release();
}
