package cn.galvivo.renderer.library.video;

/**
 * A time in seconds.
 */
public class AVTime {
    private final double seconds;

    public AVTime(double seconds) {
        this.seconds = seconds;
    }

    public double getSeconds() {
        return seconds;
    }
}
