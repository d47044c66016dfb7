/*
 * Drives section playback on a GL surface, sending all drawing to a lazily created TextRenderer.
 * isValid installs a new SectionPreparer as the shared listener, and createDecoder binds each
 * SectionDecoder to it. startPlayback draws lyrics or a subtitle for non-cover sections and keeps
 * a video-text overlay running across frames of frame-type sections. It then draws unless paused
 * and finishes GL. The transition hooks pass their work on to the matching TextRenderer calls.
 */
package com.galmelix.zhang.gles20.render;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.LyricsTrack;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.SubtitleInfo;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.transition.TransitionFrame;
import com.galmelix.zhang.gles20.transition.TransitionRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.TypeStop;

public class SectionRenderer extends TransitionRenderer {

  private TextRenderer textRenderer;

  public boolean paused = false;
  /**
   * Counts the frames the video-text overlay has been drawn for; it resets to 1 at a reversed
   * section's first frame and to 0 when no overlay is active.
   */
  private int frameCounter = 0;

  /**
   * Once set, the overlay and its type carry on across later frames until a locked section reaches
   * its last frame.
   */
  private RenderConfig videoItem = null;

  private int videoType = 0;


  public SectionRenderer(Context context, GLSurfaceView surface, int encoding) {
    super(context, surface, encoding);
  }

  /**
   * Created lazily on first use. Whenever isReleased returns true, it is reset with the current
   * viewport and procedure.
   */
  private TextRenderer getTextRenderer() {
    if (textRenderer == null) {
      textRenderer = new TextRenderer(context, shared.viewport, (SectionBean) shared.procedure);
    }
    if (textRenderer.isReleased()) {
      textRenderer.reset(context, shared.viewport, (SectionBean) shared.procedure);
    }
    return textRenderer;
  }


  @Override
  public boolean isValid(SectionGroup group) {
    shared.listener = new SectionPreparer();
    return shared.listener.initialize(group, shared);
  }

  @Override
  public GLES20Decoder createDecoder(FrameItem data) {
    return new SectionDecoder(
        (SectionPreparer) shared.listener,
        (SectionDataBean) data,
        shared.encoding);
  }

  @Override
  public void startPlayback() throws GLESException {
    super.startPlayback();
    SectionDataBean current = (SectionDataBean) shared.currentSection;
    if (current.getSectionType() != RenderConst.SECTION_TYPE.cover) {
      SectionBean section = (SectionBean) shared.procedure;
      LyricsTrack lyrics = section.getExtra();
      SubtitleInfo info = section.getFrame();
      // Lyrics win over subtitle info when both exist; both are timed at bitRate + frameOffset.
      if (lyrics != null) {
        getTextRenderer().drawLyricsFrame(lyrics, shared.bitRate + shared.frameOffset);
      } else if (info != null) {
        getTextRenderer().updateFrameBitmap(info, shared.bitRate + shared.frameOffset);
      }
    }

    if (current.getSectionType() == RenderConst.SECTION_TYPE.frame) {


      if (current.reversed && current.getTextType() == RenderConst.TextType.videonew) {
        videoItem = current.info;
        videoType = current.index2;
        // Restarts the count only at the section's first frame, so an overlay picked up
        // mid-section keeps counting.
        if(current.getCurrentFrame()==0){
          frameCounter = 1;
        }

      }


      if(videoItem!= null) {
        getTextRenderer().drawFrame(current,
                shared.encoding,
                videoItem,
                frameCounter,
                videoType);
        frameCounter++;
      }else{
        frameCounter = 0;
      }

      // Example: a locked section with 30 frames clears the overlay at frame 29, so the next
      // section starts without it.
      if(current.locked&&current.getCurrentFrame() ==current.getFrameCount()-1){
        frameCounter = 0;
        videoType = 0;
        videoItem = null;
      }
    }
    if (!paused) {
      getTextRenderer().drawFrame();
    }

    GLES20.glFinish();
  }

  @Override
  protected void drawFrame(SectionGroup group, FrameItem frame, boolean overlay) throws GLESException {
    // Clears color and depth first so the section is drawn over an empty buffer.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    getTextRenderer().drawSection((SectionBean) group,
        (SectionDataBean) frame,
        shared.encoding,
        overlay);
  }

  @Override
  protected void prepareTurn() {
    getTextRenderer().drawFirstFrame();
  }

  @Override
  protected void prepareIn() {
    getTextRenderer().drawSecondFrame();
  }

  @Override
  protected void drawTurnOut(TransitionFrame item, int index) throws GLESException {
    getTextRenderer().drawFrameAbove(transation, item, index);
  }

  @Override
  protected void drawTransIn(TransitionFrame item, int index) throws GLESException {
    getTextRenderer().drawFrameBelow(transation, item, index);
  }

  @Override
  protected void drawTurnIn(TransitionFrame item, int index) throws GLESException {
    getTextRenderer().drawTransition(transation, item, index);
  }

  @Override
  protected Rect getRect() {
    return RenderConst.sizeLandscape;
  }

  @Override
  protected void prepareOverlay() {
    // Decodes a frame of the upcoming section ahead of time and attaches it to nextSection so
    // drawOverlayOut can draw it.
    FrameContent content = shared.nextDecoder.decodeFrame(
            10,
            0,
            shared);
    shared.nextSection.setContent(content);
  }

  @Override
  protected void drawOverlayOut(TransitionFrame item, int index) throws GLESException {

    // Each drawFrame is followed by its prepare hook before the next draw, so the current section
    // becomes the first frame and the next section the second before drawTurnIn blends them.
    drawFrame(shared.procedure, shared.currentSection, true);
    prepareTurn();
    drawFrame(shared.procedure, shared.nextSection, true);
    prepareIn();
    drawTurnIn(item, index);
  }

  @Override
  public void stop(TypeStop type) {
    super.stop(type);
    // A renderer that was never created needs no program reset.
    if (textRenderer != null) {
      textRenderer.initPictureProgram();
    }
  }
}
