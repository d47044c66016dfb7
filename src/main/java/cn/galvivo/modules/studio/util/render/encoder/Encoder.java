/*
 * Start/stop contract for the two threaded render encoders that MediaEncodeTask picks between.
 */
package cn.galvivo.modules.studio.util.render.encoder;

public interface Encoder {
    void start();

    void stop();
}
