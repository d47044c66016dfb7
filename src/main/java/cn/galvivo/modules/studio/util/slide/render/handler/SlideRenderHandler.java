package cn.galvivo.modules.studio.util.slide.render.handler;

import android.graphics.Canvas;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;

/**
 * 幻灯片渲染器
 */
public abstract class SlideRenderHandler {

    /**
     * Progress callbacks for one render run; onFrameRendered passes the total frame count
     * alongside the current frame so callers can show progress.
     */
    public interface SlideRenderListener {
        /**
         * 渲染开始
         */
        void onStart();

        /**
         * 一帧渲染完成
         *
         * @param totalFrames  总帧数
         * @param currentFrame 当前渲染到的帧数
         */
        void onFrameRendered(int totalFrames, int currentFrame);

        void onError(SlideException e);

        /**
         * 渲染结束
         */
        void onFinish();
    }

    public int currentFrame = 0;

    /**
     * Prepares the state that renderFrame reads, so it has to be called first.
     */
    public abstract void start();

    /**
     * 渲染一帧
     *
     * @param canvas   用于绘图的canvas
     * @param num_fram 当前帧数:0->totalFrame
     * @return true 渲染正常进行中，渲染错误，或者结束了，返回false，并会停止渲染
     */
    public abstract boolean renderFrame(Canvas canvas, int num_fram);

    public abstract void finish();

    public abstract float getWidthRatio();

    public abstract float getHeightRatio();
}
