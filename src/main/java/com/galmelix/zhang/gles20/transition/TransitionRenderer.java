/*
 * Drives a section's playback through its transition phases and leaves the actual drawing to
 * abstract hooks. Using outTime and inTime from the section's Transation, frames before outTime
 * play the incoming transition. Frames from outTime up to frameCount - inTime draw the section
 * plainly and, when a next section exists, start a TransitionDecoder in the background. The last
 * inTime frames play the outgoing transition in turn or overlay style. decoder and transation are
 * cleared when a transition finishes and in stop, so the next section reads its own Transation.
 */
package com.galmelix.zhang.gles20.transition;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.parent.state.PlaybackRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.TypeStop;

public abstract class TransitionRenderer extends PlaybackRenderer {

    protected Transation transation;
    protected TransitionDecoder decoder;

    public TransitionRenderer(Context context, GLSurfaceView view, int id) {
        super(context, view, id);
    }

    @Override
    public void startPlayback() throws GLESException {
        // Cached across frames; read from the current section only while null, which is at the
        // start and after each reset.
        if (transation == null) {
            transation = shared.currentSection.getTransition();
        }

        if (transation != null) {
            // Incoming phase: with outTime 5, indices 0 to 4 land here. Without a decoder the
            // section is drawn plainly.
            if (shared.currentSection.getCurrentFrame() < transation.getOutTime().intValue()) {
                if (decoder != null) {
                    Logger.log("--------------------------------------------transition in");
                    if (decoder == null) return;
                    // 等待转场切换资源的解码器初始化完成
                    if (!decoder.awaitPrepared()) {
                        throw new GLESException("transition decoder is not prepared");
                    }
                    TransitionFrame frame = decoder.createFrame(10, 0, shared);
                    // 当前图层的渲染
                    drawFrame(shared.procedure, shared.currentSection, false);

                    prepareIn();
                    drawTransIn(frame, shared.currentSection.getCurrentFrame());
                    // 如果转场结束，则销毁转场对象
                    if (shared.currentSection.getCurrentFrame() == transation.getOutTime().intValue() - 1) {
                        // With outTime 5 this runs at index 4, the last incoming frame. Clearing
                        // transation makes the next call read the section's Transation again.
                        decoder.initPrograms();
                        decoder = null;
                        transation = null;
                    }
                } else {
                    drawFrame(shared.procedure, shared.currentSection, false);
                }

            } else if (shared.currentSection.getCurrentFrame() >= transation.getOutTime().intValue() &&
                    shared.currentSection.getCurrentFrame() < shared.currentSection.getFrameCount() - transation.getInTime().intValue()) {
                // Middle phase: with frameCount 100, outTime 5 and inTime 10, indices 5 to 89 run
                // here.
                if (shared.nextSection != null) { // 视频进场渲染
                    // Created once per transition, and prepareAsync prepares it in the background.
                    // The overlay branch waits for it with awaitPrepared, while the turn branch
                    // uses it without waiting.
                    if (decoder == null) { // 初始化
                        Logger.log("--------------------------------------------init decoder");
                        decoder = new TransitionDecoder(transation, getRect());
                        decoder.prepareAsync();
                    }
                }
                drawFrame(shared.procedure, shared.currentSection, false);
            } else if (shared.nextSection != null) { // 视频进场渲染
                // progress counts up through the last inTime frames. With frameCount 100 and
                // inTime 10, index 90 gives 10 - (100 - 90) = 0 and index 99 gives 9.
                int progress = transation.getInTime().intValue() - (shared.currentSection.getFrameCount() - shared.currentSection.getCurrentFrame());
                // A transition type other than in turn or overlay draws nothing for this frame.
                if (transation.getType() == Transation.TransType.TransInTurn) { // InTurn转场
                    Logger.log("--------------------------------------------transition out in turn");
                    // Returns without drawing when no decoder was started during the middle phase.
                    if (decoder == null) return;
                    TransitionFrame frame = decoder.createFrame(10, 0, shared);
                    // 当前图层的渲染
                    drawFrame(shared.procedure, shared.currentSection, false);
                    prepareTurn();
                    drawTurnOut(frame, progress);
                } else
                if (transation.getType() == Transation.TransType.TransOverlay) { // Overlay转场
                    Logger.log("--------------------------------------------transition out overlay");
                    if (decoder == null) return;
                    // 等待转场切换资源的解码器初始化完成
                    if (!decoder.awaitPrepared()) {
                        throw new GLESException("transition decoder is not prepared");
                    }
                    TransitionFrame frame = decoder.createFrame(10, 0, shared);
                    // 等待下一图层初始化完成
                    if (!shared.nextDecoder.awaitPrepared()) {
                        throw new GLESException("next decoder is not prepared");
                    }
                    // drawFrame is not called for overlay frames, only prepareOverlay and
                    // drawOverlayOut. The repeat-count increment below runs once per overlay
                    // frame, so a 10-frame overlay raises it by 10.
                    prepareOverlay();
                    drawOverlayOut(frame, progress);
                    // 由OverLay的转场过度图来标识下一图层的切换
                    shared.nextSection.setRepeatCount(shared.nextSection.getRepeatCount() + 1);
                    // 如果上一图层的循环结束，则销毁转场对象
                    if (shared.currentSection.getCurrentFrame() == shared.currentSection.getFrameCount() - 1) {
                        decoder.initPrograms();
                        decoder = null;
                        transation = null;
                    }
                }
            } else {
                // Reached in the last inTime frames when there is no next section.
                drawFrame(shared.procedure, shared.currentSection, false);
            }
        } else {
            // With no Transation on the section, every frame is drawn plainly.
            drawFrame(shared.procedure, shared.currentSection, false);
        }
    }

    /**
     * 绘制一帧画面
     */
    protected abstract void drawFrame(SectionGroup group, FrameItem item, boolean initialize) throws GLESException;

    /**
     * 转场进图层渲染
     */
    protected abstract void drawTransIn(TransitionFrame overlay, int count) throws GLESException;

    /**
     * 转场进图层渲染准备
     */
    protected abstract void prepareIn();

    /**
     * 转场退场图层渲染
     */
    protected abstract void drawTurnIn(TransitionFrame overlay, int count) throws GLESException;

    /**
     * 转场退场图层渲染
     */
    protected abstract void drawTurnOut(TransitionFrame overlay, int count) throws GLESException;

    /**
     * 转场退场图层渲染准备
     */
    protected abstract void prepareTurn();

    /**
     * 获取尺寸
     */
    protected abstract Rect getRect();

    /**
     * 覆盖退场图层渲染（进场与退场同时）
     */
    protected abstract void drawOverlayOut(TransitionFrame overlay, int count) throws GLESException;

    /**
     * 覆盖退场图层渲染准备
     */
    protected abstract void prepareOverlay();

    /**
     * Stops any pending transition decoder before the base stop, and clears transation so the next
     * playback reads it again.
     */
    @Override
    public void stop(TypeStop cause) {
        if (decoder != null)
            decoder.initPrograms();
        decoder = null;
        transation = null;
        super.stop(cause);
    }
}
