/*
 * Declares a decoder that is prepared with a filter type and then asked for frames of type T, with
 * a helper that runs prepare on a worker thread. The state field carries the result back: START
 * while running, then SUCCESS or FAIL.
 */
package com.galmelix.zhang.gles20.parent;

import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.Logger;

public abstract class GLES20Decoder<T extends FrameContent> {

    public abstract boolean prepare(int filterType);

    public abstract void initPrograms();

    public abstract T decodeFrame(final int pos, int len, PlaybackContext playbackCtx);

    public enum ASYNC_PREPARE_STATE {NONE, START, SUCCESS, FAIL}

    protected ASYNC_PREPARE_STATE state = ASYNC_PREPARE_STATE.NONE;

    /**
     * Runs prepare(1) on a new thread. state becomes START before that thread is started, so an
     * awaitPrepared call made straight after this waits for the result.
     */
    public void prepareAsync() {
        state = ASYNC_PREPARE_STATE.START;
        new Thread() {
            @Override
            public void run() {
                state = ASYNC_PREPARE_STATE.START;
                // The worker always passes 1 as the filter type.
                boolean result = prepare(1);
                Logger.log("async prepare thread: " + result);
                if (result) {
                    state = ASYNC_PREPARE_STATE.SUCCESS;
                } else {
                    state = ASYNC_PREPARE_STATE.FAIL;
                }
            }
        }.start();
    }

    /**
     * @return true: prepare success
     */
    public boolean awaitPrepared() {
        Logger.log("async prepare result: " + state);

        // NONE and FAIL both return false, so without a prior prepareAsync this returns at once.
        switch (state) {
            case START:
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // While the state is START, re-checks every 10 ms by calling itself; an interrupt
                // is printed and polling continues.
                return awaitPrepared();
            case SUCCESS:
                return true;
            case FAIL:
            case NONE:
            default:
                break;

        }
        return false;
    }


}
