package cn.galvivo.renderer.library.video;

/**
 * A fraction num / den, as a stream's time base.
 */
public class AVRational {
    public final int num;
    public final int den;

    public AVRational(int num, int den) {
        this.num = num;
        this.den = den;
    }
}
