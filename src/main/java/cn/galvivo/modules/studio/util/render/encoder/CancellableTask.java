/*
 * Runnable base with a running flag that starts true; setRunning(false) asks code polling
 * getRunning() to stop.
 */
package cn.galvivo.modules.studio.util.render.encoder;

public abstract class CancellableTask implements Runnable {

    public boolean getRunning() {
        synchronized (running) {
            return running;
        }
    }

    public void setRunning(boolean running) {
        synchronized (this.running) {
            this.running = running;
        }
    }

    /**
     * true执行，false取消
     */
    private Boolean running = true;
}
